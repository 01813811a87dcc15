/*
 * Stores words as the current trouble message, replacing any earlier one.
 */
package uk.co.evbenor.remote

import androidx.compose.runtime.MutableState

fun retroSessionTrouble(
    words: String,
    trouble: MutableState<String?>,
) {
    trouble.value = words
}
