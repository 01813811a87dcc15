package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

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
    // The keyboard's search action and the button both call this, so both search the same way.
    fun search() {
        searchPageSearch(remote, controller, query, kind, goTo)
    }

    // While waitingForSomeone returns true, none of the search controls are drawn.
    if (waitingForSomeone(remote, goTo)) return

    // Newlines become spaces and the text is cut to 80 characters, so a pasted two-line query
    // stays on one line and a 100-character paste keeps its first 80.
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
        // The empty value stands for "Both". The highlighted key is the one whose value equals
        // kind, so a kind outside these three highlights none.
        for ((value, label) in listOf("" to "Both", "movie" to "Movies", "series" to "Series")) {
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

    Note("The results show on the ${thing(remote)}. The remote opens here so you can choose one.")
}
