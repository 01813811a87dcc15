/*
 * Declares one kotlinx.serialization data class whose properties all have defaults, so input
 * lacking any key still decodes, with empty strings, empty lists, false and zero filling the gaps.
 */
package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

/**
 * Equality compares every field, including list contents in order, and copy() gives changed
 * snapshots.
 */
@Serializable
data class Shortcuts(
    val kind: String = "",
    val name: String = "",
    val buttons: List<String> = emptyList(),
    val typing: Boolean = false,
    val screens: List<Item> = emptyList(),
    val sites: List<Item> = emptyList(),
    val channels: List<Item> = emptyList(),
    val lights: List<Item> = emptyList(),
    val asks: List<String> = emptyList(),
    val inputs: List<Item> = emptyList(),
    val mirror: Int = 0,
    val level: Int = 0,
    val locked: Boolean = false,
    val users: List<User> = emptyList(),
    val favourites: List<Favourite> = emptyList(),
    /** Channels watched lately, newest first. */
    val recent: List<Item> = emptyList(),
    val pointer: Boolean = false,
    val recordings: Boolean = false,
)
