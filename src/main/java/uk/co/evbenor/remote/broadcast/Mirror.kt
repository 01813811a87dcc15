/*
 * Builds and parses the mirror link's byte formats: a handshake of hello and answer messages that
 * share one framed layout, a 14-byte header before each media unit, the payloads of video and
 * audio configuration units, and conversion between length-prefixed and start-code H.264 streams.
 * Every function is stateless. Parsers return null rather than throwing when input is short, out
 * of range or incomplete. The header and handshake readers check only their fixed bytes, so the
 * caller must still confirm that the announced number of bytes follows.
 */
package uk.co.evbenor.remote.broadcast

import kotlin.math.max

/**
 * Mirror wire format:
 *
 *   open:   "CMIR" version keyLength(2, big-endian) key
 *   answer: "CMIR" refused problemLength(2, big-endian) problem
 *   frame:  type(1) flags(1) micros(8, big-endian) length(4, big-endian) unit
 */
object Mirror {
    const val VERSION = 1

    const val VIDEO_CONFIG = 1
    const val KEYFRAME = 1
    const val VIDEO = 2
    const val AUDIO_CONFIG = 3
    const val AUDIO = 4
    const val ROTATE = 5
    const val PING = 6
    const val BYE = 7

    /**
     * Type and flags take one byte each, micros takes eight and length takes four, so 1 + 1 + 8 +
     * 4 = 14.
     */
    const val HEADER = 14
    const val PING_EVERY_MS = 2000L
    const val SILENT_MS = 12_000
    const val MAX_PAYLOAD = 3_000_000

    const val MAX_KEY = 200
    const val MAX_TEXT = 500

    /** Every handshake frame opens with these four bytes. */
    private val MAGIC = byteArrayOf('C'.code.toByte(), 'M'.code.toByte(), 'I'.code.toByte(), 'R'.code.toByte())
    /**
     * Handshake text starts after the four magic bytes, one code byte and two length bytes.
     */
    const val HELLO_START = 7
    const val ANSWER_START = 7

    /**
     * The length is written in two bytes, so the body must stay under 65536 bytes; hello and
     * answer cap their text well below that.
     */
    private fun framed(code: Int, text: String): ByteArray {
        val body = text.encodeToByteArray()
        val out = ByteArray(7 + body.size)
        MAGIC.copyInto(out)
        out[4] = code.toByte()
        out[5] = (body.size shr 8).toByte()
        out[6] = body.size.toByte()
        body.copyInto(out, 7)
        return out
    }

    /**
     * Code and text length from the first seven bytes of a framed message;
     * null if the magic is missing or the length is above [longest].
     */
    private fun start(bytes: ByteArray, longest: Int): Start? {
        if (bytes.size < 7) return null
        for (i in MAGIC.indices) if (bytes[i] != MAGIC[i]) return null
        // Only the seven-byte start is checked here, not that length more bytes actually follow
        // it.
        val length = ((bytes[5].toInt() and 0xff) shl 8) or (bytes[6].toInt() and 0xff)
        if (length > longest) return null
        return Start(bytes[4].toInt() and 0xff, length)
    }

    /** Magic, version, this session's key. */
    fun hello(key: String): ByteArray = framed(VERSION, key.take(MAX_KEY))

    /** A hello's start, or null unless it has this version and a non-empty key. */
    fun helloStart(bytes: ByteArray): Start? =
        start(bytes, MAX_KEY)?.takeIf { it.code == VERSION && it.length > 0 }

    /** An empty problem means accepted; otherwise the code is 1 and the problem text follows. */
    fun answer(problem: String): ByteArray {
        val accepted = if (problem.isEmpty()) 1 else 0
        // An empty problem gives code 0 and anything else gives code 1. Taking 150 UTF-16 chars
        // yields at most 450 UTF-8 bytes, since no char encodes to more than three bytes, so the
        // text stays under MAX_TEXT when read back.
        return framed(accepted xor 1, problem.take(150))
    }

    fun answerStart(bytes: ByteArray): Start? = start(bytes, MAX_TEXT)

    class Start(val code: Int, val length: Int)

    // ---- media frames ----

    fun header(type: Int, flags: Int, micros: Long, length: Int): ByteArray {
        val h = ByteArray(HEADER)
        h[0] = type.toByte()
        h[1] = flags.toByte()
        // Big-endian: byte 2 gets the top eight bits of micros and byte 9 the lowest. A length of
        // 300 fills bytes 10 to 13 with 00 00 01 2C.
        for (i in 0 until 8) h[2 + i] = (micros shr (8 * (7 - i))).toByte()
        for (i in 0 until 4) h[10 + i] = (length shr (8 * (3 - i))).toByte()
        return h
    }

    fun packet(type: Int, flags: Int, micros: Long, payload: ByteArray): ByteArray =
        header(type, flags, micros, payload.size) + payload

    class Header(val type: Int, val flags: Int, val micros: Long, val length: Int)

    fun readHeader(bytes: ByteArray): Header? {
        if (bytes.size < HEADER) return null
        var micros = 0L
        for (i in 0 until 8) micros = (micros shl 8) or (bytes[2 + i].toLong() and 0xff)
        var length = 0
        for (i in 0 until 4) length = (length shl 8) or (bytes[10 + i].toInt() and 0xff)
        /**
         * A length with its top bit set reads as negative, so it fails this range check along with
         * anything over MAX_PAYLOAD.
         */
        if (length !in 0..MAX_PAYLOAD) return null
        return Header(bytes[0].toInt() and 0xff, bytes[1].toInt() and 0xff, micros, length)
    }

    // ---- video ----

    /** The unit is two 16-bit dimensions then Annex B parameter sets. */
    fun videoConfig(width: Int, height: Int, settings: ByteArray): ByteArray =
        byteArrayOf(
            (width shr 8).toByte(), width.toByte(),
            (height shr 8).toByte(), height.toByte(),
        ) + settings

    class VideoConfig(val width: Int, val height: Int, val sps: ByteArray, val pps: ByteArray)

    fun readVideoConfig(bytes: ByteArray): VideoConfig? {
        if (bytes.size < 4) return null
        /**
         * A width of 1920 arrives as 07 80; a dimension outside 16 to 4096 rejects the whole unit.
         */
        val width = readUInt16(bytes, 0)
        val height = readUInt16(bytes, 2)
        if (width !in 16..4096 || height !in 16..4096) return null
        val annexB = bytes.copyOfRange(4, bytes.size)
        val units = parts(annexB)
        /**
         * This uses the low five bits of each unit's first byte: 7 is the sequence parameter set
         * and 8 the picture parameter set. The first unit of each type is taken, and both are
         * required.
         */
        val sps = units.firstOrNull { partType(it) == 7 } ?: return null
        val pps = units.firstOrNull { partType(it) == 8 } ?: return null
        return VideoConfig(width, height, sps, pps)
    }

    private fun readUInt16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    // ---- audio ----

    /** rate(4, big-endian) channels(1). */
    fun audioConfig(rate: Int, channels: Int): ByteArray =
        byteArrayOf(
            (rate shr 24).toByte(),
            (rate shr 16).toByte(),
            (rate shr 8).toByte(),
            rate.toByte(),
            channels.toByte(),
        )

    fun readAudioConfig(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size < 5) return null
        var rate = 0
        // A rate of 44100 Hz arrives as 00 00 AC 44.
        for (i in 0 until 4) rate = (rate shl 8) or (bytes[i].toInt() and 0xff)
        val channels = bytes[4].toInt()
        if (rate !in 8_000..96_000 || channels !in 1..2) return null
        return rate to channels
    }

    // ---- Annex B ----

    /** Each returned element is `00 00 00 01` followed by one unit. */
    fun parts(bytes: ByteArray): List<ByteArray> {
        // Positions of every start code, with any leading zero byte folded in.
        val starts = mutableListOf<Pair<Int, Int>>() // start-code position, first content idx
        var i = 0
        // For 00 00 00 01 67 the match is found at index 1, folded back to 0, and content begins
        // at 4. Each unit therefore ends where the next code's leading zero begins. Bytes before
        // the first code are dropped, and input without any code gives an empty list.
        while (i + 2 < bytes.size) {
            if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0 && bytes[i + 2].toInt() == 1) {
                val codeStart = if (i > 0 && bytes[i - 1].toInt() == 0) i - 1 else i
                starts.add(codeStart to i + 3)
                i += 3
            } else {
                i += 1
            }
        }
        return starts.mapIndexed { index, (_, contentStart) ->
            val end = if (index + 1 < starts.size) starts[index + 1].first else bytes.size
            // Every unit gets a four-byte code, whether it came with three or four.
            byteArrayOf(0, 0, 0, 1) + bytes.copyOfRange(contentStart, end)
        }
    }

    /**
     * For 00 00 00 01 67 this is 0x67 and 0x1f, which is 7; a part with nothing after its code
     * gives 0.
     */
    fun partType(part: ByteArray): Int = if (part.size > 4) part[4].toInt() and 0x1f else 0

    /**
     * Turns units each prefixed by a [lengthSize]-byte big-endian length into
     * Annex B. Null when the lengths don't match the bytes.
     */
    fun withStartCodes(bytes: ByteArray, lengthSize: Int = 4): ByteArray? {
        if (lengthSize !in 1..4) return null
        val units = mutableListOf<ByteArray>()
        var pos = 0
        while (pos < bytes.size) {
            if (pos + lengthSize > bytes.size) return null
            var length = 0
            for (i in 0 until lengthSize) length = (length shl 8) or (bytes[pos + i].toInt() and 0xff)
            pos += lengthSize
            // Zero lengths are refused. With four length bytes, a top bit that makes the value
            // negative is caught here too. Empty input yields an empty array, not null.
            if (length <= 0 || length > bytes.size - pos) return null
            // With lengthSize 2, 00 02 AA BB becomes 00 00 00 01 AA BB.
            units.add(byteArrayOf(0, 0, 0, 1))
            units.add(bytes.copyOfRange(pos, pos + length))
            pos += length
        }
        val total = units.sumOf { it.size }
        val out = ByteArray(total)
        var at = 0
        for (part in units) { part.copyInto(out, at); at += part.size }
        return out
    }

    /** Aspect-preserving, multiples of two, longest side at most [longest]. */
    fun fit(width: Int, height: Int, longest: Int = 1280): Pair<Int, Int> {
        // With the default limit, 2560 by 1440 gives a scale of 0.5 and so 1280 by 720; sizes
        // already within the limit keep a scale of 1.
        val scale = if (max(width, height) <= longest.toDouble()) 1.0
                    else longest / max(width, height).toDouble()
        // Rounds down to an even number and never below 2: 7 becomes 6 and 1 becomes 2.
        fun even(v: Double): Int = max(2, (v / 2).toInt() * 2)
        return even(width * scale) to even(height * scale)
    }
}
