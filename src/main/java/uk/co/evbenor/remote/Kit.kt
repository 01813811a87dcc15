package uk.co.evbenor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's palette, darkest first.
val night = Color(0xFF0D0F1A)
val dark = Color(0xFF151827)
val panel = Color(0xFF1D2133)
val raised = Color(0xFF2A2F48)
val accent = Color(0xFF6A4DF0)
val muted = Color(0xFF8D93AD)
val soft = Color(0xFFC4C8DA)

// A paragraph of help in the soft colour; **words** between double stars are bold.
@Composable
fun Note(text: String) {
    val shown = buildAnnotatedString {
        text.split("**").forEachIndexed { i, part ->
            if (i % 2 == 1) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            append(part)
            if (i % 2 == 1) pop()
        }
    }
    Text(shown, color = soft, fontSize = 15.sp)
}

@Composable
fun Heading(text: String) =
    Text(text, color = muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)

/**
 * A rounded key: [color] fills it and [selected] rings it in white. The text is read out as
 * [description].
 */
@Composable
fun Key(
    text: String,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    selected: Boolean = false,
    color: Color = raised,
    fontSize: Int = 15,
    center: Boolean = true,
    onClick: () -> Unit,
) = KeyFace(description, modifier, height, selected, color, center, onClick) {
    Text(
        text,
        color = Color.White,
        fontSize = fontSize.sp,
        maxLines = 2,
        textAlign = if (center) TextAlign.Center else TextAlign.Start,
    )
}

@Composable
private fun KeyFace(
    description: String,
    modifier: Modifier,
    height: Dp,
    selected: Boolean,
    color: Color,
    center: Boolean,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .height(height)
            .clip(shape)
            .background(color)
            .border(if (selected) 2.dp else 1.dp, Color.White.copy(if (selected) 0.9f else 0.12f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .padding(horizontal = 12.dp),
        contentAlignment = if (center) Alignment.Center else Alignment.CenterStart,
    ) { content() }
}

// A key that shows [selectedColour] while selected.
@Composable
fun KeyWithLabel(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean,
    selectedColour: Color,
    onClick: () -> Unit,
) = Key(label, label, modifier, 44.dp, selected, if (selected) selectedColour else raised, 14, onClick = onClick)

@Composable
fun KeyWithIcon(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    selected: Boolean,
    selectedColour: Color,
    onClick: () -> Unit,
) = KeyFace(description, modifier, height, selected, if (selected) selectedColour else raised, true, onClick) {
    Icon(icon, null, tint = Color.White, modifier = Modifier.size(28.dp))
}

@Composable
fun RawRow(
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: @Composable RowScope.() -> Unit,
) = Row(Modifier.fillMaxWidth(), horizontalArrangement, Alignment.CenterVertically, content)

// A full-width key in the given colour.
@Composable
fun FuncButton(text: String, colour: Color, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) =
    Key(text, text, modifier, 48.dp, color = colour, onClick = onClick)

// The colour of a choice: the accent when it is the one chosen.
fun style(chosen: Boolean): Color = if (chosen) accent else panel

@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Heading(title)
        content()
    }
}

/**
 * A key for each item, as [label] makes it; [favIdx] and [recentIdx] number the rows with the
 * favourite or recent mark.
 */
@Composable
fun <T> ForEach(
    items: List<T>,
    label: (T) -> Item,
    favIdx: Boolean = false,
    recentIdx: Boolean = false,
    onClick: (Item) -> Unit,
) {
    val mark = if (favIdx) "♥ " else if (recentIdx) "⟲ " else ""
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEachIndexed { i, it ->
            val item = label(it)
            val number = if (favIdx || recentIdx) "${i + 1}. " else ""
            Key("$mark$number${item.name}", "Watch ${item.name}", Modifier.fillMaxWidth(), center = false) {
                onClick(item)
            }
        }
    }
}

// A channel, as a list of channels shows and opens it.
fun channelLabel(favourite: Favourite): Item = Item(favourite.id, favourite.name)

fun channelLabel(channel: Item): Item = channel

@Composable
fun icon(id: Int): Painter = painterResource(id)
