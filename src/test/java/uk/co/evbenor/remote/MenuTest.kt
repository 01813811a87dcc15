/*
 * Walks the Menu's pages through Compose UI and checks what the phone asked of the paired TV. tv
 * records what it was told, such as what it shows, typed text, the channel, the search, the user,
 * the lights and each request with its body. Each test pairs, and signs in where the page needs a
 * user, then taps and types, and waits with until because the TV's state changes only after the
 * request lands. back() presses Back through the activity's dispatcher to return to the Menu
 * between pages.
 */
package uk.co.evbenor.remote

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// The Menu's pages, each job from its tile: jobs 5 to 7, 12 to 14 and 19 to 24.
class MenuTest : OnPhone() {
    /**
     * Runs on the activity's thread, as the dispatcher needs.
     */
    private fun back() = app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun everyTileOpensItsPageAndSettingsOpensOnTheTv() {
        pair()
        signIn()
        // Each pair is a tile and a text only its page shows; Back between them makes every tile
        // get tapped from the Menu.
        for ((tile, page) in listOf(
            "Home" to "Live TV", "Cast" to "Mirror this phone", "Remote" to "Live view of the TV",
            "Favourites" to "TABS", "Search" to "What to search", "Controller" to "RetroArch",
            "Voice" to "What can I say?", "Users" to "Choose who is using the TV", "Devices" to "Find a device",
            "About" to "Version", "Lights" to "All the lights", "Websites" to "News Online",
        )) {
            tap(tile)
            shows(page)
            back()
        }
        // Settings opens no page here: the TV shows Settings and the phone goes to the live view.
        tap("Settings")
        until("Settings on the TV") { tv.showing == "Settings" }
        shows("Live view of the TV")
    }

    @Test fun devicesAreChosenRenamedAndDeleted() {
        pair()
        tap("Devices")
        tap("Rename Stand-in TV")
        type("Name", "Lounge")
        tap("Save")
        shows("Lounge")
        tap("Rename Lounge")
        // An empty name falls back to the TV's own name.
        type("Name", "")
        tap("Save")
        shows("Stand-in TV")
        // Another TV, found from here, renamed to tell them apart; each is then deleted.
        stubs.StandInTv().use { other ->
            tap("Find a device")
            type("App address, such as 192.168.0.20:8490", other.address)
            type("Main PIN of the TV or PC", other.mainPin)
            tap("Next")
            tap("It matches: pair")
            // Both TVs share a name, so two Rename buttons must show before the second can be
            // chosen.
            until("both devices") { app.onAllNodes(hasContentDescription("Rename Stand-in TV")).fetchSemanticsNodes().size == 2 }
            app.onAllNodes(hasContentDescription("Rename Stand-in TV"))[1].performClick()
            type("Name", "Second")
            tap("Save")
            // Tapping a device makes it the current one, as "Now" shows.
            tap("Stand-in TV")
            shows("Now Stand-in TV")
            tap("Devices")
            // A long press brings up Delete; deleting the last device goes back to the QR code
            // screen.
            find("Second").performTouchInput { longClick() }
            tap("Delete")
            until("one left") { showsNo("Second") }
            find("Stand-in TV").performTouchInput { longClick() }
            tap("Delete")
            shows("Scan the QR code")
        }
    }

    @Test fun aHomeTabOpensOnTheTvAndTheRemoteShows() {
        pair()
        signIn()
        tap("Home")
        tap("Live TV")
        until("the tab") { tv.showing == "Live TV" }
        shows("Live view of the TV")
    }

    @Test fun theKeyboardSendsTextAndClears() {
        pair()
        signIn()
        tap("Remote")
        tap("⌨  Keyboard")
        type("Text to send", "hello there")
        tap("Send")
        until("the text") { tv.typed == listOf("hello there") }
        shows("Typed.")
        // After sending, the text field is emptied.
        assertTrue(showsNo("hello there"))
    }

    @Test fun favouritesRecentsAndTheGuideOpenOnTheTv() {
        pair()
        signIn()
        tap("Favourites")
        tap("♥ Favourites")
        // The first favourite switches the TV to that channel and then shows the live view.
        tap("♥ 1. News 24")
        until("the channel") { tv.channel?.name == "News 24" }
        shows("Live view of the TV")
        back()
        tap("Favourites")
        tap("⟲ Recent")
        // The channel just watched shows up as the first recent.
        tap("⟲ 1. News 24")
        shows("Live view of the TV")
        back()
        tap("Favourites")
        tap("▣ About to Start")
        until("the guide") { tv.showing == "About to Start" }
        shows("Live view of the TV")
        back()
        tap("Favourites")
        tap("📺 Browse Channels")
        until("the channels") { tv.showing == "Channels" }
    }

    @Test fun searchSendsTheWordsAndKindButNotOneLetter() {
        pair()
        signIn()
        tap("Search")
        // The button is matched by its description and click action together, so another node
        // described as Search isn't tapped.
        val search = app.onNode(hasContentDescription("Search") and hasClickAction())
        // The page's first text field takes the search words.
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("w")
        // The page's own refresh clears any message when it lands, so the search is tried until the refusal shows.
        until("Type at least two letters.") { search.performClick(); !showsNo("Type at least two letters.") }
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("walk")
        // The Movies choice is sent as kind "movie" in the request body.
        tap("Movies")
        search.performClick()
        until("the search") { tv.searched == "walk" }
        // Looks up the last request to "/api/phone/do", as other requests come later, and reads
        // its kind without the quotes.
        assertEquals("movie", tv.requests.last { it.path == "/api/phone/do" }.body!!["kind"].toString().trim('"'))
    }

    @Test fun usersSignInWithTheirPinAndOut() {
        pair()
        tap("Users")
        tap("Alex  🔒")
        // First a wrong PIN, which is refused, then the one the TV accepts.
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("1111")
        tap("Sign in")
        shows("That PIN isn't right.")
        tap("Alex  🔒")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("2468")
        tap("Sign in")
        shows("Signed in: 👩 Alex")
        tap("Users")
        tap("Sign out")
        // Signing out leaves the TV with no current user.
        until("nobody") { tv.current == null }
    }

    @Test fun lightsSwitchDimAndAllTogether() {
        pair()
        signIn()
        tap("Lights")
        // The first On and Off belong to the all-lights row, so index 1 is the first lamp and Off
        // index 2 the second.
        app.onAllNodes(hasText("On")).get(1).performClick()
        until("the lamp on") { tv.lights[0].on }
        app.onAllNodes(hasText("Off")).get(2).performClick()
        until("the kitchen off") { !tv.lights[1].on }
        // Slider 3 is the third lamp's; setting it to 40 turns it on at 40%.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).get(3)
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        until("the hall at 40%") { tv.lights[2].on && tv.lights[2].brightness == 40 }
        // The first Off switches every light off at once.
        app.onAllNodes(hasText("Off")).onFirst().performClick()
        until("all off") { tv.lights.none { it.on } }
        shows("All the lights off.")
    }

    @Test fun aSavedSiteOpensOnTheTv() {
        pair()
        signIn()
        tap("Websites")
        tap("Weather")
        until("the site") { tv.showing == "Web: Weather" }
    }

    @Test fun aboutShowsTheVersionTermsAndLicences() {
        pair()
        tap("About")
        shows("Version 1.0")
        tap("Privacy")
        shows("From the privacy page on remote-home.example")
        // The link is below the visible part, so the page is scrolled to it first.
        app.onNode(hasScrollAction()).performScrollToNode(hasText("Read the full privacy page"))
        tap("Read the full privacy page")
        // Opening the link starts an activity whose data is the privacy address.
        assertEquals("https://remote.example/privacy", shadowOf(app.activity.application).nextStartedActivity.dataString)
        back()
        tap("Terms")
        shows("These terms cover your use of Controly TV")
        back()
        tap("Licences")
        shows("Apache License")
        back()
        // After the last Back the About page, with its version, is showing again.
        assertFalse(showsNo("Version 1.0"))
    }

    @Test fun theVoiceHelpListsTheExamples() {
        pair()
        signIn()
        tap("Voice")
        tap("What can I say?")
        // The examples are in curly quotes, written as Unicode escapes.
        shows("\u201cTurn on the bedroom light\u201d")
    }
}
