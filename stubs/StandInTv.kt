/*
 * A stand-in for Controly TV, the app on a TV or PC that the phone drives, whose code can't be had.
 * Written from what ControlyLink sends and reads: it answers /api/phone/ over HTTPS with a
 * self-signed certificate made at start, keeps its own state (what is showing, lights, profiles,
 * recordings), records and prints every request, and takes mirroring through MirrorReceiver.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import uk.co.evbenor.remote.Favourite
import uk.co.evbenor.remote.Item
import uk.co.evbenor.remote.Recorded
import uk.co.evbenor.remote.Recordings
import uk.co.evbenor.remote.Shortcuts
import uk.co.evbenor.remote.User
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private val random = SecureRandom()

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

private fun randomHex(size: Int) = hex(ByteArray(size).also { random.nextBytes(it) })

private val wire = Json { encodeDefaults = true }

/** One request as it arrived: its path and its JSON body, null for a GET. */
data class Asked(val path: String, val body: JsonObject?)

class Light(val id: String, val name: String, var on: Boolean, var brightness: Int)

/** A profile on the TV; an empty pin means none is asked for. Recent channels are newest first. */
class Profile(val id: String, val name: String, val icon: String, val pin: String, favourites: List<Favourite>) {
    val favourites = favourites.toMutableList()
    val recent = mutableListOf<Item>()
}

private class Answer(val status: Int, val body: JsonObject, val cookie: String? = null)

private fun ok() = Answer(200, buildJsonObject { put("ok", true) })

private fun no(message: String) = Answer(200, buildJsonObject { put("ok", false); put("message", message) })

private fun refuse(status: Int, text: String) = Answer(status, buildJsonObject { put("error", text) })

private fun JsonObject?.text(name: String) = (this?.get(name) as? JsonPrimitive)?.contentOrNull ?: ""

private fun JsonObject?.number(name: String) = (this?.get(name) as? JsonPrimitive)?.intOrNull

class StandInTv(
    host: String = System.getProperty("standin.host", "127.0.0.1"),
    port: Int = System.getProperty("standin.port", "0").toInt(),
    val mainPin: String = System.getProperty("standin.pin") ?: "%04d".format(random.nextInt(10_000)),
) : Closeable {
    val name = "Stand-in TV"
    val kind = "tv"
    val buttons = listOf(
        "up", "down", "left", "right", "ok", "okhold", "back", "home", "menu", "delete", "volup", "voldown",
        "mute", "playpause", "pause", "resume", "chup", "chdown", "forward", "rewind",
    )
    val screens = listOf(Item("Home", "Home"), Item("LiveTv", "Live TV"), Item("Movies", "Movies"), Item("Series", "Series"), Item("Web", "Web"))
    val sites = listOf(Item("weather", "Weather"), Item("news", "News Online"), Item("recipes", "Recipes"))
    val channels = listOf(Item("101", "News 24"), Item("102", "Nature"), Item("103", "Film Four Ever"), Item("104", "Kids Zone"))
    val inputs = listOf(Item("tv", "TV"), Item("hdmi1", "HDMI 1"), Item("hdmi2", "HDMI 2"))
    val asks = listOf("search", "settings", "page", "input", "channel", "logout")

    /** The films and series it can open. */
    val shows = listOf(Favourite("m1", "The Long Walk", "movie"), Favourite("s1", "Sea Stories", "series"))
    val lights = listOf(Light("1", "Lounge lamp", false, 100), Light("2", "Kitchen", true, 70), Light("3", "Hall", false, 40))
    val profiles = listOf(
        Profile("1", "Sam", "🧑", "", listOf(Favourite("101", "News 24"), shows[0])),
        Profile("2", "Alex", "👩", "2468", listOf(Favourite("102", "Nature"), shows[1])),
        Profile("3", "Kids", "🧒", "", listOf(Favourite("104", "Kids Zone"))),
    )
    val recordings = mutableListOf(
        Recorded("r1", "Evening News", "Tuesday 18:00, News 24", "📼", "Recorded", "channel", "recorded"),
        Recorded("r2", "The Long Walk", "Now, Film Four Ever", "🔴", "Recorded", "movie", "recording"),
        Recorded("r3", "Sea Stories", "Friday 20:00, Nature", "📅", "Coming up", "series", "scheduled", true),
        Recorded("r4", "Sea Stories", "Saturday 20:00, Nature", "📅", "Coming up", "series", "scheduled", true),
        Recorded("r5", "Sea Stories", "Every showing on Nature", "🔗", "Series links", "series", "link"),
    )

    // Who is signed in; nobody at first, so the shortcuts are locked.
    var current: Profile? = null
    var showing = "Who's watching?"
    var channel: Item? = null
    var input = "tv"
    var volume = 20
    var muted = false
    var searched = ""
    val pressed = CopyOnWriteArrayList<String>()
    val typed = CopyOnWriteArrayList<String>()
    val pointerDone = CopyOnWriteArrayList<String>()
    var pointerX = 960
    var pointerY = 540
    var scrolled = 0

    /** While not empty the screen has no picture, and this says why. */
    var why = ""

    val requests = CopyOnWriteArrayList<Asked>()

    /** Paired keys, each with the phone's name. */
    val keys = ConcurrentHashMap<String, String>()

    /** Session cookie values, each with when it expires. */
    val sessions = ConcurrentHashMap<String, Long>()
    private val sessionMillis = 30 * 60_000L

    val pairingCode = randomHex(8)
    val sslContext: SSLContext
    val fingerprint: String

    init {
        // A fresh RSA certificate each start, made by the JDK's keytool into a PKCS12 file.
        val secret = randomHex(12)
        val file = File.createTempFile("standin", ".p12").apply { delete() }
        try {
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "tv",
                "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", "-validity", "3650",
                "-dname", "CN=Controly TV stand-in", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", secret, "-keypass", secret,
            ).redirectErrorStream(true).start()
            val said = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { "keytool couldn't make the certificate: $said" }
            val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, secret.toCharArray()) } }
            fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("tv").encoded))
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, secret.toCharArray()) }.keyManagers
            sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        } finally {
            file.delete()
        }
    }

    private val threads = Executors.newCachedThreadPool { Thread(it, "stand-in TV").apply { isDaemon = true } }
    private val server = HttpsServer.create(InetSocketAddress(host, port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext)
        createContext("/") { answer(it) }
        executor = threads
        start()
    }
    val mirror = MirrorReceiver(sslContext, host, ::knows)

    val address = "$host:${server.address.port}"
    val pairLink = "http://$address/?pair=$pairingCode#app=${server.address.port}.$fingerprint"

    init {
        println("Controly TV stand-in at $address, main PIN $mainPin")
        println("Pairing link: $pairLink")
    }

    fun knows(key: String): Boolean = keys.containsKey(key)

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
        mirror.close()
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val sent = exchange.requestBody.readBytes().decodeToString()
            val body = if (exchange.requestMethod == "POST") {
                runCatching { Json.parseToJsonElement(sent).jsonObject }.getOrElse { JsonObject(emptyMap()) }
            } else null
            requests += Asked(path, body)
            println("Stand-in TV got ${exchange.requestMethod} $path${body?.let { " $it" } ?: ""}")
            val answer = synchronized(this) { route(path, body, exchange.requestHeaders.getFirst("Cookie")) }
            val bytes = answer.body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            answer.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }

    private fun route(path: String, body: JsonObject?, cookie: String?): Answer {
        val what = path.removePrefix("/api/phone/")
        if (!path.startsWith("/api/phone/") || what !in listOf(
                "pair", "connect", "shortcuts", "screen", "key", "text", "pointer", "open", "light", "do", "user", "recordings",
            )
        ) return refuse(404, "There's nothing here.")
        if (what == "pair") return pair(body)
        if (what == "connect") {
            if (!knows(body.text("key"))) return refuse(401, "This phone isn't paired here.")
            val session = randomHex(16)
            sessions[session] = System.currentTimeMillis() + sessionMillis
            return Answer(200, ok().body, "session=$session; Path=/; Secure; HttpOnly")
        }
        val session = cookie.orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        val until = session?.let { sessions[it] }
        if (until == null || until < System.currentTimeMillis()) {
            session?.let { sessions.remove(it) }
            return refuse(401, "Connect first.")
        }
        return when (what) {
            "shortcuts" -> Answer(200, shortcuts())
            "screen" -> Answer(200, buildJsonObject { if (why.isNotEmpty()) put("why", why) else put("image", picture()) })
            "key" -> key(body.text("key"))
            "text" -> {
                typed += body.text("text")
                ok()
            }
            "pointer" -> pointer(body)
            "open" -> open(body.text("type"), body.text("id"))
            "light" -> light(body)
            "do" -> act(body.text("action"), body.text("value"), body.text("kind"))
            "user" -> signIn(body.text("id"), body.text("pin"))
            else -> if (body == null) Answer(200, wire.encodeToJsonElement(Recordings.serializer(), Recordings(recordings.toList())).jsonObject)
            else removeRecording(body.text("id"), (body["whole"] as? JsonPrimitive)?.booleanOrNull == true, body.text("pin"))
        }
    }

    // A non-empty code is checked against the pairing code, otherwise the pin against the main PIN.
    private fun pair(body: JsonObject?): Answer {
        val code = body.text("code")
        if (code.isNotEmpty() && code != pairingCode) return refuse(403, "That pairing code isn't this TV's. Show the code again and scan it.")
        if (code.isEmpty() && body.text("pin") != mainPin) return refuse(403, "That isn't the main PIN of this TV.")
        val key = randomHex(32)
        keys[key] = body.text("name")
        return Answer(200, buildJsonObject { put("key", key); put("name", name); put("kind", kind) })
    }

    private fun shortcuts(): JsonObject {
        val who = current
        val lists = Shortcuts(
            kind = kind, name = name, buttons = buttons, typing = true, screens = screens, sites = sites,
            channels = channels, asks = asks, inputs = inputs, mirror = mirror.port, level = 2, locked = who == null,
            users = profiles.map { User(it.id, it.name, it.icon, it.pin.isNotEmpty(), it == who) },
            favourites = who?.favourites.orEmpty(), recent = who?.recent.orEmpty(), pointer = true, recordings = true,
        )
        // Lights go as Items with their state alongside.
        val shown = JsonArray(lights.map { buildJsonObject { put("id", it.id); put("name", it.name); put("on", it.on); put("brightness", it.brightness) } })
        return JsonObject(wire.encodeToJsonElement(Shortcuts.serializer(), lists).jsonObject + ("lights" to shown))
    }

    private fun watch(item: Item) {
        channel = item
        showing = "Live TV"
        current?.recent?.run {
            removeAll { it.id == item.id }
            add(0, item)
            if (size > 10) removeAt(10)
        }
    }

    private fun key(key: String): Answer {
        if (key !in buttons) return no("This TV doesn't have that button.")
        pressed += key
        when (key) {
            "home" -> showing = "Home"
            "volup", "voldown" -> volume = (volume + if (key == "volup") 1 else -1).coerceIn(0, 100)
            "mute" -> muted = !muted
            "chup", "chdown" -> {
                val at = if (channel == null) 0 else channels.indexOf(channel) + if (key == "chup") 1 else -1
                watch(channels[(at + channels.size) % channels.size])
            }
        }
        return ok()
    }

    private fun pointer(body: JsonObject?): Answer {
        when (val action = body.text("do")) {
            "move" -> {
                pointerX = (pointerX + (body.number("dx") ?: 0)).coerceIn(0, 1919)
                pointerY = (pointerY + (body.number("dy") ?: 0)).coerceIn(0, 1079)
            }
            "scroll" -> scrolled += body.number("dy") ?: 0
            "text" -> typed += body.text("text")
            "click", "right", "enter", "delete", "back", "close" -> pointerDone += action
            else -> return no("The pointer can't do that.")
        }
        return ok()
    }

    private fun open(type: String, id: String): Answer {
        when (type) {
            "screen" -> showing = screens.firstOrNull { it.id == id }?.name ?: return no("That tab isn't here any more.")
            "site" -> showing = "Web: " + (sites.firstOrNull { it.id == id }?.name ?: return no("That website isn't saved here any more."))
            "channel" -> watch(channels.firstOrNull { it.id == id } ?: return no("That channel isn't here any more."))
            "movie", "series" -> {
                val show = shows.firstOrNull { it.id == id && it.kind == type } ?: return no("That isn't here any more.")
                showing = (if (type == "movie") "Film: " else "Series: ") + show.name
            }
            "upcoming" -> showing = "About to Start"
            "channels" -> showing = "Channels"
            else -> return no("That can't be opened here.")
        }
        return ok()
    }

    private fun light(body: JsonObject?): Answer {
        val id = body.text("id")
        val which = if (id == "all") lights else lights.filter { it.id == id }
        if (which.isEmpty()) return no("There's no light like that here.")
        val on = (body?.get("on") as? JsonPrimitive)?.booleanOrNull == true
        for (light in which) {
            light.on = on
            body.number("brightness")?.let { light.brightness = it.coerceIn(1, 100) }
        }
        return ok()
    }

    private fun act(action: String, value: String, kind: String): Answer {
        when (action) {
            "search" -> {
                if (value.isBlank()) return no("Say what to search for.")
                searched = value
                showing = "Search ${if (kind.isEmpty()) "films and series" else kind} for $value"
            }
            "settings" -> showing = "Settings"
            "logout" -> {
                current = null
                showing = "Who's watching?"
            }
            "page" -> showing = mapOf("movies" to "Movies", "live" to "Live TV", "series" to "Series")[value]
                ?: return no("There's no page like that.")
            "channel" -> watch(
                channels.firstOrNull { it.name.equals(value, true) } ?: channels.firstOrNull { it.name.contains(value, true) }
                    ?: return no("There's no channel called \"$value\"."),
            )
            "input" -> input = inputs.firstOrNull { it.id == value }?.id ?: return no("There's no input like that.")
            else -> return no("That can't be done here.")
        }
        return ok()
    }

    private fun signIn(id: String, pin: String): Answer {
        val profile = profiles.firstOrNull { it.id == id } ?: return no("That profile isn't here any more.")
        if (profile.pin.isNotEmpty() && pin != profile.pin) return no("That PIN isn't right.")
        current = profile
        showing = "Home"
        return ok()
    }

    // The main PIN or a profile's PIN lets a recording go; one being made is stopped instead.
    private fun removeRecording(id: String, whole: Boolean, pin: String): Answer {
        if (pin != mainPin && profiles.none { it.pin.isNotEmpty() && it.pin == pin }) return no("That PIN isn't right.")
        val row = recordings.firstOrNull { it.id == id } ?: return no("That recording isn't there any more.")
        when {
            row.status == "recording" -> recordings[recordings.indexOf(row)] = row.copy(status = "recorded")
            whole && row.series -> recordings.removeAll { it.title == row.title && (it.series || it.status == "link") }
            else -> recordings.remove(row)
        }
        return ok()
    }

    // What is on the screen now, drawn as a JPEG.
    private fun picture(): String {
        val image = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(16, 24, 40)
        g.fillRect(0, 0, 640, 360)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
        g.drawString(showing, 24, 48)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 18)
        listOf(
            "Watching: ${current?.name ?: "nobody signed in"}",
            "Channel: ${channel?.name ?: "none"}    Input: ${inputs.first { it.id == input }.name}",
            "Volume: $volume${if (muted) " (muted)" else ""}",
            "Lights: " + lights.joinToString { "${it.name} ${if (it.on) "${it.brightness}%" else "off"}" },
            "Last key: ${pressed.lastOrNull() ?: "none"}",
            "Typed: ${typed.joinToString("").takeLast(40)}",
        ).forEachIndexed { i, line -> g.drawString(line, 24, 96 + i * 32) }
        g.color = Color.YELLOW
        g.fillOval(pointerX / 3 - 5, pointerY / 3 - 5, 10, 10)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
