package uk.co.evbenor.remote

/** The four directions the D-pad can be pushed. */
data class PadWays(val up: Boolean = false, val down: Boolean = false, val left: Boolean = false, val right: Boolean = false)
