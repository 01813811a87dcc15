/*
 * Builds the phone's Compose screens for driving a TV or PC through a shared Remote: the tile
 * menu, tabs, favourites, search, user sign-in, device list, lights, websites and the key pad.
 * Each screen reads remote.shortcuts and remote.device while composing. Most screens restart a
 * LaunchedEffect keyed on the device address, so remote.refresh() runs again when another device
 * is chosen. Navigation leaves through the go, done or chosen callbacks, often passed as the
 * completion lambda of a remote call such as open, search or signIn. TileGrid and Scrolling are
 * the shared layouts. waitingForSomeone stops a screen early while shortcuts.locked is set.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.Image
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.delay
import java.util.Base64
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * These are reusable slot contents. The RowScope receiver lets them be passed straight as the
 * content of a Button or TextButton, as HomeTabs does with tryAgainButtonText.
 */
val backButtonText: @Composable RowScope.() -> Unit = { Text("‹ Back", fontSize = 17.sp) }
val chooseWatcherText: @Composable RowScope.() -> Unit = { Text("Choose who's watching", fontSize = 17.sp) }
val tryAgainButtonText: @Composable RowScope.() -> Unit = { Text("Try again") }
/**
 * This is typed as a plain composable lambda rather than a RowScope one, so it fits a text field's
 * label slot; searchFieldLabel calls it.
 */
val filmNameHint = @Composable { Text("Name of a film or series") }
val searchButtonText: @Composable RowScope.() -> Unit = { Text("Search", fontSize = 17.sp) }
val tryAgainDialogText: @Composable RowScope.() -> Unit = { Text("Try again") }
val signOutButtonText: @Composable RowScope.() -> Unit = { Text("Sign out") }
val signInButtonText: @Composable RowScope.() -> Unit = { Text("Sign in") }
val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }
val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
val nameDeviceHint = @Composable { Text("Name this device") }
val nameFieldLabel = @Composable { Text("Name") }
val addDeviceButtonText: @Composable RowScope.() -> Unit = { Text("＋ Add a device", fontSize = 17.sp) }
val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }

// Lays the tiles out in rows of `wide` square, clickable cells showing an icon and a name.
@Composable private fun TileGrid(tiles: List<Tile>, wide: Int = 3) {
    // chunked splits the tiles into rows of at most `wide`. For example, 11 tiles with wide 3 give
    // rows of 3, 3, 3 and 2, and an empty list draws no rows at all.
    tiles.chunked(wide).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { tile ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(raised)
                        .border(1.dp, Color.White.copy(0.12f), RoundedCornerShape(20.dp))
                        .clickable(onClick = tile.onClick)
                        .semantics { contentDescription = tile.name }
                        .padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is drawn as text at 34sp, so any emoji string serves as the
                    // picture.
                    Text(tile.icon, fontSize = 34.sp)
                    // A name longer than two lines is cut with an ellipsis. The full name still
                    // reaches accessibility through the contentDescription set on the cell.
                    Text(
                        tile.name,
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
    // The content lambda runs in ColumnScope, so callers can use weight and can leave early with
    // return@Scrolling while keeping what they have already drawn.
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
 * Maps a screen item's id to an emoji. HomeTabs and FavouritesScreen fall back to a plain square
 * for ids not in the map.
 */
private val tabIcons = mapOf(
    "Home" to "🏠", "Apps" to "🧩", "LiveTv" to "📺", "Cameras" to "📷",
    "Radio" to "📻", "Web" to "🌐", "Ask" to "💬", "Learn" to "🎓",
    "Stories" to "📖", "Games" to "🎮", "Inputs" to "🔌", "Files" to "🗂️",
)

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
            Text("Back", color = Color.White)
        }
        // The title takes whatever width the back button leaves, via weight(1f), and is cut to one
        // line. The fixed 76dp end padding narrows that space on the right, which shifts the
        // centred text.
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
private fun tvOrPc(remote: Remote): String = if (remote.device?.kind == "pc") "PC" else "TV"

/**
 * The note shown while the shortcuts are locked because nobody is signed in.
 *
 * Returns true if it was shown.
 */
@Composable
private fun waitingForSomeone(remote: Remote, open: (Page) -> Unit): Boolean {
    // When nothing is locked, nothing is emitted here, and the caller goes on to draw its own
    // content.
    if (!remote.shortcuts.locked) return false
    Note("Nobody is signed in on the ${tvOrPc(remote)} yet.")
    // remember(open) keeps one click lambda per open callback, so the Button gets the same lambda
    // on each recomposition.
    Button(onClick = remember(open) { { open(Page.Users) } }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text("Choose who's watching")
    }
    return true
}

// ── Menu ─────────────────────────────────────────────────────────────────────

@Composable
fun MenuScreen(remote: Remote, go: (Page) -> Unit) {
    // Without a chosen device the menu draws nothing. The return happens before the effect and the
    // Scrolling column are composed.
    val device = remote.device ?: return
    val shortcuts = remote.shortcuts
    // Refresh whenever the selected device's address changes.
    LaunchedEffect(device.address) { remote.refresh() }
    Scrolling {
        // The device key leads to the device list. Its face carries a laptop or TV emoji chosen by
        // kind, and its spoken description names the current device.
        Key((if (device.kind == "pc") "💻  " else "📺  ") + device.name, "Your devices. Now ${device.name}",
            Modifier.fillMaxWidth(), 48.dp, center = false, fontSize = 17) { go(Page.Devices) }
        // Only the first user flagged current is named. If no user is flagged, no note appears.
        shortcuts.users.firstOrNull { it.current }?.let { Note("Signed in: ${it.icon} ${it.name}") }
        if (shortcuts.locked) Note("Nobody is signed in on the ${tvOrPc(remote)}. Choose Users.")
        // The list is mutable so that the optional Lights and Websites tiles can be appended after
        // the fixed eleven, which keeps them at the end of the grid. Settings navigates only from
        // the completion of remote.settings. Voice navigates first and then calls talk.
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
        // With both optional tiles present there are 13 tiles, which lay out as four full rows and
        // a last row holding one tile beside two spacers.
        if (shortcuts.lights.isNotEmpty()) tiles.add(Tile("💡","Lights"){go(Page.Lights)})
        if (shortcuts.sites.isNotEmpty()) tiles.add(Tile("🌐","Websites"){go(Page.Websites)})
        Column { TileGrid(tiles) }
    }
}

@Composable
fun HomeTabs(remote: Remote, go: (Page) -> Unit) {
    // Refresh whenever the connected device changes.
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    val shortcuts = remote.shortcuts
    Scrolling {
        // return@Scrolling leaves only the column's lambda, so the locked note and its button
        // become the whole page.
        if (waitingForSomeone(remote, go)) return@Scrolling
        // An empty screens list is treated as not yet loaded. The page shows a finding note and a
        // button that calls refresh again.
        if (shortcuts.screens.isEmpty()) {
            Note("Finding the tabs...")
            TextButton({ remote.refresh() }, content = tryAgainButtonText)
        } else {
            // Below level 2 the tabs are still listed; a note asking for an update is added above
            // them.
            if (shortcuts.level < 2) Note("Update Controly TV on that ${tvOrPc(remote)} to show only the signed-in person's tabs.")
            Column(verticalArrangement = Arrangement.Top) {
                // Each tab is opened as a "screen" item on the device. The page moves to the
                // remote only when open's completion runs.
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
    // The chosen list is remembered, not saved, so it starts on Channels again each time the
    // screen enters composition.
    var filter by remember { mutableStateOf(Filter.Channels) }
    Scrolling {
        if (shortcuts.favourites.isEmpty() && shortcuts.recent.isEmpty()) {
            // Saving favourites and tracking recents need newer version of TV app.
            if (shortcuts.level < 2) {
                Note("Update Controly TV on that ${tvOrPc(remote)} to browse favourites, and save new ones from live TV.")
            } else {
                Note("Nothing saved yet. Use **Save to favourites** during a programme to add a channel here. Recently watched channels appear here too.")
            }
        }
        if (shortcuts.screens.isNotEmpty()) {
            // App tabs need newer version of TV app.

            if (shortcuts.level < 2) Note("Update Controly TV on that ${tvOrPc(remote)} to show only the signed-in person's tabs.")
            Text("TABS", color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            TileGrid(shortcuts.screens.map { item ->
                Tile(
                    tabIcons[item.id] ?: "▣", item.name
                ) { remote.open("screen", item) { go(Page.Remote) } }
            })
            Spacer(Modifier.height(12.dp))
        }

        // The three-way switch appears only when favourites or recent hold something. In that case
        // Channels offers guide shortcuts rather than a list.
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
                            soft,
                        ) {
                            // Opens the "upcoming" view without an item, then goes to the remote
                            // page from the completion.
                            remote.open("upcoming") { go(Page.Remote) }
                        }
                        Spacer(Modifier.height(8.dp))
                        FuncButton(
                            "📺 Browse Channels",
                            dark
                        ) { remote.open("channels") { go(Page.Remote) } }
                    }
                }

                // Movies and Series share this branch with Favourites, so all three show the whole
                // shortcuts.favourites list, not filtered by kind.
                Filter.Favourites, Filter.Movies, Filter.Series -> {

                    // Each entry is labelled by channelLabel and opened as a "channel" item. This
                    // branch passes favIdx; the recent branch passes recentIdx instead.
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

/** Favourites of the chosen kind, under a row of keys that choose the kind. */
@Composable
private fun ColumnScope.favouritesContent(
    remote: Remote,
    onGoRemote: (Page) -> Unit,
    shortcuts: Shortcuts,
    state: MutableState<Filter>,
) {
    // The `by state` delegate binds to the caller's MutableState, so the chosen kind lives with,
    // and is shared by, whoever owns that state.
    var filter by state
    if (waitingForSomeone(remote, onGoRemote)) return

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // There is one key per Filter entry, in declaration order. selected stays false, so only
        // the accent-versus-raised colour marks the chosen kind.
        Filter.entries.forEach { kind ->
            Key(
                text = kind.title,
                description = "Show ${kind.title}",
                modifier = Modifier.weight(1f),
                height = 44.dp,
                selected = false,
                color = if (kind == filter) accent else raised,
                fontSize = 15,
            ) { filter = kind }
        }
    }

    // From level 2 the device's own favourites are used. Below that, every channel is wrapped as a
    // Favourite of kind "channel", so the list holds only channel entries.
    val things = if (shortcuts.level >= 2) shortcuts.favourites
        else shortcuts.channels.map { Favourite(it.id, it.name, "channel") }
    // Each entry's kind string is compared with filter.kind, and entries of any other kind are
    // dropped.
    val list = things.filter { it.kind == filter.kind }

    // Below level 2, Controly TV only shares its channels.
    if (shortcuts.level in 0..1 && filter != Filter.Channels) {
        // Levels 0 and 1 on a kind other than Channels get the update note instead of the empty
        // note. A negative level skips this branch and falls through to the empty-list check.
        Note("Update Controly TV on that ${tvOrPc(remote)} to see favourite films and series.")
    } else if (list.isEmpty()) {
        Note("No favourite ${filter.title.lowercase()} yet. " +
            "On the ${tvOrPc(remote)}, hold OK on one to add it.")
    }
    // Channels, Favourites and Recent share the TV emoji; only Movies and Series get emoji of
    // their own.
    val emoji = when (filter) {
        Filter.Channels, Filter.Favourites, Filter.Recent -> "📺"; Filter.Movies -> "🎬"; Filter.Series -> "🍿"
    }
    Column {
        TileGrid(list.map { favourite ->
            Tile(emoji, favourite.name) {
                // The favourite's own kind is passed as the open type, with an Item built from its
                // id and name.
                remote.open(favourite.kind, Item(favourite.id, favourite.name)) { onGoRemote(Page.Remote) }
            }
        })
    }
}

/** Searches on the remote's device by text, optionally narrowed to one kind. */
@Composable
fun SearchPage(remote: Remote, go: (Page) -> Unit) {
    // The query text and the kind are remembered across recompositions. A kind of "" means no
    // narrowing, which is what the Everything key sets.
    var text by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(remote.device?.address) { remote.refresh() }

    // The length test runs on the trimmed text, so "  a " counts as one letter and only sets
    // remote.message. Two letters or more hide the keyboard and send the trimmed text and the
    // current kind.
    fun search() {
        if (text.trim().length < 2) {
            remote.message = "Type at least two letters."
            return
        }
        keyboard?.hide()
        remote.search(text.trim(), kind) { go(Page.Remote) }
    }

    Scrolling {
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
        // Search runs whenever the new value ends in a space. For example, typing "news " sends
        // "news" at once and the field keeps the text. Typing "a " sets the too-short message
        // instead.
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
                    // The placeholder shows only while text is empty. It is drawn before inner(),
                    // which holds the cursor and the typed text.
                    Text("Press the microphone key on the remote to say what you want.",
                        color = muted, fontSize = 16.sp)
                }
                inner()
            },
        )

        Heading("What to search")
        // The empty id stands for Everything. Tapping a key only sets kind; the search itself
        // waits for the search key, the IME action or a trailing space.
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

/**
 * The content of the search page: the search field, the kind tabs, the search button and a note
 * on where the results appear.
 */
@Composable
private fun ColumnScope.searchPageContent(
    remote: Remote,
    goTo: (Page) -> Unit,
    controller: SoftwareKeyboardController?,
    query: MutableState<String>,
    kind: MutableState<String>,
) {
    // This delegates to searchPageSearch, so the same length check and keyboard hide run from both
    // the IME action and the button.
    fun search() {
        searchPageSearch(remote, controller, query, kind, goTo)
    }

    if (waitingForSomeone(remote, goTo)) return

    // Newlines become spaces and the input is cut to 80 characters before it reaches the shared
    // query state.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it.replace('\n', ' ').take(80) },
        modifier = Modifier.fillMaxWidth(),
        label = { searchFieldLabel() },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { search() }),
        singleLine = true,
    )

    // "Both" plus the two kinds it separates. The value is what the search is told; the label is
    // what the button shows. They are not the same words.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((value, label) in listOf("" to "Both", "movie" to "Movies", "series" to "Series")) {
            // The positional arguments follow the same order as the named call in
            // favouritesContent. selected is false, so the colour alone marks the chosen kind.
            Key(
                label,
                "Search $label",
                Modifier.weight(1f),
                44.dp,
                false,
                if (kind.value == value) accent else raised,
                15,
            ) { kind.value = value }
        }
    }

    Button(
        onClick = { search() },
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { searchButtonLabel() }

    Note("The results show on the ${tvOrPc(remote)}. The remote opens here so you can choose one.")
}

// Searches for the typed words as SearchPage does, then opens the remote.
private fun searchPageSearch(
    remote: Remote,
    controller: SoftwareKeyboardController?,
    query: MutableState<String>,
    kind: MutableState<String>,
    goTo: (Page) -> Unit,
) {
    // The MutableStates are read at call time, so the query and kind sent are the latest values
    // held in them.
    val text = query.value.trim()
    if (text.length < 2) {
        remote.message = "Type at least two letters."
        return
    }
    // The keyboard is hidden only once the length check passes, so a rejected query leaves it
    // open.
    controller?.hide()
    remote.search(text, kind.value) { goTo(Page.Remote) }
}

/**
 * These thin wrappers let the search content reuse the shared hint text and button text.
 */
@Composable
private fun searchFieldLabel() = filmNameHint()

@Composable
private fun RowScope.searchButtonLabel() = searchButtonText()

// Lets the phone switch the signed-in profile on the TV; profiles with a PIN ask for it in a dialog.
@Composable
fun UsersScreen(remote: Remote, done: () -> Unit) {
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    val shortcuts = remote.shortcuts
    // asking holds the PIN-protected user whose dialog is open, and null means no dialog is shown.
    // pin holds the digits typed into that dialog.
    var asking by remember { mutableStateOf<User?>(null) }
    var pin by remember { mutableStateOf("") }
    Scrolling {
        // Below level 2 the note shows remote.message when it is non-empty, otherwise the update
        // text, together with a Try again button that calls refresh.
        if (shortcuts.level < 2) {
            val message = remote.message
            Note(
                if (message.isNotEmpty()) message
                else "Update Controly TV on that ${tvOrPc(remote)} to switch users from your phone.",
            )
            TextButton(onClick = { remote.refresh() }) { Text("Try again") }
        } else if (shortcuts.users.isEmpty()) {
            Note("That ${tvOrPc(remote)} has no profiles. Add them there under Settings, Profiles.")
        } else {
            Note(
                "Choose who is using the ${tvOrPc(remote)}. " +
                    "Whoever is signed in now is signed out.",
            )
            Column {
                TileGrid(
                    shortcuts.users.map { user ->
                        val tag = when {
                            user.current -> "  ✓"
                            user.pin -> "  🔒"
                            else -> ""
                        }
                        Tile(user.icon, user.name + tag) {
                            // Tapping the current user just finishes. A PIN user opens the dialog
                            // with the pin cleared. Anyone else signs in with an empty PIN, and
                            // done runs as signIn's completion.
                            when {
                                user.current -> done()
                                user.pin -> { pin = ""; asking = user }
                                else -> remote.signIn(user, "") { done() }
                            }
                        }
                    },
                )
            }
            // Sign out appears only while some user is current. It passes no completion, so the
            // screen stays where it is.
            if (shortcuts.users.any { it.current }) {
                TextButton(onClick = { remote.signOut() }) { Text("Sign out") }
            }
        }
    }

    // The dialog sits outside Scrolling and shows while asking is set. Both confirm paths copy the
    // PIN, clear it and close the dialog before calling signIn. The Sign in button accepts an
    // empty PIN, while the keyboard's Done action does nothing until a digit is typed.
    asking?.let { user ->
        AlertDialog(
            onDismissRequest = { asking = null; pin = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        val entered = pin
                        pin = ""
                        asking = null
                        remote.signIn(user, entered) { done() }
                    },
                ) { Text("Sign in") }
            },
            dismissButton = {
                TextButton(onClick = { asking = null; pin = "" }) { Text("Cancel") }
            },
            title = { Text("PIN for ${user.name}") },
            text = {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value -> pin = value.filter { it.isDigit() }.take(12) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if (pin.isNotEmpty()) {
                                // onValueChange lets only digits reach pin, up to 12 of them, so
                                // pasting "12a34" leaves "1234".
                                val entered = pin
                                pin = ""
                                asking = null
                                remote.signIn(user, entered) { done() }
                            }
                        },
                    ),
                )
            },
        )
    }
}

/**
 * A confirm button that stays disabled while the password is empty and hands its states to enter.
 */
@Composable
private fun UsersScreenButton(
    remote: Remote,
    user: User,
    chosen: () -> Unit,
    password: MutableState<String>,
    locked: MutableState<User?>,
) {
    TextButton(
        onClick = { enter(remote, user, password, locked, chosen) },
        enabled = password.value.isNotEmpty(),
    ) { Text("Use this") }
}

// Signs in with the typed password, which is cleared with the dialog before the request goes.
private fun enter(
    remote: Remote,
    user: User,
    password: MutableState<String>,
    locked: MutableState<User?>,
    chosen: () -> Unit,
) {
    val typed = password.value
    password.value = ""
    locked.value = null
    // chosen is not called here; it goes in as signIn's completion.
    remote.signIn(user, typed, chosen)
}

@Composable
fun DevicesScreen(remote: Remote, chosen: () -> Unit) {
    // confirming holds the address of the one row whose delete button is open, and empty means
    // none is open. Because only one address is held, opening a row closes any other.
    val confirming = remember { mutableStateOf("") }
    // The device being renamed; while it is non-null, the rename dialog is shown.
    val renamingDevice = remember { mutableStateOf<Device?>(null) }
    val target = renamingDevice.value
    if (target != null) {
        // The draft is keyed on the address, so renaming another device starts from that device's
        // name rather than the previous draft.
        val draft = remember(target.address) { mutableStateOf(target.name) }
        // Save passes the draft unchanged, empty text included, to callIt and then closes the
        // dialog.
        AlertDialog(
            onDismissRequest = { renamingDevice.value = null },
            confirmButton = {
                TextButton(onClick = {
                    remote.callIt(target, draft.value); renamingDevice.value = null
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { renamingDevice.value = null }) { Text("Cancel") }
            },
            title = { Text("Name this device") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The typed name is cut at 60 characters.
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it.take(60) },
                        label = { Text("Name") },
                        singleLine = true,
                    )
                    Text(
                        "Only this phone uses the name. Leave it empty to use the device's own name.",
                        modifier = Modifier.padding(top = 8.dp),
                        fontSize = 14.sp,
                    )
                }
            },
        )
    }
    Scrolling {
        Note("The TVs and PCs this phone can control. Tap one to use it, or the pencil to rename it. Slide one to the right to delete it.")
        // Delete and rename clear confirming before acting, while a plain tap chooses the device
        // and calls chosen. In demo mode onRename is null, which hides the pencil.
        remote.devices.forEach { device ->
            SwipeToDelete(
                device = device,
                selected = device.address == remote.device?.address,
                open = confirming.value == device.address,
                onOpenChange = { confirming.value = if (it) device.address else "" },
                onClick = { remote.choose(device); chosen() },
                onDelete = { confirming.value = ""; remote.remove(device) },
                onRename = if (remote.demo) null else
                    { { confirming.value = ""; renamingDevice.value = device } },
            )
        }
        // In demo mode the demo ends first. Then the message is cleared and remote.adding is set.
        Button(
            onClick = { if (remote.demo) remote.endDemo(); remote.message = ""; remote.adding = true },
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) { Text("Find a device") }
    }
}

// The swipe-to-delete row: a device card that slides right to reveal a delete
// button, toggles its open state on drag or long press, and optionally offers
// a rename action.
@OptIn(ExperimentalFoundationApi::class)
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
    // The full slide distance is 104dp in pixels, for example 312px at density 3, which is a
    // little wider than the 98dp delete button.
    val revealPx = with(density) { 104.dp.toPx() }
    // These states are keyed on the address, so a row that comes to show another device starts
    // closed and not dragging.
    var dragOffset by remember(device.address) { mutableStateOf(0f) }
    var isDragging by remember(device.address) { mutableStateOf(false) }
    // While dragging, the card follows the finger. Otherwise it rests at revealPx when open or at
    // 0 when closed.
    val baseOffset = if (isDragging) dragOffset else if (open) revealPx else 0f

    Box(modifier = Modifier.fillMaxWidth().height(68.dp)) {
        // The delete button is composed only while the card is shifted right. It is drawn before
        // the card, so the card covers it until the card slides.
        if (baseOffset > 0f) {
            Button(
                onClick = onDelete,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC0392B)),
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier.width(98.dp).fillMaxHeight()
            ) { Text("Delete", fontWeight = FontWeight.Bold) }
        }
        // A tap on an open row closes it instead of choosing the device, and a long press opens
        // the row as an alternative to dragging.
        Row(
            modifier = Modifier
                .offset { IntOffset(baseOffset.roundToInt(), 0) }
                .fillMaxSize()
                .clip(RoundedCornerShape(18.dp))
                .background(if (selected) accent else raised)
                .pointerInput(device.address, open) {
                    // pointerInput is keyed on open, so a drag starts from the current resting
                    // offset, and movement is clamped to 0..revealPx. On release the row opens if
                    // it passed half way, for example 156px at density 3. A cancelled drag reverts
                    // to the old state without calling onOpenChange.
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
            // The pencil is its own clickable box inside the row, so a tap on it renames the
            // device instead of choosing it.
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

@Composable
fun LightsScreen(remote: Remote) {
    Scrolling {
        if (remote.shortcuts.lights.isEmpty()) {
            Note("No lights to show.")
        } else {
            // An "all" item is placed before the real lights and goes through LightRow like any
            // other light.
            LightRow(remote, Item("all", "All the lights"))
            remote.shortcuts.lights.forEach { LightRow(remote, it) }
        }
    }
}

@Composable
fun WebsitesScreen(remote: Remote, go: (Page) -> Unit) {
    Scrolling {
        // The note does not replace the grid; with an empty list, TileGrid simply draws no rows.
        if (remote.shortcuts.sites.isEmpty()) {
            Note("No saved websites to show.")
        }
        Column {
            // Each click lambda is remembered per remote, site and go, so a tile keeps the same
            // lambda across recompositions.
            TileGrid(remote.shortcuts.sites.map { site ->
                Tile("🌐", site.name, remember(remote, site, go) {
                    { remote.open("site", site) { go(Page.Remote) } }
                })
            })
        }
    }
}

/** What each key the TV may have shows, and how it is read out. */
private val keyFaces = mapOf(
    "up" to ("▲" to "Up"), "down" to ("▼" to "Down"), "left" to ("◀" to "Left"), "right" to ("▶" to "Right"),
    "ok" to ("OK" to "OK"), "okhold" to ("Hold OK" to "Hold OK"), "back" to ("↩ Back" to "Back"),
    "home" to ("🏠 Home" to "Home"), "menu" to ("☰ Menu" to "Menu"), "delete" to ("⌫" to "Delete"),
    "volup" to ("🔊 +" to "Volume up"), "voldown" to ("🔉 −" to "Volume down"), "mute" to ("🔇" to "Mute"),
    "pause" to ("⏸" to "Pause"), "resume" to ("▶ Play" to "Resume"), "playpause" to ("⏯" to "Play or pause"),
    "chup" to ("Ch +" to "Next channel"), "chdown" to ("Ch −" to "Previous channel"),
    "forward" to ("⏩" to "Forward"), "rewind" to ("⏪" to "Rewind"),
)

/** The remote: a key for each button the TV or PC has, its live view, the mouse and the recordings. */
@Composable
fun RemotePage(remote: Remote, go: (Page) -> Unit) {
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    val shortcuts = remote.shortcuts
    Scrolling {
        if (waitingForSomeone(remote, go)) return@Scrolling
        // An empty button list shows the finding note, and the loop below then draws no rows.
        if (shortcuts.buttons.isEmpty()) Note("Finding the keys...")
        shortcuts.buttons.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { id ->
                    val (face, words) = keyFaces[id] ?: (id to id)
                    Key(face, words, Modifier.weight(1f), 56.dp, fontSize = 18) { remote.press(id) }
                }
                // Empty weighted spacers pad a short last row so its keys keep the width of a full
                // row. For example, 7 keys give rows of 3, 3 and 1, the last with two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (shortcuts.typing) {
            Key("⌨  Keyboard", "Type on the ${tvOrPc(remote)}", Modifier.fillMaxWidth(), fontSize = 17) { go(Page.Keyboard) }
        }
        // LiveView is composed whenever this point is reached. Trackpad and RecordingsPanel appear
        // only when shortcuts report pointer or recordings.
        LiveView(remote)
        if (shortcuts.pointer) Trackpad(remote)
        if (shortcuts.recordings) RecordingsPanel(remote)
    }
}

// The TV or PC's screen, fetched again every two seconds while the switch is on.
@Composable
private fun LiveView(remote: Remote) {
    // The switch state is read from remote.saved.liveView and changed only through chooseLiveView.
    // The whole row is the toggle, so the Switch itself gets a null handler.
    val on = remote.saved.liveView
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch) { remote.chooseLiveView(it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Live view of the ${tvOrPc(remote)}", Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
        Switch(on, onCheckedChange = null)
    }
    // When the view is off, the function returns before the remember and the LaunchedEffect. The
    // polling coroutine therefore leaves composition and is cancelled, and turning the view back
    // on starts again at "Looking...".
    if (!on) return
    var glimpse by remember { mutableStateOf<Glimpse?>(null) }
    // The loop restarts when the device changes, but glimpse is not reset, so the old device's
    // picture stays until the new device answers.
    LaunchedEffect(remote.device?.address) {
        while (true) {
            // Each pass waits for glimpse to return and then waits two seconds, so requests are
            // spaced by the fetch time plus 2000ms.
            glimpse = remote.glimpse()
            delay(2000)
        }
    }
    val seen = glimpse
    // Decoding is remembered on the image string, so an unchanged picture is not decoded again. An
    // empty image, bad Base64 or a failing platform.picture each give null.
    val picture = remember(seen?.image) {
        seen?.image?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { remote.platform.picture(Base64.getDecoder().decode(it)) }.getOrNull() }
    }
    when {
        // A picture takes precedence. Without one, a null glimpse means the first fetch has not
        // returned; otherwise why is shown, or a default message when why is empty.
        picture != null -> Image(picture, "The ${tvOrPc(remote)}'s screen", Modifier.fillMaxWidth())
        seen == null -> Note("Looking...")
        else -> Note(seen.why.ifEmpty { "The ${tvOrPc(remote)} didn't send its screen." })
    }
}
