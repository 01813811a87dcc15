package uk.co.evbenor.remote

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Keeps the block's captured values so invoke can pass them to controllerScreenBlock with the
 * column scope, composer and int it receives.
 */
class ControllerScreenLambda10(
    public val content: Function2<ColumnScope, *, Unit>,
    public val keyboard: SoftwareKeyboardController,
    public val remote: Remote,
    public val onValue: Function1<*, Unit?>,
    public val stateA: MutableState<*>,
    public val stateB: MutableState<*>,
    public val stateC: MutableState<*>,
    public val stateD: MutableState<*>,
    public val stateE: MutableState<*>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Captures go first, then the three arguments, in order.
     */
    override fun invoke(
        p1: ColumnScope,
        p2: Composer,
        p3: Int,
    ): Unit = controllerScreenBlock(
        content,
        keyboard,
        remote,
        onValue,
        stateA,
        stateB,
        stateC,
        stateD,
        stateE,
        p1,
        p2,
        p3,
    )
}
