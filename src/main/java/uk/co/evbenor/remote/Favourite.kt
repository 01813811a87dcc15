package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

/** A saved favourite; kind is "channel", "movie" or "series". */
@Serializable
data class Favourite(
    val id: String,
    val name: String,
    val kind: String = "channel",
)
