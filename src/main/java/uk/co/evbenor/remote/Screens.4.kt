package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Menu ─────────────────────────────────────────────────────────────────────

@Composable
fun MenuScreen(remote: Remote, go: (Page) -> Unit) {
    // Without a selected device the screen renders nothing, so the refresh effect below never
    // starts.
    val dev = remote.device ?: return
    val sc = remote.shortcuts
    // Refresh whenever the selected device's address changes.
    LaunchedEffect(dev.address) { remote.refresh() }
    Scrolling {
        Key((if (dev.kind == "pc") "💻  " else "📺  ") + dev.name, "Your devices. Now ${dev.name}",
            Modifier.fillMaxWidth(), 48.dp, center = false, size = 17) { go(Page.Devices) }
        // Only the first user flagged current is shown. If none is flagged, no note appears.
        sc.users.firstOrNull { it.current }?.let { Note("Signed in: ${it.icon} ${it.name}") }
        if (sc.locked) Note("Nobody is signed in on the ${thing(remote)}. Choose Users.")
        val tiles = mutableListOf(
            Tile("🏠","Home"){go(Page.Home)},
            Tile("📡","Cast"){go(Page.Cast)},
            Tile("⚙️","Settings"){remote.settings{go(Page.Remote)}},
            Tile("🕹️","Remote"){go(Page.Remote)},
            Tile("⭐","Favourites"){go(Page.Favourites)},
            Tile("🔍","Search"){go(Page.Search)},
            Tile("🎮","Controller"){go(Page.Controller)},
            Tile("🎤","Voice"){go(Page.Voice); remote.talk()},
            Tile("👤","Users"){go(Page.Users)},
            Tile("📱","Devices"){go(Page.Devices)},
            Tile("ℹ️","About"){go(Page.About)},
        )
        // Optional tiles are appended after About, so they appear only when there is something to
        // show and always come last in the grid.
        if (sc.lights.isNotEmpty()) tiles.add(Tile("💡","Lights"){go(Page.Lights)})
        if (sc.sites.isNotEmpty()) tiles.add(Tile("🌐","Websites"){go(Page.Websites)})
        Column { TileGrid(tiles) }
    }
}
