package uk.co.evbenor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays the tiles out in rows of `wide` square, clickable cells showing an icon and a name.
@Composable private fun TileGrid(tiles: List<Tile>, wide: Int = 3) {
    // wide must be positive, or chunked throws. With 7 tiles and wide 3 the rows hold 3, 3 and 1
    // tiles, and the last row gets 2 spacers. An empty list draws no rows.
    tiles.chunked(wide).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Equal weight gives every cell the same width, and aspectRatio(1f) then sets its
            // height to match. Clip comes before background and clickable so the fill and ripple
            // stay inside the rounded corners. Padding comes last so it still counts as part of
            // the click area.
            row.forEach { t ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(raised)
                        .border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(20.dp))
                        .clickable(onClick = t.onClick)
                        .semantics { contentDescription = t.name }
                        .padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(t.icon, fontSize = 34.sp)
                    // The cell height is fixed by its width, so long names stop at two lines with
                    // an ellipsis.
                    Text(
                        t.name,
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // keep cells square on a partial final row
            repeat(wide - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

// A full-size column that scrolls vertically.
@Composable fun Scrolling(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so the margins scroll along with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = content)
}

/**
 * Keys are matched case-sensitively, and get returns null for a name not listed.
 */
private val tabIcons = mapOf(
    "Home" to "🏠", "Apps" to "🧩", "LiveTv" to "📺", "Cameras" to "📷",
    "Radio" to "📻", "Web" to "🌐", "Ask" to "💬", "Learn" to "🎓",
    "Stories" to "📖", "Games" to "🎮", "Inputs" to "🔌", "Files" to "🗂️",
)
