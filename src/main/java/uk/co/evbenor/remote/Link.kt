package uk.co.evbenor.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

// The first twelve characters of the fingerprint, in groups of four, for a person to compare.
fun securityCode(fingerprint: String): String =
    fingerprint.take(12).uppercase().chunked(4).joinToString(" ")

const val OTHER_CERTIFICATE =
    "That isn't the TV or PC this phone paired with, so nothing was sent. " +
    "If it was reset or reinstalled, remove it here and pair it again."

internal const val OLD_APP =
    "Update Controly TV on that TV or PC first. This version doesn't know about the phone app yet."

// Pairing link from the QR code: host, pairing code, app port and certificate fingerprint.
private val pairShape =
    Regex("http://([A-Za-z0-9.-]+):[0-9]{1,5}/\\?pair=([0-9a-f]{8,128})#app=([0-9]{1,5})\\.([0-9a-f]{64})")

fun readPairLink(text: String): PairLink? {
    val found = pairShape.matchEntire(text.trim()) ?: return null
    val host = found.groupValues[1]
    val pairingCode = found.groupValues[2]
    val port = found.groupValues[3]
    val security = found.groupValues[4]
    val address = runCatching { cleanAddress("$host:$port") }.getOrNull() ?: return null
    return PairLink(address, pairingCode, security)
}

// A pairing link without the app part, as shown by an older TV or PC app.
fun isOldPairLink(text: String): Boolean =
    Regex("https?://[A-Za-z0-9.-]+:[0-9]{1,5}/\\?pair=[0-9a-f]{8,128}").matches(text.trim())

fun isHomeHost(host: String): Boolean {
    val addressOfMachine = host.lowercase().trimEnd('.')
    val octets = addressOfMachine.split('.')
    if (octets.size == 4 && octets.all { it.toIntOrNull()?.let{ n -> n in 0..255 } == true }) {
        val nums = octets.map { it.toInt() }
        val a = nums[0]
        val b = nums[1]
        return a == 10 || a == 127 ||
            (a == 192 && b == 168) ||
            (a == 172 && b in 16..31) ||
            (a == 169 && b == 254)
    }
    // Otherwise only a single-label name or a .local name, not made of digits alone.
    return addressOfMachine.isNotEmpty() &&
        addressOfMachine.all { it.isLetterOrDigit() || it == '-' || it == '.' } &&
        (!addressOfMachine.contains('.') || addressOfMachine.endsWith(".local")) &&
        addressOfMachine.any { !it.isDigit() }
}

// Turns what the user typed into the https address of a TV or PC on the home network.
fun cleanAddress(typed: String): String {
    val cleaned = typed.trim().trimEnd('/').removePrefix("https://").removePrefix("http://")
    val found = addressShape.matchEntire(cleaned)
        ?: throw LinkProblem("Type the address shown on the Pair a phone screen, with the number after the colon, such as 192.168.0.20:8490.")
    val host = found.groupValues[1]
    val port = found.groupValues[2].toInt()
    if (port !in 1..65535) throw LinkProblem("The number after the colon isn't right.")
    if (!isHomeHost(host)) throw LinkProblem("Only a TV or PC on your home network can be used.")
    // Built from the checked parts only, with the host lowercased.
    return "https://${host.lowercase()}:$port"
}

// Host and port, as typed in the address box.
private val addressShape =
    Regex("([A-Za-z0-9.-]+):([0-9]{1,5})")

internal val json = Json { ignoreUnknownKeys = true }

// An empty object when the body isn't a JSON object.
internal fun parse(body: String): JsonObject =
    runCatching { json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))

// The named field's text, or empty when it is missing or not a primitive.
internal fun text(obj: JsonObject, name: String): String =
    (obj[name] as? JsonPrimitive)?.contentOrNull ?: ""
