package uk.co.evbenor.remote

/**
 * Where each part of the board sits on a given piece of glass.
 */
class Board(
    /** The width the board is laid out in. */
    val w: Float,
    /** The height the board is laid out in. */
    h: Float,
    /** Whether the glass is on its side. */
    val sideways: Boolean,
) {
    // Centres the board's height within h, never starting above the top.
    private val top: Float = ((h - (if (sideways) SIDEWAYS_TALL else UPRIGHT_TALL)) / 2).coerceAtLeast(0f)

    /**
     * x and y are measured from the left edge and from top.
     */
    private fun left(x: Float, y: Float, w: Float, h: Float) = Spot(x, top + y, w, h)

    /**
     * This mirrors from the right edge. With w=400, x=6 and width 100, the left edge is at 294.
     */
    private fun right(x: Float, y: Float, w: Float, h: Float) = Spot(this.w - x - w, top + y, w, h)

    /**
     * Something at an offset from the middle (positive running toward the
     * right edge), at a height measured from the top as drawn.
     */
    private fun middle(offset: Float, y: Float, w: Float, h: Float) =
        Spot(this.w / 2 + offset - w / 2, top + y, w, h)

    fun of(spot: PadSpot): Spot = when (spot) {
        PadSpot.L2 -> left(6f, 4f, 100f, 40f)
        PadSpot.L1 -> left(6f, 52f, 100f, 40f)
        PadSpot.R2 -> right(6f, 4f, 100f, 40f)
        PadSpot.R1 -> right(6f, 52f, 100f, 40f)
        PadSpot.FACE_TOP -> face(1, 0)
        PadSpot.FACE_LEFT -> face(0, 1)
        PadSpot.FACE_RIGHT -> face(2, 1)
        PadSpot.FACE_BOTTOM -> face(1, 2)
        PadSpot.SELECT -> if (sideways) middle(-40f, 116f, 70f, 34f) else middle(-42f, 306f, 74f, 36f)
        PadSpot.START -> if (sideways) middle(40f, 116f, 70f, 34f) else middle(42f, 306f, 74f, 36f)
        PadSpot.L3 -> if (sideways) left(48f, 292f, 60f, 36f) else left(62f, 522f, 60f, 36f)
        PadSpot.R3 -> if (sideways) right(48f, 292f, 60f, 36f) else right(62f, 522f, 60f, 36f)
    }

    /**
     * Column 2 sits 4 from the right edge and column 0 sits 108 from it. Buttons are 54 wide on a
     * 52 step, so neighbours overlap by 2.
     */
    private fun face(column: Int, row: Int): Spot =
        right(4f + (2 - column) * 52f, clusterTop + row * 52f, 54f, 54f)

    private val clusterTop: Float = if (sideways) 100f else 124f

    /**
     * 158 square matches the face cluster's 2×52+54 footprint, so the two line up.
     */
    val directions: Spot
        get() = left(4f, clusterTop, 158f, 158f)

    val leftStick: Spot
        get() = left(
            if (sideways) 160f else 34f,
            if (sideways) 200f else 396f,
            if (sideways) 112f else 118f,
            if (sideways) 112f else 118f,
        )

    val rightStick: Spot
        get() = right(
            if (sideways) 160f else 34f,
            if (sideways) 200f else 396f,
            if (sideways) 112f else 118f,
            if (sideways) 112f else 118f,
        )

    /**
     * An offset of 0 centres it horizontally.
     */
    val back: Spot
        get() = middle(0f, if (sideways) 8f else 18f, 46f, 46f)

    val home: Spot
        get() = middle(0f, if (sideways) 176f else 434f, 46f, 46f)
}
