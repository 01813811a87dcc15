/*
 * Serializes a mirror target as five newline-separated lines and parses it back, returning null
 * when the port, host, key or 64-character fingerprint is invalid.
 */
package uk.co.evbenor.remote.broadcast

/**
 * Everything needed to reach a TV's mirror, as one line per field.
 */
data class MirrorTarget(
    val name: String,
    val host: String,
    val port: Int,
    val key: String,
    /** 64 characters long. */
    val fingerprint: String,
) {
    fun text(): String = listOf(host, port.toString(), key, fingerprint, name.replace('\n', ' '))
        .joinToString("\n")

    companion object {
        fun read(text: String): MirrorTarget? {
            // The name comes last and has its newlines replaced, so a limit of 5 keeps it whole.
            val parts = text.split('\n', limit = 5)
            if (parts.size != 5) return null
            val port = parts[1].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            if (parts[0].isEmpty() || parts[2].isEmpty() || parts[3].length != 64) return null
            return MirrorTarget(parts[4], parts[0], port, parts[2], parts[3])
        }
    }
}
