package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let records missing icon, pin or current still decode.
 */
@Serializable
data class User(
    val id: String,
    val name: String,
    /** An emoji used as the avatar. */
    val icon: String = "🙂",
    /** Whether the user is protected by a PIN. */
    val pin: Boolean = false,
    /** Whether this is the current user. */
    val current: Boolean = false,
)
