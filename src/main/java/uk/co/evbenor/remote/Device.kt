package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

/**
 * A paired TV or PC, kept in Saved. The key is what pairing handed out, and the fingerprint is
 * its certificate's, which every later connection is pinned to.
 */
@Serializable
data class Device(
    val address: String,
    val key: String,
    val name: String,
    /** "tv" or "pc". */
    val kind: String,
    val fingerprint: String,
    /** Whether the user named it here, so the TV or PC's own name doesn't replace it. */
    val renamed: Boolean = false,
)
