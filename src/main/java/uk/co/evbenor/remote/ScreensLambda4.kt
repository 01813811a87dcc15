package uk.co.evbenor.remote

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Bundles captured values so the screen fits where a (Composer, Int) function is expected.
 */
class ScreensLambda4(
    val remote: Remote,
    val user: User,
    val action: () -> Unit,
    val state: MutableState<*>,
    val stateB: MutableState<*>
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, i: Int): Any? {
        return screenLambda4(remote, user, action, state, stateB, composer, i)
    }
}
