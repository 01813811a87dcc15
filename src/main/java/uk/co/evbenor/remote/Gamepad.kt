package uk.co.evbenor.remote

/** The phone as a game controller for a TV or PC. */
interface Gamepad {
    /** Starts, or tries again, telling [status] of every change. */
    fun start(status: (GamepadStatus) -> Unit)

    /** Sends one report from [PadState.report] to the connected TV or PC. */
    fun send(report: ByteArray)

    /** Lets nearby TVs and PCs find the phone for a while. */
    fun makeVisible()

    /** Connects to a device already paired, by its address. */
    fun connect(address: String)

    /** Lets go of everything; nothing more is reported. */
    fun release()

    fun stop() = release()
}
