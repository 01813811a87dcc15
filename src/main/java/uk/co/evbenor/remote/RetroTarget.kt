/*
 * Groups a host, port, player number and stick-as-pad flag into one value.
 */
package uk.co.evbenor.remote

/**
 * Being a data class, two targets are equal when all four fields match.
 */
data class RetroTarget(
    val host: String,
    val player: Int,
    val port: Int,
    val stickAsPad: Boolean,
)
