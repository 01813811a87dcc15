package uk.co.evbenor.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun UsersScreenButton(
    remote: Remote,
    user: User,
    chosen: () -> Unit,
    password: MutableState<String>,
    locked: MutableState<User?>,
) {
    // Disabled until a password has been typed.
    TextButton(
        onClick = { enter(remote, user, password, locked, chosen) },
        enabled = password.value.isNotEmpty(),
    ) { Text("Use this") }
}

@Composable
fun DevicesScreen(remote: Remote, chosen: () -> Unit) {
    // Holds the address of the one row whose delete confirmation is open. An empty string means
    // none is open, and opening a row closes any other.
    val confirming = remember { mutableStateOf<String>("") }
    val renamingDevice = remember { mutableStateOf<Device?>(null) }
    // Read once so the dialog's lambdas work on a non-null device even after the state is cleared.
    val target = renamingDevice.value
    if (target != null) {
        // The draft is keyed on the address, so opening the dialog for another device starts again
        // from that device's current name. Typing is cut to 60 characters.
        val draft = remember(target.address) { mutableStateOf(target.name) }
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
        // Rename is passed as null in demo mode. Using, renaming or deleting a row also closes any
        // open confirmation.
        remote.devices.forEach { device ->
            SwipeToDelete(
                device = device,
                mine = device.address == remote.device?.address,
                open = confirming.value == device.address,
                onOpen = { confirming.value = if (it) device.address else "" },
                onUse = { remote.choose(device); chosen() },
                onDelete = { confirming.value = ""; remote.remove(device) },
                onRename = if (remote.demo) null else
                    { { confirming.value = ""; renamingDevice.value = device } },
            )
        }
        // Demo mode is ended and the message cleared before adding starts.
        Button(
            onClick = { if (remote.demo) remote.endDemo(); remote.message = ""; remote.adding = true },
            modifier = Modifier.fillMaxWidth().height(54.dp),
        ) { Text("Find a device") }
    }
}
