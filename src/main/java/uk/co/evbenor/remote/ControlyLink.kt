package uk.co.evbenor.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Talking to Controly TV from a phone over its /api/phone endpoints.
 *
 * Each request goes over an encrypted connection pinned to the device's fingerprint,
 * and carries a session cookie obtained by [connect].
 */
class ControlyLink(private val transport: Transport) {
    // Session cookie (the part before the first ";"), per device address.
    private val cookies = mutableMapOf<String, String>()

    private suspend fun send(address: String, json: String?, cookie: String?, fingerprint: String): Reply {
        return try {
            transport.send(address, json, cookie, fingerprint)
        } catch (problem: LinkProblem) {
            // A LinkProblem already carries a message meant for the user, so it passes through
            // unchanged; any other failure becomes the generic "can't reach it" message.
            throw problem
        } catch (_: Exception) {
            throw LinkProblem("Can't reach it. Is it switched on, is Controly TV open, and is this phone on the same Wi-Fi?")
        }
    }

    /**
     * Why a device refused.
     *
     * A 404 with no error, or an error of "login", means the program on the other end
     * doesn't have the phone API, so that is reported before anything else.
     */
    private fun refusal(reply: Reply): LinkProblem {
        val why = text(parse(reply.body), "error")
        // && binds tighter than ||, so this reads as (404 with no error) or an error of "login";
        // "login" counts whatever the status.
        val oldProgram = reply.status == 404 && why.isEmpty() || why == "login"

        val message = when {
            oldProgram -> OLD_APP
            why.isNotEmpty() -> why
            else -> "That didn't work (${reply.status})."
        }
        return LinkProblem(message)
    }

    /**
     * Pairs with the device at [address] and returns it with the key it handed out.
     * Either [code] or, when it is empty, [pin] is sent.
     */
    suspend fun pair(address: String, phoneName: String, fingerprint: String, code: String = "", pin: String = ""): Device {
        // Pair only over https with a full certificate fingerprint.
        if (!address.startsWith("https://") || fingerprint.length != 64) {
            throw LinkProblem("The connection couldn't be encrypted, so nothing was sent.")
        }

        val request = buildJsonObject {
            // A non-empty code wins, and the pin is then left out; with no code the pin is sent
            // even when empty.
            if (code.isNotEmpty()) put("code", code) else put("pin", pin)
            put("name", phoneName)
        }
        val reply = send("$address/api/phone/pair", request.toString(), null, fingerprint)
        if (reply.status != 200) {
            // This error means the phone half of the server doesn't exist here.
            val why = text(parse(reply.body), "error")
            // The match is exact; any other wording goes through refusal instead.
            if (why == "Enter the main PIN.") {
                throw LinkProblem(OLD_APP)
            }
            throw refusal(reply)
        }

        val body = parse(reply.body)
        val key = text(body, "key")
        // Anything but exactly 64 characters is rejected, including a missing key, which reads as
        // empty.
        if (key.length != 64) throw LinkProblem("That didn't look like a Controly TV or PC.")
        // Names are cut to 60 characters; an empty one falls back to "Controly TV".
        val name = text(body, "name").take(60).ifEmpty { "Controly TV" }
        // Any kind other than "pc", including a missing one, is treated as "tv".
        val kind = if (text(body, "kind") == "pc") "pc" else "tv"
        return Device(address, key, name, kind, fingerprint)
    }

    /** Trades the paired key for a session cookie and remembers it for the device's address. */
    private suspend fun connect(device: Device): String {
        if (!device.address.startsWith("https://") || device.fingerprint.length != 64) {
            throw LinkProblem("Pair ${device.name} again: the connection is encrypted now. Remove it, then pair with its QR code.", true)
        }

        val json = buildJsonObject { put("key", device.key) }.toString()
        val reply = send(device.address + "/api/phone/connect", json, null, device.fingerprint)

        when (reply.status) {
            200 -> { }
            401 -> throw LinkProblem("This phone isn't paired with ${device.name} any more. Pair it again.", true)
            else -> throw refusal(reply)
        }

        // Keeps only the name=value part, so "sid=abc; Path=/" is stored as "sid=abc". A reply
        // with no cookie is a failure.
        val session = reply.cookie?.takeWhile { it != ';' } ?: throw LinkProblem("That didn't work.")
        cookies[device.address] = session
        return session
    }

    /** Sends a request with the session cookie, reconnecting once if the session has expired. */
    private suspend fun ask(device: Device, path: String, json: JsonObject?): String {
        // A cached cookie is reused; connect runs only when there is none for this address.
        var session = cookies[device.address] ?: connect(device)
        var reply = send(device.address + path, json?.toString(), session, device.fingerprint)

        // Only one retry: a second 401 after reconnecting falls through to refusal rather than
        // looping.
        if (reply.status == 401) {
            // The stale cookie is dropped first, so if connect throws, the next call starts with a
            // fresh connect.
            cookies.remove(device.address)
            session = connect(device)
            reply = send(device.address + path, json?.toString(), session, device.fingerprint)
        }

        val status = reply.status
        if (status != 200) throw refusal(reply)

        val body = parse(reply.body)
        // Only an explicit "ok": false is a failure; a missing or non-boolean "ok" counts as
        // success.
        if ((body["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            val message = text(body, "message")
            throw LinkProblem(message.ifEmpty { "That didn't work." })
        }
        return reply.body
    }

    suspend fun shortcuts(device: Device): Shortcuts = try {
        json.decodeFromString(Shortcuts.serializer(), ask(device, "/api/phone/shortcuts", null))
    } catch (problem: LinkProblem) {
        // Rethrown so its own message survives; any decode error becomes the generic list message.
        throw problem
    } catch (_: Throwable) {
        throw LinkProblem("The list couldn't be read.")
    }

    suspend fun screen(device: Device): Glimpse {
        val body = parse(ask(device, "/api/phone/screen", null))
        return Glimpse(text(body, "image"), text(body, "why"))
    }

    suspend fun key(device: Device, value: String) {
        ask(device, "/api/phone/key", buildJsonObject { put("key", value) })
    }

    suspend fun type(device: Device, text: String) {
        ask(device, "/api/phone/text", buildJsonObject { put("text", text) })
    }

    /** Pointer action; zero deltas and empty text are left out of the request. */
    suspend fun pointer(device: Device, action: String, dx: Int = 0, dy: Int = 0, text: String = "") {
        ask(device, "/api/phone/pointer", buildJsonObject {
            put("do", action)
            if (dx != 0) put("dx", dx)
            if (dy != 0) put("dy", dy)
            if (text.isNotEmpty()) put("text", text)
        })
    }

    suspend fun recordings(device: Device): Recordings =
        json.decodeFromString(Recordings.serializer(), ask(device, "/api/phone/recordings", null))

    suspend fun removeRecording(device: Device, id: String, whole: Boolean, pin: String) {
        ask(device, "/api/phone/recordings", buildJsonObject {
            put("id", id)
            put("whole", whole)
            put("pin", pin)
        })
    }

    suspend fun open(device: Device, type: String, id: String) {
        ask(device, "/api/phone/open", buildJsonObject {
            put("type", type)
            put("id", id)
        })
    }

    /** Switches a light; brightness is only sent when given. */
    suspend fun light(device: Device, id: String, on: Boolean, brightness: Int? = null) {
        ask(device, "/api/phone/light", buildJsonObject {
            put("id", id)
            put("on", on)
            if (brightness != null) put("brightness", brightness)
        })
    }

    /**
     * value and kind are always sent, even when empty.
     */
    suspend fun ask(device: Device, action: String, value: String = "", kind: String = "") {
        ask(device, "/api/phone/do", buildJsonObject {
            put("action", action)
            put("value", value)
            put("kind", kind)
        })
    }

    suspend fun signIn(device: Device, id: String, pin: String) {
        ask(device, "/api/phone/user", buildJsonObject {
            put("id", id)
            put("pin", pin)
        })
    }

    /** Drops the cached session for the device. */
    fun forget(device: Device) {
        // The next request to this address connects again.
        cookies.remove(device.address)
    }
}
