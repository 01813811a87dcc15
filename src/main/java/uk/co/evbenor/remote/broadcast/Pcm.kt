/*
 * Converts captured audio buffers into interleaved little-endian 16-bit PCM with at most two
 * channels. Shape describes the input, and toTv walks every frame and kept channel, reading each
 * sample with the input's byte order and layout.
 */
package uk.co.evbenor.remote.broadcast

/**
 * Turns reported PCM into what is sent: interleaved little-endian signed
 * 16-bit, at most two channels.
 */
object Pcm {
    /** At most two channels are sent. */
    fun channelsSent(shape: Shape): Int = minOf(2, shape.channels)

    class Shape(
        val channels: Int,
        val bits: Int,
        val decimals: Boolean,
        val highFirst: Boolean,
        val apart: Boolean,
    )

    /**
     * Converts 32-bit float or 16-bit integer samples, interleaved or planar
     * ([Shape.apart]), to interleaved signed 16-bit with [channelsSent]
     * channels. Floats are clamped to -1..1 and multiplied by 32767.
     *
     * Returns null for any other shape or more than eight channels.
     */
    fun toTv(bytes: ByteArray, shape: Shape): ByteArray? {
        if (shape.channels !in 1..8) return null
        val source = when {
            shape.decimals && shape.bits == 32 -> 4
            !shape.decimals && shape.bits == 16 -> 2
            else -> return null
        }
        // Trailing bytes that don't fill a whole frame are dropped, and channels past the first
        // two are skipped.
        val inFrames = bytes.size / (source * shape.channels)
        val sent = channelsSent(shape)
        val out = ByteArray(inFrames * sent * 2)
        for (frame in 0 until inFrames) {
            for (ch in 0 until sent) {
                // Planar input keeps each channel's samples together, so channel 1, frame 5 of 100
                // frames sits at sample 105.
                val at = (if (shape.apart) ch * inFrames + frame
                          else frame * shape.channels + ch) * source
                var raw = 0
                for (b in 0 until source) {
                    // With highFirst, the first byte is the most significant.
                    val shift = if (shape.highFirst) b else source - 1 - b
                    raw = (raw shl 8) or (bytes[at + shift].toInt() and 0xff)
                }
                val sample = when {
                    shape.decimals ->
                        (Float.fromBits(raw).coerceIn(-1f, 1f) * 32767f).toInt()
                    else -> raw.toShort().toInt()
                }
                val o = (frame * sent + ch) * 2
                out[o] = sample.toByte()
                out[o + 1] = (sample shr 8).toByte()
            }
        }
        return out
    }
}
