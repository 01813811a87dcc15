package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TitleBar(title: String, back: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = back) {
            Icon(
                painter = icon(R.drawable.lucide_chevron_left),
                contentDescription = "Back",
                tint = Color.White,
                modifier = Modifier.size(28.dp),
            )
        }
        Text(
            title,
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(end = 76.dp),
        )
    }
}

// "PC" for a pc device, "TV" for anything else (or no device)
private fun thing(remote: Remote): String = if (remote.device?.kind == "pc") "PC" else "TV"

/**
 * The note shown while the shortcuts are locked because nobody is signed in.
 *
 * Returns true if it was shown.
 */
@Composable
private fun waitingForSomeone(remote: Remote, open: (Page) -> Unit): Boolean {
    // When unlocked, nothing is drawn and false is returned.
    if (!remote.shortcuts.locked) return false
    Note("Nobody is signed in on the ${thing(remote)} yet.")
    // remember(open) keeps one onClick lambda while open stays the same, so recomposition does not
    // hand Button a new lambda each time.
    Button(onClick = remember(open) { { open(Page.Users) } }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text("Choose who's watching")
    }
    return true
}
