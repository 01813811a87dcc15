package uk.co.evbenor.remote

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

/**
 * Same shape as ScreensLambda4, but hands the same values on to screenLambda7.
 */
class ScreensLambda7(
    val remote: Remote,
    val user: User,
    val action: () -> Unit,
    val state: MutableState<*>,
    val stateB: MutableState<*>
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, i: Int): Any? {
        return screenLambda7(remote, user, action, state, stateB, composer, i)
    }
}
