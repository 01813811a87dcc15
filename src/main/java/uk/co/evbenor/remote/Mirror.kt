/*
 * Shows the page for mirroring the phone's screen on the paired TV or PC, with a helper that
 * reduces an address to its host. MirrorPage asks remote to refresh once on entry, then shows
 * exactly one state, chosen from the device, demo mode and the loaded shortcuts. Only when
 * everything is in place does it show the start button, with platform text on how to start and
 * stop.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val backText: @Composable RowScope.() -> Unit = { Text("\u2039 Back") }

private val tryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }

// Strips the https:// prefix and the trailing port from an address
fun hostOf(address: String): String {
    val bare = address.removePrefix("https://")
    return bare.substringBeforeLast(':')
}

@Composable
fun MirrorPage(remote: Remote, close: () -> Unit) {
    OnBack(close)
    // Keyed on Unit so the refresh runs once per entry, not on each recomposition; Try again below
    // calls it again by hand.
    LaunchedEffect(Unit) { remote.refresh() }
    val device = remote.device
    val shortcuts = remote.shortcuts
    // Used only in the warning text; any kind other than pc reads as TV.
    val screen = if (device?.kind == "pc") "PC" else "TV"
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TextButton(onClick = close) { Text("Back") }
        Text("Mirror this phone", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        // Checked in order: no device, then demo mode, then shortcuts not loaded yet, then a
        // device whose shortcuts report no mirroring.
        when {
            device == null -> Note("Pair a TV or PC first.")
            remote.demo -> Note("With a paired TV or PC, this screen has the button that shows your phone's screen on it, over your home network. The demo has no TV to send to.")
            // No buttons yet is treated as not reached; the remote's message is shown when it has
            // one.
            shortcuts.buttons.isEmpty() -> {
                Note(remote.message.ifEmpty { "Finding ${device.name}..." })
                TextButton(onClick = { remote.refresh() }) { Text("Try again") }
            }
            shortcuts.mirror == 0 -> Note("Update Controly TV on ${device.name} first. This version can't take screen mirroring yet.")
            else -> {
                // A non-empty result is shown instead of the start button
                val legacy = remember(device, shortcuts.mirror) { remote.platform.readyMirror(device, shortcuts.mirror) }
                if (legacy.isNotEmpty()) {
                    Text(legacy, color = Color.White, fontSize = 16.sp)
                } else {
                    Note("Everything on this phone's screen will show on ${device.name}: messages, notifications and anything you type. Switch on Do Not Disturb first if you don't want notifications seen. It goes straight to the $screen over your home network, encrypted. Sound from most apps goes too. Apps that protect their video, such as some film services, may show a black picture.")
                    Text(remote.platform.mirrorStart, color = Color.White, fontSize = 17.sp)
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        MirrorStartButton()
                    }
                    // The stop hint matches the device kind, in the same way as the screen word
                    // above.
                    val back = if (device.kind == "pc") "press Esc on the PC" else "press Back on the TV remote"
                    Note("To stop: ${remote.platform.mirrorStop}, or $back.")
                }
            }
        }
    }
}
