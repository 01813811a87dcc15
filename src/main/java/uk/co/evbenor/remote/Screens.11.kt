package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun LightsScreen(remote: Remote) {
    Scrolling {
        if (remote.shortcuts.lights.isEmpty()) {
            Note("No lights to show.")
        } else {
            // An extra "all" row heads the list, added only when some light exists.
            LightRow(remote, Item("all", "All the lights"))
            remote.shortcuts.lights.forEach { LightRow(remote, it) }
        }
    }
}

@Composable
fun WebsitesScreen(remote: Remote, go: (Page) -> Unit) {
    Scrolling {
        if (remote.shortcuts.sites.isEmpty()) {
            Note("No saved websites to show.")
        }
        Column {
            // Click handlers are remembered per remote, site and go, and rebuilt only when one of
            // these changes.
            TileGrid(remote.shortcuts.sites.map { site ->
                Tile("🌐", site.name, remember(remote, site, go) {
                    { remote.open("site", site) { go(Page.Remote) } }
                })
            })
        }
    }
}
