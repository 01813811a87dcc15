package uk.co.evbenor.remote

import kotlin.math.roundToInt

data class RetroState(
    val buttons: Set<Int> = emptySet(),
    val leftX: Float = 0f,
    val leftY: Float = 0f,
    val rightX: Float = 0f,
    val rightY: Float = 0f,
    val pad: PadWays = PadWays(false, false, false, false),
) {
    // Pressed buttons plus the d-pad directions as button ids 4 to 7.
    val down: Set<Int>
        get() = buttons + listOfNotNull(
            4.takeIf { pad.up },
            5.takeIf { pad.down },
            6.takeIf { pad.left },
            7.takeIf { pad.right },
        )

    fun withStickAsPad(): RetroState {
        val ways = padWays(leftX, leftY, STICK_PUSHED)
        // Stick directions are OR-ed into the existing pad, so a held d-pad way is never cleared.
        return copy(
            pad = PadWays(pad.up || ways.up, pad.down || ways.down, pad.left || ways.left, pad.right || ways.right),
        )
    }

    // Device 1 reads a button; any other device reads a stick axis scaled to the short range.
    fun value(control: RetroControl): Int = if (control.device == JOYPAD) {
        if (control.id in down) 1 else 0
    } else {
        // Index picks the stick and id the axis: index 1 with id 0 gives 2, the right X; any sum
        // past 2 falls to right Y.
        val axis = when (control.index * 2 + control.id) {
            0 -> leftX
            1 -> leftY
            2 -> rightX
            else -> rightY
        }.coerceIn(-1f, 1f)
        (axis * Short.MAX_VALUE).roundToInt()
    }
}
