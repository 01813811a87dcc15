package uk.co.evbenor.remote

import androidx.compose.runtime.DisposableEffectResult

// Stops the pad when the controller screen is disposed.
class ControllerScreenBluetoothDisposable(val pad: Gamepad) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        pad.stop()
    }
}
