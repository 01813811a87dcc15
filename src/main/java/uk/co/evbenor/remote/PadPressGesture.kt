/*
 * Turns a touch into a held or released signal, kept in down and passed to tell's current
 * callback.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// The press pointer gesture.
suspend fun AwaitPointerEventScope.padPressGesture(
    down: MutableState<Boolean>,
    tell: State<(Boolean) -> Unit>,
) {
    awaitFirstDown().consume()
    down.value = true
    tell.value(true)
    try {
        do { val ev = awaitPointerEvent(); ev.changes.forEach { it.consume() }
        } while (ev.changes.any { it.pressed })
    } finally {
        down.value = false
        tell.value(false)
    }
}
