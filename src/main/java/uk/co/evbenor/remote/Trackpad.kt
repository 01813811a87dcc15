/*
 * Adds an optional pointer panel under the remote keys that turns touches on the phone into mouse
 * calls on Remote. A toggle key shows or hides the panel. While it is shown, a large surface sends
 * pointer drags, taps and long presses, and a narrow strip sends its drags as scrolls. Keys send
 * named actions through remote.mouse, or typed text through mouseType. Drag distances are
 * converted from pixels to dp before they reach remote.drag.
 */
package uk.co.evbenor.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val typeIntoPageText = @Composable { Text("Type into the web page") }

/**
 * A trackpad for web pages. You tap or drag the surface and the pointer moves on the computer.
 *
 * It is hidden until it is turned on.
 */
@Composable
fun Trackpad(remote: Remote) {
    // The flag is only remembered, so the panel starts hidden each time the page enters
    // composition.
    var mouseOn by remember { mutableStateOf(false) }

    Key(
        text = if (mouseOn) "🖱  Hide the mouse" else "🖱  Mouse for web pages",
        description = "A trackpad for web pages",
        modifier = Modifier.fillMaxWidth(),
        height = 52.dp,
        selected = false,
        fontSize = 17,
    ) { mouseOn = !mouseOn }

    // Returning here drops the text state declared below, so hiding the panel discards any typed
    // words.
    if (!mouseOn) return

    var text by remember { mutableStateOf("") }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The wide surface handles taps and drags. The 64dp strip ignores taps and sends its
            // drags with scrolling set.
            Surface(
                remote, "Drag to move\nTap to click\nHold to right click", "Trackpad",
                Modifier.weight(1f), scrolling = false,
            )
            Surface(
                remote, "↕\nScroll", "Scroll strip",
                Modifier.width(64.dp), scrolling = true,
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Key("Left click", "Left click", Modifier.weight(1f), selected = false, fontSize = 17) { remote.mouse("click") }
            Key("Right click", "Right click", Modifier.weight(1f), selected = false, fontSize = 17) { remote.mouse("right") }
        }

        // Input is cut at 200 characters and is sent only by the Type key below.
        OutlinedTextField(
            text, { text = it.take(200) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Type, then Type") }, singleLine = true,
        )

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Key("Type", "Type the words", Modifier.weight(1f), height = 48.dp, selected = false, fontSize = 16) {
                // Empty text sends nothing. The field is cleared only in mouseType's completion,
                // so the words stay if that callback does not run.
                if (text.isNotEmpty()) remote.mouseType(text) { text = "" }
            }
            Key("Enter", "Enter", Modifier.weight(1f), height = 48.dp, selected = false, fontSize = 16) { remote.mouse("enter") }
            Key("⌫", "Delete a letter", Modifier.weight(1f), height = 48.dp, selected = false, fontSize = 18) { remote.mouse("delete") }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Key("↩ Previous page", "Previous web page", Modifier.weight(1f), selected = false, fontSize = 16) { remote.mouse("back") }
            Key(
                "✕ Close web page", "Close the web page and go back to Controly",
                Modifier.weight(1f), selected = false, color = accent, fontSize = 16,
            ) { remote.mouse("close") }
        }
    }
}

@Composable
private fun Surface(
    remote: Remote,
    text: String,
    description: String,
    modifier: Modifier,
    scrolling: Boolean,
) {
    // density is pixels per dp, for example 3 on a 480dpi screen, where a 30px drag is sent as 10.
    val density = LocalDensity.current.density
    val shape = RoundedCornerShape(18.dp)

    Box(
        modifier
            .height(230.dp)
            .clip(shape)
            .background(raised)
            .border(1.dp, Color.White.copy(alpha = 0.2f), shape)
            .pointerInput(scrolling) {
                // Taps are detected only on the trackpad; on the scroll strip this block installs
                // nothing. Both blocks are keyed on scrolling, so they restart if that value
                // changes.
                if (!scrolling) {
                    detectTapGestures(
                        onTap = { remote.mouse("click") },
                        onLongPress = { remote.mouse("right") },
                    )
                }
            }
            .pointerInput(scrolling) {
                // Drags are handled in a separate pointerInput so that tap and drag detection run
                // side by side. Each move is consumed and sent at once, unbatched.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    remote.drag(dragAmount.x / density, dragAmount.y / density, scrolling)
                }
            }
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, modifier = Modifier.padding(8.dp), color = soft, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
