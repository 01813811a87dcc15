package uk.co.evbenor.remote

import androidx.compose.runtime.DisposableEffectResult

// Stops the retro session when the controller screen is disposed.
class ControllerScreenRetroDisposable(val session: RetroSession) : DisposableEffectResult {
    /**
     * Runs on disposal, so the session does not outlive the screen.
     */
    override fun dispose() {
        session.stop()
    }
}
