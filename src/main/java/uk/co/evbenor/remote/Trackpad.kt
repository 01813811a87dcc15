package uk.co.evbenor.remote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * With no receiver, this fits a text field's placeholder or label slot.
 */
val typeIntoPageText = @Composable { Text("Type into the web page") }
