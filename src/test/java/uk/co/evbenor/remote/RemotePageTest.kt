/*
 * Tests the Remote page, reached through pair, signIn and the Remote key. Each test acts through
 * Compose semantics and then waits with until for the TV's record to change: pressed, the pointer,
 * scrolled, typed or recordings. Those records only change after a network round trip in real
 * time.
 */
package uk.co.evbenor.remote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The Remote page: its keys, the live view, the mouse and the recordings (jobs 8 to 11).
class RemotePageTest : OnPhone() {
    private fun onRemote() {
        pair()
        signIn()
        tap("Remote")
    }

    @Test fun everyKeyTheTvHasReachesIt() {
        onRemote()
        // Only the ids whose description isn't the id with a capital first letter are listed. For
        // example, "home" is found as "Home", and "chup" is found as "Next channel".
        val spoken = mapOf(
            "okhold" to "Hold OK", "ok" to "OK", "volup" to "Volume up", "voldown" to "Volume down",
            "playpause" to "Play or pause", "chup" to "Next channel", "chdown" to "Previous channel",
        )
        // The keys come after the title bar's own Back.
        tv.buttons.forEachIndexed { i, it ->
            app.onAllNodes(hasContentDescription(spoken[it] ?: it.replaceFirstChar(Char::uppercase))).onLast().performScrollTo().performClick()
            // Waiting for press i + 1 before the next click keeps one request in flight. That
            // keeps the remote from dropping a pile-up, and it keeps tv.pressed in the same order
            // as tv.buttons.
            until(it) { tv.pressed.size == i + 1 }
        }
        assertEquals(tv.buttons, tv.pressed)
    }

    @Test fun theLiveViewShowsTheTvsScreenOrWhyNot() {
        onRemote()
        tap("Live view of the TV")
        shows("The TV's screen")
        tv.why = "The TV is showing a film that can't be copied."
        // The reason only has to appear after the app's clock has moved on 2500 ms, so a view that
        // checks the TV less often would fail here.
        app.mainClock.advanceTimeBy(2500)
        shows("The TV is showing a film that can't be copied.")
    }

    @Test fun theMouseMovesScrollsClicksAndTypes() {
        onRemote()
        tap("🖱  Mouse for web pages")
        // A swipe of 90 to the right and 60 down, over 300 ms, must carry the pointer past 960 on
        // x and 540 on y.
        find("Trackpad").performTouchInput { swipe(center, center + Offset(90f, 60f), 300) }
        until("the pointer to move") { tv.pointerX > 960 && tv.pointerY > 540 }
        find("Scroll strip").performTouchInput { swipe(center, center + Offset(0f, 80f), 300) }
        until("a scroll") { tv.scrolled > 0 }
        app.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("cats")
        // One at a time, as the remote drops a pile-up.
        for (key in listOf("Left click", "Right click", "Type the words", "Enter", "Delete a letter", "Previous web page", "Close the web page and go back to Controly")) {
            // Each click must add exactly one more request before the next key is pressed.
            val before = tv.requests.size
            find(key).performClick()
            until(key) { tv.requests.size > before }
        }
        // Seven keys give six pointer actions, because "Type the words" sends the text to typed
        // instead.
        assertEquals(listOf("click", "right", "enter", "delete", "back", "close"), tv.pointerDone)
        assertEquals(listOf("cats"), tv.typed)
    }

    /**
     * Deleting needs the main PIN: a wrong PIN shows an error and keeps the row. Stopping a
     * recording asks for the PIN again.
     */
    @Test fun recordingsFilterAndGoOnlyWithThePin() {
        onRemote()
        tap("📼  Recordings")
        shows("Evening News")
        tap("Movies")
        // Both halves are checked because the list refilters after the tap, and the old rows may
        // still show for a moment.
        until("only the film") { showsNo("Evening News") && !showsNo("The Long Walk") }
        tap("All")
        tap("Scheduled")
        until("only what is coming") { showsNo("Evening News") && !showsNo("Every showing on Nature") }
        tap("Everything")
        app.onAllNodes(hasText("Delete")).onFirst().performScrollTo().performClick()
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("0000")
        tap("Yes")
        shows("That PIN isn't right.")
        app.onAllNodes(hasText("Delete")).onFirst().performScrollTo().performClick()
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(tv.mainPin)
        tap("Yes")
        until("the recording gone") { showsNo("Evening News") }
        tap("Stop")
        app.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(tv.mainPin)
        tap("Yes")
        until("the film stopped") { tv.recordings.none { it.status == "recording" } }
        // r1 must be gone from the TV's list, not only hidden on the phone.
        assertTrue(tv.recordings.none { it.id == "r1" })
    }
}
