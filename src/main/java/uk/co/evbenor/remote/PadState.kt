package uk.co.evbenor.remote

/**
 * A snapshot of every control on the pad, turned into a seven byte gamepad report: sixteen
 * buttons, a hat and two sticks.
 */
data class PadState(
    val buttons: Set<Int> = emptySet(),
    val up: Boolean = false,
    val down: Boolean = false,
    val left: Boolean = false,
    val right: Boolean = false,
    val leftX: Float = 0f,
    val leftY: Float = 0f,
    val rightX: Float = 0f,
    val rightY: Float = 0f,
) {
    fun report(): ByteArray {
        // Buttons one to sixteen become the sixteen bits of the two button bytes, low byte first.
        // Numbers outside that range are left out.
        val bits = buttons.fold(0) { acc, number ->
            if (number in 1..16) acc or (1 shl (number - 1)) else acc
        }
        val frame = ByteArray(7)
        frame[0] = (bits and 0xFF).toByte()
        // The bits fit in sixteen bits, so shifting by eight leaves exactly the high byte.
        frame[1] = (bits shr 8).toByte()
        frame[2] = hat().toByte()
        // Axis bytes: 1 gives 255, 0 gives 128 and -1 gives 1, so 0 is never sent. Out of range
        // values are clamped first.
        frame[3] = axis(leftX)
        frame[4] = axis(leftY)
        frame[5] = axis(rightX)
        frame[6] = axis(rightY)
        return frame
    }

    /**
     * Opposite directions pressed together cancel out. Hat values run clockwise from 0 for up to 7
     * for up and left, and 8 means centred.
     */
    private fun hat(): Int {
        val vertical = when {
            up == down -> 0; up -> -1; else -> 1
        }
        val horizontal = when {
            left == right -> 0; left -> -1; else -> 1
        }
        return when {
            vertical == -1 && horizontal == 0 -> 0
            vertical == -1 && horizontal == 1 -> 1
            vertical == 0 && horizontal == 1 -> 2
            vertical == 1 && horizontal == 1 -> 3
            vertical == 1 && horizontal == 0 -> 4
            vertical == 1 && horizontal == -1 -> 5
            vertical == 0 && horizontal == -1 -> 6
            vertical == -1 && horizontal == -1 -> 7
            else -> 8 // centred
        }
    }

    // Maps -1..1 onto a byte around a centre of 128.
    private fun axis(value: Float): Byte = ((value.coerceIn(-1f, 1f) * 127).toInt() + 128).toByte()
}
