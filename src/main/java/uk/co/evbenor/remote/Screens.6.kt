package uk.co.evbenor.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Favourites of the chosen kind, under a row of keys that choose the kind. */
@Composable
private fun ColumnScope.favouritesContent(
    remote: Remote,
    onGoRemote: (Page) -> Unit,
    shortcuts: Shortcuts,
    state: MutableState<Filter>,
) {
    // The filter lives in the caller's state, so the chosen kind outlasts this composable leaving
    // the screen.
    var filter by state
    if (waitingForSomeone(remote, onGoRemote)) return

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The chosen kind shows only through selectedColour; selected stays false for every key.
        Filter.entries.forEach { kind ->
            Key(
                label = kind.title,
                contentDescription = "Show ${kind.title}",
                modifier = Modifier.weight(1f),
                height = 44.dp,
                selected = false,
                selectedColour = if (kind == filter) accent else raised,
                unselectedHeight = 15,
            ) { filter = kind }
        }
    }

    // Below level 2 every channel becomes a Favourite of kind "channel", so the Movies and Series
    // filters always find nothing there.
    val things = if (shortcuts.level >= 2) shortcuts.favourites
        else shortcuts.channels.map { Favourite(it.id, it.name, "channel") }
    // Matches on the kind string, so each Filter's kind must equal the strings Favourite carries,
    // such as "channel".
    val list = things.filter { it.kind == filter.kind }

    // Below level 2, Controly TV only shares its channels.
    if (shortcuts.level in 0..1 && filter != Filter.Channels) {
        Note("Update Controly TV on that ${thing(remote)} to see favourite films and series.")
    } else if (list.isEmpty()) {
        Note("No favourite ${filter.title.lowercase()} yet. " +
            "On the ${thing(remote)}, hold OK on one to add it.")
    }
    // This when is exhaustive over Filter, so a new entry will not compile until it has an emoji
    // here.
    val emoji = when (filter) {
        Filter.Channels -> "📺"; Filter.Movies -> "🎬"; Filter.Series -> "🍿"
    }
    Column {
        TileGrid(list.map { favourite ->
            Tile(emoji, favourite.name) {
                remote.open(favourite.kind, Item(favourite.id, favourite.name)) { onGoRemote(Page.Remote) }
            }
        })
    }
}

/** Searches on the remote's device by text, optionally narrowed to one kind. */
@Composable
fun SearchPage(remote: Remote, go: (Page) -> Unit) {
    var text by remember { mutableStateOf("") }
    // An empty kind means Everything, which is also the starting choice.
    var kind by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    // Runs again whenever the device address changes, including to or from null.
    LaunchedEffect(remote.device?.address) { remote.refresh() }

    fun search() {
        // Length counts after trimming, so " a " is refused.
        if (text.trim().length < 2) {
            remote.setMessage("Type at least two letters.")
            return
        }
        keyboard?.hide()
        remote.search(text.trim(), kind) { go(Page.Remote) }
    }

    Scrolling {
        // Returns from this lambda only, so nothing below is drawn while waiting.
        if (waitingForSomeone(remote, go)) return@Scrolling

        Heading("Search")
        KeyWithIcon(
            icon = Icons.Rounded.Search,
            description = "Search",
            modifier = Modifier.fillMaxWidth(),
            height = 58.dp,
            selected = true,
            selectedColour = accent,
        ) { search() }
        // Typing a trailing space searches at once; search() trims the text, so the space is never
        // sent, and a single letter plus a space only shows the message.
        BasicTextField(
            value = text,
            onValueChange = {
                text = it
                if (it.endsWith(" ")) search()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp)
                .background(raised)
                .border(2.dp, accent)
                .padding(horizontal = 12.dp, vertical = 16.dp),
            textStyle = androidx.compose.ui.text.TextStyle(
                color = Color.White,
                fontSize = 16.sp,
            ),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            singleLine = true,
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    Text("Press the microphone key on the remote to say what you want.",
                        color = muted, fontSize = 16.sp)
                }
                inner()
            },
        )

        Heading("What to search")
        RawRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "" to "Everything",
                "movie" to "Movies",
                "series" to "Series",
                "channel" to "Channels",
            ).forEach { (id, label) ->
                KeyWithLabel(
                    label = label,
                    modifier = Modifier.weight(1f),
                    selected = kind == id,
                    selectedColour = accent,
                ) { kind = id }
            }
        }
        Note("Films and series come from your Jellyfin, Emby or Plex server. The looks depend on " +
            "where they come from; only the newer apps give you a big picture, and for the rest " +
            "Play Now lines up the adverts.")
    }
}
