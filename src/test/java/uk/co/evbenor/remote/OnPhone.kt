package uk.co.evbenor.remote

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInTv
import stubs.installKeyStoreStandIn

/** MainActivity under Robolectric, as the app starts, with the stand-in TV to pair with. */
@RunWith(RobolectricTestRunner::class)
abstract class OnPhone {
    init {
        installKeyStoreStandIn()
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    val tv = StandInTv()

    @After fun closeTv() = tv.close()

    /** Waits, in real time for the network and in the app's time for its effects, until [done]. */
    fun until(what: String = "the screen to change", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            app.mainClock.advanceTimeBy(50)
            app.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Waited in vain for $what on\n" + app.onRoot().printToString() }
            Thread.sleep(20)
        }
    }

    private fun seen(text: String) =
        app.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))

    fun shows(text: String) = until(text) { seen(text).fetchSemanticsNodes().isNotEmpty() }

    fun showsNo(text: String) = seen(text).fetchSemanticsNodes().isEmpty()

    /** The first key, button or field showing exactly [text], scrolled into view. */
    fun find(text: String): SemanticsNodeInteraction {
        until(text) { app.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
        val node = app.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
        return if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo() else node
    }

    // As a screen reader taps, since the test's small screen can leave a key below its edge.
    fun tap(text: String) {
        find(text).performSemanticsAction(SemanticsActions.OnClick)
        app.waitForIdle()
    }

    fun type(label: String, words: String) {
        find(label).performTextReplacement(words)
    }

    /** Pairs by hand with the stand-in TV, which leaves the Menu showing. */
    fun pair() {
        app.mainClock.advanceTimeBy(2000)
        type("App address, such as 192.168.0.20:8490", tv.address)
        type("Main PIN of the TV or PC", tv.mainPin)
        tap("Next")
        tap("It matches: pair")
        shows("Stand-in TV")
    }

    /** Signs Sam in on the TV, from the Menu, and comes back to it. */
    fun signIn() {
        tap("Users")
        tap("Sam")
        shows("Signed in: 🧑 Sam")
    }
}
