/*
 * Holds fixed composable lambdas that draw the app's button and field labels and its splash
 * screen, each built once when the object is first used. Callers pass a property wherever a
 * composable slot with the matching receiver is expected.
 */
package uk.co.evbenor.remote

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * The non-capturing composable lambdas used in the app's composition.
 *
 * Storing them as properties lets each lambda instance be created once and reused
 * instead of being reallocated on every recomposition.
 */
internal object AppLabels {
    @JvmField
    internal val splashLambda: @Composable AnimatedVisibilityScope.() -> Unit = { SplashScreen() }

    /**
     * RowScope receivers like this one match the content slot of Material 3 buttons, which lay out
     * their content in a Row.
     */
    @JvmField
    internal val leaveDemoLambda: @Composable RowScope.() -> Unit = { Text("Leave demo") }

    /**
     * An explicit fontSize overrides the surrounding text style, so this label draws at 18 sp
     * whatever the button's default is.
     */
    @JvmField
    internal val scanQrLambda: @Composable RowScope.() -> Unit = { Text("Scan the QR code", fontSize = 18.sp) }

    @JvmField
    internal val appAddressLambda: @Composable () -> Unit = { Text("App address, such as 192.168.0.20:8490") }

    @JvmField
    internal val mainPinLambda: @Composable () -> Unit = { Text("Main PIN of the TV or PC") }

    @JvmField
    internal val nextLambda: @Composable RowScope.() -> Unit = { Text("Next") }

    @JvmField
    internal val matchesPairLambda: @Composable RowScope.() -> Unit = { Text("It matches: pair") }

    @JvmField
    internal val differentLambda: @Composable RowScope.() -> Unit = { Text("It's different") }

    @JvmField
    internal val cancelLambda: @Composable RowScope.() -> Unit = { Text("Cancel") }

    @JvmField
    internal val demoWithoutTvLambda: @Composable RowScope.() -> Unit = { Text("Try a demo without a TV") }

    @JvmField
    internal val aboutLambda: @Composable RowScope.() -> Unit = { Text("About, privacy and terms") }

    @JvmField
    internal val switchOnLambda: @Composable RowScope.() -> Unit = { Text("Switch it on") }

    @JvmField
    internal val notNowLambda: @Composable RowScope.() -> Unit = { Text("Not now") }

    @JvmField
    internal val hideKeyboardLambda: @Composable RowScope.() -> Unit = { Text("\u2304 Hide the keyboard", fontSize = 16.sp) }

    @JvmField
    internal val textToSendLabelLambda: @Composable () -> Unit = { Text("Text to send") }

    @JvmField
    internal val sendLambda: @Composable RowScope.() -> Unit = { Text("Send", fontSize = 17.sp) }

    @JvmField
    internal val onLambda: @Composable RowScope.() -> Unit = { Text("On") }

    @JvmField
    internal val offLambda: @Composable RowScope.() -> Unit = { Text("Off") }
}
