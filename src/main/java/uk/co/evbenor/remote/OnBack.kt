package uk.co.evbenor.remote

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

// Runs onBack when the system back is pressed
@Composable
fun OnBack(onBack: () -> Unit) {
    // While this is composed, system back runs onBack instead of the default.
    BackHandler(onBack = onBack)
}
