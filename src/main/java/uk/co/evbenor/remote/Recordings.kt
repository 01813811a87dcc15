package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

/** The recordings list, or in [error] why it couldn't be read. */
@Serializable
data class Recordings(
    val rows: List<Recorded> = emptyList(),
    val error: String = "",
)

/**
 * One recording, booking or series link. Status is "recorded", "recording", "failed",
 * "scheduled" or "link"; kind is "channel", "movie" or "series".
 */
@Serializable
data class Recorded(
    val id: String,
    val title: String,
    val detail: String = "",
    val icon: String = "📼",
    val heading: String = "",
    val kind: String = "channel",
    val status: String = "recorded",
    /** Whether a scheduled showing belongs to a series link. */
    val series: Boolean = false,
)
