/*
 * Holds a fixed list of example voice phrases grouped by topic and a composable screen that shows
 * them. Each group gives a title, its example phrases and an optional note. The screen walks the
 * list in declared order, so the order of entries in voiceHelp is the order the user reads them.
 * Adding a topic needs only a new entry in the list.
 */
package uk.co.evbenor.remote

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Example phrases for voice commands, grouped by topic. */
val voiceHelp = listOf(
    Sayings("Open a page", listOf("Open Movies", "Open Live TV", "Open Series", "Show the TV guide")),
    Sayings(
        "Watch a channel",
        listOf("Watch BBC One", "Play ITV", "Put on Sky Sports", "Switch to Channel 4"),
        "Use the channel's name. Your favourites are looked at first.",
    ),
    Sayings(
        "Search",
        listOf(
            "Search for Paddington",
            "Search for the film Paddington",
            "Find the series Bluey",
        ),
    ),
    Sayings(
        "Playing",
        listOf("Pause", "Stop", "Resume", "Play", "Carry on", "Fast forward", "Rewind"),
        "“Stop” pauses.",
    ),
    Sayings("Channels", listOf("Next channel", "Previous channel", "Channel up", "Channel down")),
    Sayings("Sound", listOf("Volume up", "Louder", "Volume down", "Quieter", "Mute", "Unmute")),
    Sayings("Moving around", listOf("Up", "Down", "Left", "Right", "OK", "Select", "Back", "Home")),
    Sayings(
        "Saved websites and tabs",
        listOf("Open Radio", "Open BBC News"),
        "Use the name of one of your own saved websites, or of a tab.",
    ),
    Sayings(
        "Lights",
        listOf(
            "Turn on the bedroom light",
            "Turn the bedroom light off",
            "Turn off all the lights",
            "Set the bedroom light to 40 percent",
        ),
        "Use your own lights' names.",
    ),
    Sayings(
        "Settings and users",
        listOf("Open Settings", "Log out", "Switch user"),
        "“Switch user” signs out, so someone else can be chosen. Settings still asks for the PIN on the TV or PC.",
    ),
    Sayings(
        "TV inputs",
        listOf("Switch input to HDMI 1", "Open HDMI 2"),
        "A TV only: a PC has no inputs.",
    ),
)

@Composable
fun VoiceHelpScreen() = Scrolling {
    // Each group shows its title in titleMedium, then each phrase, then the note if it has one.
    voiceHelp.forEach { sayings ->
        Text(sayings.title, style = MaterialTheme.typography.titleMedium)
        // Phrases are wrapped in typographic quotes here, so list entries are stored without
        // quotes.
        sayings.examples.forEach { Text("“$it”") }
        // A null note, as in "Open a page", shows no Text at all rather than an empty line.
        sayings.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
