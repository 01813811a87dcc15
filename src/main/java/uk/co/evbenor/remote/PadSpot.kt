package uk.co.evbenor.remote

// Each pad button with its shown label and spoken name
enum class PadSpot(
    val label: String,
    val spoken: String,
) {
    L2("L2", "L2"),
    L1("L1", "L1"),
    R1("R1", "R1"),
    R2("R2", "R2"),
    /**
     * Face buttons have empty labels, so only their spoken names tell them apart.
     */
    FACE_TOP("", "Top button"),
    FACE_LEFT("", "Left button"),
    FACE_RIGHT("", "Right button"),
    FACE_BOTTOM("", "Bottom button"),
    SELECT("SELECT", "Select"),
    START("START", "Start"),
    L3("L3", "Left stick press"),
    R3("R3", "Right stick press"),
}
