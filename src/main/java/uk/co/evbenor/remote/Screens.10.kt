package uk.co.evbenor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// The swipe-to-delete row: a device card that slides right to reveal a delete
// button, toggles its open state on drag or long press, and optionally offers
// a rename action.
@Composable
private fun SwipeToDelete(
    device: Device,
    selected: Boolean,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onRename: (() -> Unit)?
) {
    val density = LocalDensity.current
    val revealPx = with(density) { 104.dp.toPx() }
    // Keyed on the address so a recycled row for another device starts undragged.
    var dragOffset by remember(device.address) { mutableStateOf(0f) }
    var isDragging by remember(device.address) { mutableStateOf(false) }
    // While dragging, the card follows the finger. Otherwise it snaps to revealPx when open or 0
    // when closed. At density 2.0, revealPx is 208 px.
    val baseOffset = if (isDragging) dragOffset else if (open) revealPx else 0f

    Box(modifier = Modifier.fillMaxWidth().height(68.dp)) {
        // The delete button only exists while the card is shifted, so a closed card has nothing
        // behind it to press.
        if (baseOffset > 0f) {
            Button(
                onClick = onDelete,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC0392B)),
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier.width(98.dp).fillMaxHeight()
            ) { Text("Delete", fontWeight = FontWeight.Bold) }
        }
        // The Row is drawn after the delete button and covers it. Only the right-shifted part
        // uncovers the button, which is 98 dp wide against a 104 dp reveal.
        Row(
            modifier = Modifier
                .offset { IntOffset(baseOffset.roundToInt(), 0) }
                .fillMaxSize()
                .clip(RoundedCornerShape(18.dp))
                .background(if (selected) accent else raised)
                .pointerInput(device.address, open) {
                    // Keyed on open so the drag callbacks restart with the current value;
                    // otherwise onDragStart would start from a stale open or closed position.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            dragOffset = if (open) revealPx else 0f
                            isDragging = true
                        },
                        onDragEnd = {
                            isDragging = false
                            onOpenChange(dragOffset > revealPx / 2)
                        },
                        onDragCancel = { isDragging = false },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            dragOffset = (dragOffset + amount).coerceIn(0f, revealPx)
                        }
                    )
                }
                .combinedClickable(
                    onClick = { if (open) onOpenChange(false) else onClick() },
                    onLongClick = { onOpenChange(true) },
                    onLongClickLabel = "Show Delete"
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (device.kind == "pc") "💻" else "📺", fontSize = 24.sp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(device.name, color = Color.White, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(hostOf(device.address), color = soft, fontSize = 13.sp)
            }
            if (selected) Text("✓", color = Color.White, fontSize = 20.sp)
            // A null onRename hides the rename target. Its 48 dp box keeps a full-size touch area
            // around the small icon.
            if (onRename != null) {
                Box(
                    modifier = Modifier.padding(start = 8.dp).size(48.dp).clip(RoundedCornerShape(14.dp))
                        .clickable(onClick = onRename).semantics { contentDescription = "Rename ${device.name}" },
                    contentAlignment = Alignment.Center
                ) { Text("✏️", fontSize = 18.sp) }
            }
        }
    }
}
