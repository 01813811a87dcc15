package uk.co.evbenor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

// Shared "Back" button labels used by the About screen
object `ComposableSingletons$AboutKt` {
    /**
     * Created once and reused by every recomposition. It is untracked because the label captures
     * nothing that can change.
     */
    internal var `lambda$145820134`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 145820134,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "↩ Back",
                fontSize = 17.sp,
            )
        }
    ) as @Composable (RowScope.() -> Unit)
        private set

    /**
     * This is the same label as above, but a separate instance whose own key identifies its
     * composition group.
     */
    internal var `lambda$1644306949`: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        key = 1644306949,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "↩ Back",
                fontSize = 17.sp,
            )
        }
    ) as @Composable (RowScope.() -> Unit)
        private set
}
