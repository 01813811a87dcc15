package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val backText: @Composable RowScope.() -> Unit = { Text("\u2039 Back") }

/**
 * This is private to the file, so it does not clash with the tryAgainText in ControllerScreen.kt.
 */
private val tryAgainText: @Composable RowScope.() -> Unit = { Text("Try again") }
