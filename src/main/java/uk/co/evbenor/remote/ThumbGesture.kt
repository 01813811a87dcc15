package uk.co.evbenor.remote

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// The thumb pointer gesture: report the offset from the centre, as a fraction of
// half the width, while held, and call lifted on every exit.
suspend fun AwaitPointerEventScope.thumbGesture(
    moved: (Float, Float) -> Unit,
    lifted: () -> Unit,
) {
    var change = awaitFirstDown()
    try {
        while (true) {
            change.consume()
            val half = size.width / 2f
            // Y also uses half the width: width 200, touch (150, 100) gives (0.5, 0).
            moved((change.position.x - half) / half, (change.position.y - half) / half)
            val next = awaitPointerEvent().changes.firstOrNull { it.id == change.id }
            // Only the first pointer counts; lifting it ends the gesture.
            if (next == null || !next.pressed) break
            change = next
        }
    } finally {
        lifted()
    }
}
