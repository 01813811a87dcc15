package uk.co.evbenor.remote

/** Text for the status lines on the gamepad screen. */
data class GamepadStatus(

    /** The status words to show. */
    val words: String,

    /** The device the gamepad is connected to. Empty if nothing is connected. */
    val connectedTo: String = "",

    /** The devices your phone has already paired with. */
    val paired: List<Pair<String, String>> = emptyList(),

    /** Whether the gamepad is ready to use. */
    val ready: Boolean = false,
)
