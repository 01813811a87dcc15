package uk.co.evbenor.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.min

// The on-screen controller: every control placed on one picture laid out by
// [Board], scaled to fit the screen.

// Design size of the picture, lying sideways and standing upright.
internal const val SIDEWAYS_TALL = 340f
private const val SIDEWAYS_WIDE = 650f
internal const val UPRIGHT_TALL = 566f
private const val UPRIGHT_WIDE = 360f

private val Edge = Color.White.copy(alpha = 0.18f)

/**
 * The ways held for a thumb at [x], [y] on the direction pad.
 *
 * An axis counts once the thumb is within 67.5 degrees of it (tan 22.5 degrees is about
 * 0.4142), so a thumb near a diagonal holds both of its ways. A deflection inside [middle]
 * of the centre holds nothing at all.
 */
fun padWays(x: Float, y: Float, middle: Float = 0.22f): PadWays {
    // The dead zone: at 0.1, 0.15 the deflection is about 0.18, under 0.22, so nothing is held.
    if (sqrt(x * x + y * y) < middle) return PadWays()

    // At 0.5, -0.5 both up and right hold; at 0.8, -0.2 only right does, since 0.2 is under 0.8
    // times 0.4142.
    return PadWays(
        up = abs(y) > abs(x) * 0.4142f && y < 0,
        down = abs(y) > abs(x) * 0.4142f && y > 0,
        left = abs(x) > abs(y) * 0.4142f && x < 0,
        right = abs(x) > abs(y) * 0.4142f && x > 0,
    )
}

/**
 * The whole pad, scaled to fit the screen: every button, the direction pad, both
 * sticks, back and, when the wiring has one, home.
 */
@Composable
fun PlayPad(wiring: PadWiring, modifier: Modifier = Modifier) {
    // Scale the picture so the whole of it shows, at most 1.4 times its design
    // size, and lay it out at that scale.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val wideScreen = maxWidth > maxHeight
        val designWidth = if (wideScreen) SIDEWAYS_WIDE else UPRIGHT_WIDE
        val designHeight = if (wideScreen) SIDEWAYS_TALL else UPRIGHT_TALL
        // On an 800 by 400 wide screen, 800/650 is about 1.23 and 400/340 about 1.18, so fit is
        // 1.18 and Board gets about 680 by 340 design units.
        val fit = minOf(maxWidth.value / designWidth, maxHeight.value / designHeight, 1.4f)
        val layout = Board(maxWidth.value / fit, maxHeight.value / fit, wideScreen)

        for (spot in PadSpot.entries) {
            // Keying on the spot keeps each control's remembered hold with that control if the set
            // of spots changes.
            key(spot) {
                SpotAt(fit, layout.of(spot)) { width, height ->
                    val round = spot in PadSpot.FACE_TOP..PadSpot.FACE_BOTTOM
                    val shoulder = spot <= PadSpot.R2
                    val shape = when {
                        round -> CircleShape
                        shoulder -> RoundedCornerShape(14.dp)
                        else -> RoundedCornerShape(50)
                    }
                    // A spot with no label of its own takes its letter from the wiring; if that is
                    // empty too, the text stays blank and the spot's own spoken name is used.
                    val glyph = if (spot.label.isEmpty()) wiring.faceLetter(spot) else ""
                    val spoken = if (glyph.isEmpty()) spot.spoken else "Button " + glyph
                    // Remembering the callback per wiring and spot keeps it the same object across
                    // recompositions.
                    PadPress(spoken, width, height, shape, remember(wiring, spot) { { held: Boolean -> wiring.button(spot, held) } }) {
                        if (glyph.isNotEmpty()) {
                            Text(glyph, color = Color.White, fontSize = (24f * fit).sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        } else {
                            val size = if (spot.label.length > 3) 11f else if (shoulder) 18f else 14f
                            Text(spot.label, color = Color.White, fontSize = (size * fit).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                    }
                }
            }
        }

        // The direction pad is one control made of four ways, so it is drawn and
        // read as one rather than as four buttons.
        key("directions") {
            SpotAt(fit, layout.directions) { size, _ -> DirectionPad(size, wiring.direction) }
        }

        // The sticks.
        key("left stick") {
            SpotAt(fit, layout.leftStick) { size, _ -> PadStick("Left stick", size, wiring.leftStick) }
        }
        key("right stick") {
            SpotAt(fit, layout.rightStick) { size, _ -> PadStick("Right stick", size, wiring.rightStick) }
        }

        // Back: a plain tap, drawn as a chevron.
        key("back") {
            SpotAt(fit, layout.back) { diameter, _ ->
                PadTap("Leave the controller", diameter, wiring.back) {
                    Canvas(Modifier.size(diameter * 0.4f)) {
                        drawLines(soft, listOf(Offset(size.width * 0.65f, size.height * 0.15f), Offset(size.width * 0.30f, size.height * 0.50f), Offset(size.width * 0.65f, size.height * 0.85f)))
                    }
                }
            }
        }

        // Home only shows when the wiring gives it something to do.
        wiring.home?.let { closeGame ->
            key("home") {
                SpotAt(fit, layout.home) { diameter, _ ->
                    PadTap("Close the game", diameter, closeGame) {
                        // A house: the roof, then the walls.
                        Canvas(Modifier.size(diameter * 0.5f)) {
                            val w = size.width
                            val h = size.height

                            drawLines(Color.White, listOf(Offset(w * 0.05f, h * 0.5f), Offset(w * 0.5f, h * 0.1f), Offset(w * 0.95f, h * 0.5f)))
                            drawLines(Color.White, listOf(Offset(w * 0.2f, h * 0.5f), Offset(w * 0.2f, h * 0.92f), Offset(w * 0.8f, h * 0.92f), Offset(w * 0.8f, h * 0.5f)))
                        }
                    }
                }
            }
        }
    }
}

/**
 * A spot on the picture, placed and sized at the pad's scale: the spot is kept in
 * the picture's own units, and [scale] turns them into dp.
 */
@Composable
private fun BoxScope.SpotAt(scale: Float, spot: Spot, content: @Composable (Dp, Dp) -> Unit) {
    // Spots are measured from the top-left corner of the picture.
    Box(Modifier.align(Alignment.TopStart).offset(x = (spot.x * scale).dp, y = (spot.y * scale).dp)) {
        content((spot.wide * scale).dp, (spot.tall * scale).dp)
    }
}

/** A line through the given points, in the box being drawn. */
private fun DrawScope.drawLines(
    colour: Color,
    points: List<Offset>,
    closed: Boolean = false,
) {
    val path = Path().apply {
        moveTo(points.first().x, points.first().y)
        for (point in points.drop(1)) lineTo(point.x, point.y)
        if (closed) close()
    }

    drawPath(
        path = path,
        color = colour,
        style = Stroke(width = min(size.width, size.height) * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/**
 * One press: held while it is under the thumb, released when the thumb lifts or
 * the gesture is cancelled.
 */
@Composable
private fun PadPress(
    description: String,
    width: Dp,
    height: Dp,
    shape: Shape,
    onPress: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    val held = remember { mutableStateOf(false) }
    // The pointer block is keyed on Unit and never restarts, so it reads the newest callback
    // through this state rather than the one it first saw.
    val report = rememberUpdatedState(onPress)

    Box(
        modifier = Modifier
            .size(width, height)
            .clip(shape)
            .background(if (held.value) accent else raised)
            .border(1.dp, Edge, shape)
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The press starts even when another handler has already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    held.value = true
                    report.value(true)

                    try {
                        while (true) {
                            // If the tracked finger no longer appears among the changes, the loop
                            // ends and the finally block reports the release, so the button never
                            // stays held.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                change.consume()
                                break
                            }
                        }
                    } finally { held.value = false; report.value(false) }
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** A plain tap, for the few controls that have no hold to report. */
@Composable
private fun PadTap(description: String, diameter: Dp, onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(panel)
            .border(1.dp, Edge, CircleShape)
            .semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Wherever the thumb goes while it is down, as it reads on the control's own
 * patch of screen: the x and y outward from -1 to 1, with 0,0 dead centre.
 * Lifting the thumb is the release every control shares.
 */
private fun Modifier.thumb(moved: (Float, Float) -> Unit, lifted: () -> Unit) = pointerInput(Unit) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        val centre = Offset(size.width / 2f, size.height / 2f)
        // Both axes are divided by half the width, so the reading is only even on a square patch:
        // on a width of 200, a touch at 150, 20 reads 0.5, -0.8.
        val reach = size.width / 2f
        // Where the thumb lands counts too, so a tap presses and then lets go.
        var change: PointerInputChange? = down
        while (true) {
            // A finger that vanishes from the changes counts as lifted, the same as one that rose.
            if (change == null || !change.pressed) {
                change?.consume()
                lifted()
                return@awaitEachGesture
            }
            change.consume()
            moved(((change.position.x - centre.x) / reach).coerceIn(-1f, 1f), ((change.position.y - centre.y) / reach).coerceIn(-1f, 1f))
            change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        }
    }
}

/** Only tell the PC when the ways held actually change. */
private fun updateWays(ways: MutableState<PadWays>, onChange: State<(PadWays) -> Unit>, next: PadWays) {
    // A thumb moving within one sector sends nothing; only a change of ways is reported.
    if (next != ways.value) {
        ways.value = next

        onChange.value(next)
    }
}

@Composable
private fun DirectionPad(diameter: Dp, onChange: (PadWays) -> Unit) {
    val ways = remember { mutableStateOf(PadWays()) }
    val report = rememberUpdatedState(onChange)

    Canvas(
        modifier = Modifier
            .size(diameter)
            .semantics { contentDescription = "Direction pad" }
            .thumb(
                moved = { x, y -> updateWays(ways, report, padWays(x, y)) },
                lifted = { updateWays(ways, report, PadWays()) },
            ),
    ) {
        // The cross is three cells each way; the two bars below fill the middle column and the
        // middle row.
        val cell = size.width / 3f
        val radius = CornerRadius(cell * 0.22f, cell * 0.22f)

        drawRoundRect(raised, Offset(cell, 0f), Size(cell, size.height), cornerRadius = radius)
        drawRoundRect(raised, Offset(0f, cell), Size(size.width, cell), cornerRadius = radius)

        // An arrow on the way for each direction, lit while that way is held.
        fun arrow(centre: Float, lit: Boolean, dx: Int, dy: Int) {
            // Each arrow sits one cell out from the centre along its direction, in the cell lit
            // while it is held.
            val x = centre + dx * cell
            val y = centre + dy * cell

            if (lit) drawRoundRect(accent, Offset(x - cell / 2f, y - cell / 2f), Size(cell, cell), cornerRadius = radius)

            val length = cell * 0.2f
            val forward = dx * length
            val across = dy * length
            // The tip lies along the direction and the two base corners lie to either side of it,
            // so for up the tip is at y minus length and the base at y plus length.
            val head = Path().apply {
                moveTo(x + forward, y + across)
                lineTo(x - forward + across, y - across + forward)
                lineTo(x - forward - across, y - across - forward)
                close()
            }
            drawPath(head, Color.White)
        }
        arrow(size.width / 2f, ways.value.up, 0, -1)
        arrow(size.width / 2f, ways.value.down, 0, 1)
        arrow(size.width / 2f, ways.value.left, -1, 0)
        arrow(size.width / 2f, ways.value.right, 1, 0)
    }
}

@Composable
private fun PadStick(label: String, diameter: Dp, onMove: (Float, Float) -> Unit) {
    val deflection = remember { mutableStateOf(Offset.Zero) }
    val report = rememberUpdatedState(onMove)
    // The knob travels at most 0.28 of the stick's diameter from its centre.
    val radius = rememberUpdatedState(diameter * 0.28f)

    Box(
        modifier = Modifier
            .size(diameter)
            .clip(CircleShape)
            .background(panel)
            .border(1.dp, Edge, CircleShape)
            .semantics { contentDescription = label }
            .thumb(
                moved = { x, y ->
                    val length = sqrt(x * x + y * y)
                    val bounded = if (length > 1f) Offset(x / length, y / length) else Offset(x, y)
                    deflection.value = bounded
                    report.value(bounded.x, bounded.y)
                },
                lifted = { deflection.value = Offset.Zero; report.value(0f, 0f) },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .offset { IntOffset((deflection.value.x * radius.value.toPx()).roundToInt(), (deflection.value.y * radius.value.toPx()).roundToInt()) }
                .size(diameter * 0.46f)
                .clip(CircleShape)
                .background(raised)
                .border(1.dp, Edge, CircleShape),
        )
    }
}
