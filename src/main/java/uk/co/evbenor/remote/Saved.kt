package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

// --- The saved settings ---------------------------------------------------------------
@Serializable
data class Saved(
    val devices: List<Device> = emptyList(),
    val chosen: String = "",
    val handsFree: Boolean = false,
    // --- retro settings ---
    val retroHost: String = "",
    val retroPlayer: Int = 1,
    val retroPort: Int = RETRO_PORT,
    val retroStick: Boolean = true,
    val retroChosen: Boolean = false,
    val liveView: Boolean = false,
)
