/*
 * Shows the in-app about screen, whose whole state is one nullable AboutPart. Null shows the main
 * menu, and choosing a menu button swaps the screen for a scrolling text page for that part. Each
 * text page's back button and OnBack reset the state to null, while the menu's own back leads to
 * close. The text comes from LegalText or platform.licences(), and platform also supplies the
 * version, the iphone flag and openWeb.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The information pages presented inside the application itself. */
@Composable
fun AboutScreen(platform: Platform, close: () -> Unit) {
    // remember keeps the choice across recompositions but not after the screen leaves composition,
    // so it reopens on the menu.
    var part by remember { mutableStateOf<AboutPart?>(null) }

    // A delegated var cannot be smart-cast, so it is copied into current to give each branch a
    // fixed value for current.title.
    when (val current = part) {
        null -> {
            OnBack(close)
            Column(
                Modifier.fillMaxSize().padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                TextButton(onClick = close, content = AboutLabels.backLabel)
                Text("About", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("Controly Remote", color = Color.White, fontSize = 19.sp)
                Note("Version ${platform.version}")
                // The iphone flag only changes the device wording; true gives "TV or PC".
                Note(
                    "A remote for Controly TV on your " +
                        (if (platform.iphone) "TV or PC" else "Android TV or Windows PC") +
                        ", over your home network."
                )
                // This adds one button per AboutPart entry, in declaration order. A new entry also
                // needs its own branch in the when above.
                AboutPart.entries.forEach { item ->
                    Button(
                        onClick = { part = item },
                        modifier = Modifier.fillMaxWidth().height(52.dp)
                    ) {
                        Text(item.title, fontSize = 17.sp)
                    }
                }
                Note("Help and questions: support@remote.example")

            }
        }
        AboutPart.Privacy -> {
            // A keyless remember builds the lines once per visit to this page, so a later change
            // to platform.iphone is not picked up while it stays open.
            val lines = remember { LegalText.privacy(platform.iphone) }
            TextPage(
                current.title,
                lines,
                close = { part = null },
                external = "Read the full privacy page" to {
                    platform.openWeb("https://remote.example/privacy")
                }
            )
        }
        AboutPart.Terms -> {
            val lines = remember { LegalText.terms(platform.iphone) }
            TextPage(
                current.title,
                lines,
                close = { part = null },
                external = "Read the latest terms online" to {
                    platform.openWeb("https://remote.example/terms")
                }
            )
        }
        AboutPart.Licences -> {
            // Splitting on blank lines turns each licence paragraph into its own Note; text with
            // no blank line gives a single item.
            val lines = remember { platform.licences().split("\n\n") }
            TextPage(current.title, lines, close = { part = null })
        }
    }
}

@Composable
private fun TextPage(
    title: String,
    lines: List<String>,
    close: () -> Unit,
    external: Pair<String, () -> Unit>? = null
) {
    OnBack(close)
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        TextButton(onClick = close, content = AboutLabels.pageBackLabel)
        Text(
            title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // weight(1f) gives the list the height left after the back button and title, so only the
        // list scrolls.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(lines.size) { Note(lines[it]) }
            // With no external pair no link is added; otherwise the link comes after the last text
            // line.
            external?.let { link ->
                item {
                    TextButton(onClick = link.second) {
                        Text(link.first, fontSize = 16.sp)
                    }
                }

            }
        }
    }
}
