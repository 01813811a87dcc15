package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlin.text.take

// Lets the phone switch the signed-in profile on the TV; profiles with a PIN ask for it in a dialog.
@Composable
fun UsersScreen(remote: Remote, done: () -> Unit) {
    // Keyed on the device address, so choosing another device fetches its profiles again. A null
    // address is a key too.
    LaunchedEffect(remote.device?.address) { remote.refresh() }
    val shortcuts = remote.shortcuts
    var asking by remember { mutableStateOf<User?>(null) }
    var pin by remember { mutableStateOf("") }
    Scrolling {
        // Below level 2 users cannot be switched from here. A non-empty remote message replaces
        // the default note.
        if (shortcuts.level < 2) {
            val message = remote.message
            Note(
                if (message.isNotEmpty()) message
                else "Update Controly TV on that ${thing(remote)} to switch users from your phone.",
            )
            TextButton(onClick = { remote.refresh() }) { Text("Try again") }
        } else if (shortcuts.users.isEmpty()) {
            Note("That ${thing(remote)} has no profiles. Add them there under Settings, Profiles.")
        } else {
            Note(
                "Choose who is using the ${thing(remote)}. " +
                    "Whoever is signed in now is signed out.",
            )
            Column {
                TileGrid(
                    shortcuts.users.map { user ->
                        val tag = when {
                            // The current profile wins over the PIN check, both for the tag and
                            // for the tap.
                            user.current -> "  ✓"
                            user.pin -> "  🔒"
                            else -> ""
                        }
                        Tile(user.icon, user.name + tag) {
                            when {
                                // Tapping the profile already signed in just leaves without
                                // signing in again.
                                user.current -> done()
                                // Clear any earlier entry before opening the dialog, so a previous
                                // profile's digits never show.
                                user.pin -> { pin = ""; asking = user }
                                else -> remote.signIn(user, "") { done() }
                            }
                        }
                    },
                )
            }
            // Sign out is offered only while some profile is marked current.
            if (shortcuts.users.any { it.current }) {
                TextButton(onClick = { remote.signOut() }) { Text("Sign out") }
            }
        }
    }

    // The dialog shows whenever a profile is waiting for its PIN. Dismissing or cancelling also
    // wipes the PIN.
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
                                // The PIN is copied before the field is cleared and the dialog
                                // closed, so sign-in still gets what was typed while no digits
                                // stay in state. The keyboard Done action is ignored on an empty
                                // field.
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
