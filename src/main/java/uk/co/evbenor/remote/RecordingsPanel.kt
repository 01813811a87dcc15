package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val wholeSeriesLinkText: @Composable RowScope.() -> Unit = { Text("The whole series link") }

private val keepItText: @Composable RowScope.() -> Unit = { Text("Keep it") }

/**
 * It has no RowScope receiver, so it fits a text field's label slot rather than a button.
 */
private val adultPinLabel: @Composable () -> Unit = { Text("An adult's PIN") }
