package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared labels for the mirroring start/stop button
object `ComposableSingletons$AndroidMirrorButtonKt` {
    /**
     * Created once and shared. It is untracked since the text is fixed. The name writes the key's
     * minus sign as an underscore.
     */
    internal var `lambda$_305457436`: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
            Text(
                text = "Stop mirroring",
                fontSize = 17.sp,
            )
        }
        private set

    internal var `lambda$_1055984339`: @Composable (RowScope.() -> Unit) = @Composable fun RowScope.() {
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
