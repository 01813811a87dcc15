package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so these can be passed
 * directly as button content. Only some set 17.sp; the rest use the theme's size.
 */
val backButtonText: @Composable RowScope.() -> Unit = { Text("‹ Back", fontSize = 17.sp) }
val chooseWatcherText: @Composable RowScope.() -> Unit = { Text("Choose who's watching", fontSize = 17.sp) }
val tryAgainButtonText: @Composable RowScope.() -> Unit = { Text("Try again") }
/**
 * No receiver here, so this fits the placeholder or label slot of a text field, not button
 * content.
 */
val filmNameHint = @Composable { Text("Name of a film or series") }
val searchButtonText: @Composable RowScope.() -> Unit = { Text("Search", fontSize = 17.sp) }
val tryAgainDialogText: @Composable RowScope.() -> Unit = { Text("Try again") }
val signOutButtonText: @Composable RowScope.() -> Unit = { Text("Sign out") }
val signInButtonText: @Composable RowScope.() -> Unit = { Text("Sign in") }
val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }
val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
val nameDeviceHint = @Composable { Text("Name this device") }
val nameFieldLabel = @Composable { Text("Name") }
val addDeviceButtonText: @Composable RowScope.() -> Unit = { Text("＋ Add a device", fontSize = 17.sp) }
val deleteButtonText: @Composable RowScope.() -> Unit = { Text("Delete") }
