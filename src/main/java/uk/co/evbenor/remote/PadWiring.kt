package uk.co.evbenor.remote

/**
 * What the platform plugs into the pad, so the pad knows nothing about where its events go.
 */
class PadWiring(
    val button: (PadSpot, Boolean) -> Unit,
    val direction: (PadWays) -> Unit,
    val leftStick: (Float, Float) -> Unit,
    val rightStick: (Float, Float) -> Unit,
    val back: () -> Unit,
    /** Where a gamepad's Mode button goes; null when there is nowhere for it to go. */
    val home: (() -> Unit)? = null,
    /** The letter a face button shows; empty by default. */
    val faceLetter: (PadSpot) -> String = { "" },
)
