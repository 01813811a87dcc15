package uk.co.evbenor.remote

import androidx.compose.runtime.DisposableEffectResult

// When the controller screen is disposed: clear the pad-showing state and tell
// the platform the controller screen is gone.
class ControllerScreenWholeDisposable(val remote: Remote) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before the platform call, so the flag is already false even if that call throws.
        remote.padShowing = false
        remote.platform.controllerScreen(false)
    }
}
