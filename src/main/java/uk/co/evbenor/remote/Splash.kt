/*
 * Draws the app logo on a canvas from coordinates laid out on a 512-unit square, and builds a
 * splash screen that centres the logo above a bold title. The splash screen consumes every pointer
 * event it receives.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ControlyLogo(size: Dp) = Canvas(Modifier.size(size)) {
    // Scales design units to the canvas's smaller side. For example, a 280-pixel canvas gives s =
    // 0.546875, so the 112-unit corner radius becomes about 61 pixels.
    val s = this.size.minDimension / 512f
    // The gradient runs from the bottom-left to the top-right corner and fills the whole canvas as
    // the background.
    drawRoundRect(
        brush = Brush.linearGradient(listOf(Color(0xFF8A43DB), Color(0xFF4D6BFE)), Offset(0f, this.size.height), Offset(this.size.width, 0f)),
        cornerRadius = CornerRadius(112f * s),
    )
    // The stroke is centred on the rectangle's edge, so the outline reaches 14.5 units to either
    // side of it.
    drawRoundRect(
        color = Color.White,
        topLeft = Offset(101f * s, 132f * s),
        size = androidx.compose.ui.geometry.Size(310f * s, 203f * s),
        cornerRadius = CornerRadius(32f * s),
        style = Stroke(width = 29f * s),
    )
    // The triangle points right, and its tip at y 232 sits midway between 173 and 291.
    val play = Path().apply {
        moveTo(219f * s, 173f * s)
        lineTo(312f * s, 232f * s)
        lineTo(219f * s, 291f * s)
        close()
    }
    drawPath(play, Color.White)
    // Round caps lengthen the 126-unit bar by half the stroke width at each end.
    drawLine(
        Color.White,
        start = Offset(193f * s, 401f * s),
        end = Offset(319f * s, 401f * s),
        strokeWidth = 27f * s,
        cap = StrokeCap.Round,
    )
}

/** Full-screen logo and title that swallows every touch so nothing underneath reacts. */
@Composable
fun SplashScreen() = Column(
    Modifier
        .fillMaxSize()
        .background(night)
        .pointerInput(Unit) {
            // This loop only ends when the coroutine is cancelled, which happens once the screen
            // leaves composition.
            awaitPointerEventScope {
                // Consuming each change keeps elements below this screen from reacting to taps or
                // drags.
                while (true) awaitPointerEvent().changes.forEach { it.consume() }
            }
        },
    verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    ControlyLogo(140.dp)
    Text("Controly Remote", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}
