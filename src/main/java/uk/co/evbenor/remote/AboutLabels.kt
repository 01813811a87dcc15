/*
 * Holds two shared composable back-button labels, each drawing "↩ Back" at 17 sp inside a caller's
 * RowScope.
 */
package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared "Back" button labels used by the About screen
object AboutLabels {
    internal var backLabel: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "↩ Back",
                fontSize = 17.sp,
            )
        }
        /**
         * The private setter lets only this object replace the lambda, so every caller reads the
         * same instance.
         */
        private set

    /**
     * Same content as backLabel but a separate property, so either could be reassigned within this
     * object without affecting the other.
     */
    internal var pageBackLabel: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "↩ Back",
                fontSize = 17.sp,
            )
        }
        private set
}
