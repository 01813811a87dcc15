package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeTabs(remote: Remote, go: (Page) -> Unit) {
    // Refresh whenever the connected device changes.
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    // Read once per composition so every branch below sees the same snapshot.
    val shortcuts = remote.shortcuts
    Scrolling {
        // When waitingForSomeone returns true, nothing else in this column is drawn;
        // return@Scrolling leaves only the Scrolling lambda, not HomeTabs.
        if (waitingForSomeone(remote, go)) return@Scrolling
        // An empty tab list is treated as still loading, and the button lets the user run refresh
        // again.
        if (shortcuts.screens.isEmpty()) {
            Note("Finding the tabs...")
            TextButton({ remote.refresh() }) {}
        } else {
            // Below level 2 the note is only a hint; the tabs are still listed.
            if (shortcuts.level < 2) Note("Update Controly TV on that ${thing(remote)} to show only the signed-in person's tabs.")
            Column(verticalArrangement = Arrangement.Top) {
                TileGrid(shortcuts.screens.map { item ->
                    Tile(
                        tabIcons[item.id] ?: "▣", item.name
                    ) { remote.open("screen", item) { go(Page.Remote) } }
                })
            }
        }
    }
}

@Composable
fun FavouritesScreen(remote: Remote, go: (Page) -> Unit) {
    // Refresh whenever the connected device changes.
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    val shortcuts = remote.shortcuts
    // Survives recomposition only; it starts again at Channels each time this screen enters
    // composition.
    var filter by remember { mutableStateOf(Filter.Channels) }
    Scrolling {
        // Shown only when both lists are empty; the level decides whether an old TV app or simply
        // no saved data is the likely cause.
        if (shortcuts.favourites.isEmpty() && shortcuts.recent.isEmpty()) {
            // Saving favourites and tracking recents need newer version of TV app.
            if (shortcuts.level < 2) {
                Note("Update Controly TV on that ${thing(remote)} to browse favourites, and save new ones from live TV.")
            } else {
                Note("Nothing saved yet. Use **Save to favourites** during a programme to add a channel here. Recently watched channels appear here too.")
            }
        }
        // Tabs are listed whatever the state of favourites and recents.
        if (shortcuts.screens.isNotEmpty()) {
            // App tabs need newer version of TV app.

            if (shortcuts.level < 2) Note("Update Controly TV on that ${thing(remote)} to show only the signed-in person's tabs.")
            Text("TABS", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            TileGrid(shortcuts.screens.map { item ->
                Tile(
                    tabIcons[item.id] ?: "▣", item.name
                ) { remote.open("screen", item) { go(Page.Remote) } }
            })
            Spacer(Modifier.height(12.dp))
        }

        // The filter row and all three lists are hidden when both favourites and recent are empty,
        // so "About to Start" and "Browse Channels" are unreachable then, even though they don't
        // use either list.
        if (shortcuts.favourites.isNotEmpty() || shortcuts.recent.isNotEmpty()) {
            // Switch between the channel lists.
            Row {
                FuncButton(
                    "Channels",
                    style(filter == Filter.Channels),
                    Modifier.weight(1f)
                ) { filter = Filter.Channels }
                FuncButton(
                    "♥ Favourites",
                    style(filter == Filter.Favourites),
                    Modifier.weight(1f)
                ) { filter = Filter.Favourites }
                FuncButton("⟲ Recent", style(filter == Filter.Recent), Modifier.weight(1f)) {
                    filter = Filter.Recent
                }
            }

            when (filter) {
                Filter.Channels -> {
                    Section("CHOOSE USING TV GUIDE") {
                        FuncButton(
                            "▣ About to Start",
                            Soft,
                        ) {
                            remote.open("upcoming") { go(Page.Remote) }
                        }
                        Spacer(Modifier.height(8.dp))
                        FuncButton(
                            "📺 Browse Channels",
                            Dark
                        ) { remote.open("channels") { go(Page.Remote) } }
                    }
                }

                Filter.Favourites -> {

                    if (shortcuts.favourites.isNotEmpty()) ForEach(
                        shortcuts.favourites,
                        ::channelLabel,
                        favIdx = true
                    ) {
                        remote.open("channel", it)
                        { go(Page.Remote) }
                    }
                    else Note("No favourites saved yet. During live TV use **Save to favourites** to add the current channel.")
                }

                Filter.Recent -> {
                    // Recently watched channels

                    if (shortcuts.recent.isNotEmpty()) ForEach(
                        shortcuts.recent,
                        ::channelLabel,
                        recentIdx = true
                    ) {
                        remote.open("channel", it)
                        { go(Page.Remote) }
                    }
                    else Note("No channels watched recently. Start watching live TV and your history will appear here.")
                }
            }
        }
    }
}
