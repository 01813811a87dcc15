package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared labels for the mirroring start/stop button
object MirrorButtonLabels {
    /**
     * Created once and shared. It is untracked since the text is fixed.
     */
    internal var stopLabel: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Stop mirroring",
                fontSize = 17.sp,
            )
        }
        private set

    internal var startLabel: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Start mirroring",
                fontSize = 17.sp,
            )
        }
        /**
         * The private setter stops outside code from replacing either shared label.
         */
        private set
}
