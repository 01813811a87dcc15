/*
 * Shows a list of recordings and bookings from the paired device that opens and closes, with
 * filters and a stop or delete guarded by a PIN. While open, RecordingsPanel polls
 * remote.recordings every ten seconds, filters the rows in memory by kind and state, and groups
 * them under headings. Picking a row opens a dialog whose buttons go through remove. remove sends
 * the PIN, and the callback from removeRecording bumps a counter that restarts the polling, so the
 * list reloads at once.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val wholeSeriesLinkText: @Composable RowScope.() -> Unit = { Text("The whole series link") }

private val keepItText: @Composable RowScope.() -> Unit = { Text("Keep it") }

private val adultPinLabel: @Composable () -> Unit = { Text("An adult's PIN") }

/**
 * Pairs of filter key and label. A kinds key is compared with row.kind, a states key picks a set
 * of statuses, and all matches every row.
 */
private val kinds = listOf("all" to "All", "channel" to "Channels", "movie" to "Movies", "series" to "Series")
private val states = listOf("all" to "Everything", "recorded" to "Recorded", "scheduled" to "Scheduled")

/**
 * Recorded and scheduled items, filtered by kind and state.
 * Stopping or deleting one asks for a PIN.
 */
@Composable
fun RecordingsPanel(remote: Remote) {
    val showing = remember { mutableStateOf(false) }
    Key(
        if (showing.value) "📼  Hide recordings" else "📼  Recordings",
        "Recorded and scheduled",
        Modifier.fillMaxWidth(),
        52.dp,
        false,
        fontSize = 17,
        onClick = { showing.value = !showing.value },
    )
    // Everything remembered below comes after this return, so hiding the list drops it from
    // composition. Polling stops, and the list, filters and selection start fresh when it is shown
    // again.
    if (!showing.value) return

    val list = remember { mutableStateOf<Recordings?>(null) }
    val kindFilter = remember { mutableStateOf("all") }
    val statusFilter = remember { mutableStateOf("all") }

    // The one being dealt with.
    val selected = remember { mutableStateOf<Recorded?>(null) }

    // Bumped to ask the list to come again.
    val refresh = remember { mutableStateOf(0) }

    // Keyed on the device address and the refresh counter. A change to either cancels the running
    // loop and starts a new one that fetches at once; the loop otherwise ends only when the panel
    // leaves composition.
    LaunchedEffect(remote.device?.address, refresh.value) {
        // Ask for the list again every ten seconds.
        while (true) {
            list.value = remote.recordings()
            delay(10_000)
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Choices(kinds, kindFilter.value) { kindFilter.value = it }
        Choices(states, statusFilter.value) { statusFilter.value = it }

        val result = list.value
        if (result == null) {
            Note("Looking...")
        } else {
            if (result.error.isNotEmpty()) Note(result.error)
            // A row that is still recording counts under both Recorded and Scheduled. The cap of
            // 100 is applied after filtering.
            val rows = result.rows.filter { row ->
                (kindFilter.value == "all" || row.kind == kindFilter.value) &&
                    when (statusFilter.value) {
                        "recorded" -> row.status == "recorded" || row.status == "recording" || row.status == "failed"
                        "scheduled" -> row.status == "scheduled" || row.status == "recording" || row.status == "link"
                        else -> true
                    }
            }.take(100)

            // When an error is shown, the empty-list message is left out.
            if (rows.isEmpty() && result.error.isEmpty()) Note("Nothing here yet.")

            // A heading is drawn only when it differs from the previous row's, so consecutive rows
            // sharing one appear under a single label. Because this starts empty, leading rows
            // with an empty heading get none.
            var heading = ""
            for (row in rows) {
                if (row.heading != heading) {
                    Text(row.heading, color = soft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                heading = row.heading
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${row.icon}  ${row.title}", color = Color.White, fontSize = 15.sp)
                        Text(row.detail, color = soft, fontSize = 13.sp)
                    }
                    TextButton(onClick = { selected.value = row }) {
                        // A row that is still recording is stopped; any other status is deleted.
                        Text(if (row.status == "recording") "Stop" else "Delete")
                    }
                }
            }
        }
    }

    val row = selected.value
    if (row != null) {
        // Keyed on the row's id, so each newly selected row starts with an empty PIN.
        val pin = remember(row.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text(row.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        when (row.status) {
                            "recorded" -> "Delete this recording? It can't be got back."
                            "recording" -> "Stop this recording?"
                            "link" -> "Delete this series link? Recordings already made stay."
                            else -> "Delete this booking?"
                        },
                    )
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { new -> pin.value = new.filter { it.isDigit() }.take(8) },
                        label = { Text("PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
            },
            confirmButton = {
                // A scheduled showing of a series can go alone or with the whole series.
                Column(horizontalAlignment = Alignment.End) {
                    // Both buttons call remove and differ only in series. When there is one
                    // button, it always passes series = false.
                    TextButton(onClick = {
                        remove(remote, row, pin, selected, refresh, series = false)
                    }) { Text(if (row.status == "scheduled" && row.series) "Just this showing" else "Yes") }
                    if (row.status == "scheduled" && row.series) {
                        TextButton(onClick = {
                            remove(remote, row, pin, selected, refresh, series = true)
                        }) { Text("Every showing") }
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { selected.value = null }) { Text("No") }
            },
        )
    }
}

@Composable
private fun Choices(list: List<Pair<String, String>>, selectedKey: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((key, shown) in list) {
            // The selected key takes the accent colour; the others stay raised.
            Key(shown, shown, Modifier.weight(1f), 40.dp, false,
                color = if (key == selectedKey) accent else raised,
                fontSize = 13, onClick = { onSelect(key) })
        }
    }
}

private fun remove(remote: Remote, row: Recorded, pin: MutableState<String>,
                   selected: MutableState<Recorded?>, refresh: MutableState<Int>, series: Boolean) {
    // An empty PIN does nothing and leaves the dialog open. Otherwise the dialog closes first, and
    // the counter is bumped from the callback of removeRecording, which restarts the polling in
    // RecordingsPanel.
    if (pin.value.isEmpty()) return
    selected.value = null
    remote.removeRecording(row.id, series, pin.value) { refresh.value += 1 }
}
