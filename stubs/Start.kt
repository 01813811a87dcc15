/*
 * The README's start command: MainActivity under Robolectric, the app's host here, against the
 * stand-in TV, printing what the screen shows and each dialog over it. -Dstart.steps="A;B" then
 * taps the key or button showing A (or else whose text starts so), "A#2" the second of several,
 * then B, printing the screen after each; "Label=words" types words into the field labelled
 * Label, where {address}, {pin} and {link} stand for the stand-in TV's.
 */
package stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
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
            val (name, nth) = label.split('#', limit = 2).let { it[0] to (it.getOrNull(1)?.toInt() ?: 1) }
            println("== $step")
            val able = if (words == null) hasClickAction() else hasSetTextAction()
            val exact = (hasText(name) or hasContentDescription(name)) and able
            val found = if (app.onAllNodes(exact).fetchSemanticsNodes().size >= nth) exact else textStarting(name) and able
            val node = app.onAllNodes(found)[nth - 1]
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
        app.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { at, root ->
            println(if (at == 0) "---- screen ----" else "---- dialog ----")
            print(root)
        }
    }

    private fun textStarting(name: String) = SemanticsMatcher("text starting with $name") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .any { it.text.startsWith(name) }
    }

    private fun print(node: SemanticsNode) {
        val said = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        if (!said.isNullOrBlank()) println(said)
        node.children.forEach(::print)
    }
}
