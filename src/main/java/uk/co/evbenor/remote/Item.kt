/*
 * A serializable id and name pair, compared and hashed by both fields.
 */
package uk.co.evbenor.remote

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String,
    val name: String,
)
