package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals are built once, so every recomposition reuses the same lambda. The RowScope
 * receiver fits a Material3 button's content slot.
 */
private val letTheTvOrPcFindThisPhone: @Composable RowScope.() -> Unit = { Text("Let the TV or PC find this phone") }

private val tryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }

/**
 * A plain () -> Unit with no RowScope, so it fits a text field's label slot.
 */
private val ipAddressLabel: @Composable () -> Unit = { Text("IP address of the TV or PC") }

private val portLabel: @Composable () -> Unit = { Text("Port (usually 55400)") }

private val showControllerText: @Composable RowScope.() -> Unit = { Text("Show the controller") }

private val closeGameText: @Composable RowScope.() -> Unit = { Text("Close game") }

private val keepPlayingText: @Composable RowScope.() -> Unit = { Text("Keep playing") }

private val closeGameTitle: @Composable () -> Unit = { Text("Close the game?") }

private val closeGameMessage: @Composable () -> Unit = {
    Text("You'll go back to Controly to choose another. Save first if the game needs it.")
}
