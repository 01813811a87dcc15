package uk.co.evbenor.remote

/**
 * One RetroArch input: the device type, its index and the id of the button or
 * axis within it.
 */
data class RetroControl(val device: Int, val index: Int, val id: Int)
