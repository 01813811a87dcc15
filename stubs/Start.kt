/*
 * The README's start command: MainActivity under Robolectric, the app's host here, against the
 * stand-in TV, printing what the screen shows. -Dstart.steps="A;B" then taps the key or button
 * showing A (or whose text starts so), then B, printing the screen after each; "Label=words" types
 * words into the field labelled Label, where {address}, {pin} and {link} stand for the stand-in TV's.
 */
package stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.evbenor.remote.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    init {
        installKeyStoreStandIn()
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() = StandInTv().use { tv ->
        show()
        for (step in System.getProperty("start.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (label, words) = step.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            println("== $step")
            val able = if (words == null) hasClickAction() else hasSetTextAction()
            val node = app.onAllNodes((hasText(label, substring = true) or hasContentDescription(label)) and able).onFirst()
            if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
            if (words == null) node.performSemanticsAction(SemanticsActions.OnClick)
            else node.performTextReplacement(words.replace("{address}", tv.address).replace("{pin}", tv.mainPin).replace("{link}", tv.pairLink))
            show()
        }
    }

    // Lets the app's requests come back, then prints each text and description on the screen.
    private fun show() {
        repeat(10) {
            app.mainClock.advanceTimeBy(300)
            Thread.sleep(100)
        }
        app.waitForIdle()
        println("---- screen ----")
        print(app.onRoot().fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        val said = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        if (!said.isNullOrBlank()) println(said)
        node.children.forEach(::print)
    }
}
