/*
 * Gathers everything that differs by platform behind one interface built on Transport: gamepad and
 * controller screen, datagram links, mirroring, hands-free listening, scanning, saving and loading
 * text, certificate lookup and JPEG decoding. The can-flags, iphone and noGamepadWhy report what
 * this platform supports, so shared code needs no platform checks of its own.
 */
package uk.co.evbenor.remote

import androidx.compose.ui.graphics.ImageBitmap

interface Platform : Transport {
    fun gamepad(): Gamepad?

    fun controllerScreen(showing: Boolean)

    fun datagrams(host: String, port: Int): DatagramLink

    val iphone: Boolean

    val mirrorStart: String
    val mirrorStop: String

    fun licences(): String

    suspend fun certificateAt(address: String): String

    val handsFreeOnPhone: Boolean

    val phoneName: String

    fun forgetMirror()

    fun openWeb(address: String)
    fun readyMirror(device: Device, port: Int): String
    fun stopHandsFree()

    val canMirror: Boolean
    val canHandsFree: Boolean
    val canListen: Boolean
    val noGamepadWhy: String

    val version: String

    fun startHandsFree(onWake: (String) -> Unit, onTrouble: (String) -> Unit)
    fun save(text: String)
    fun load(): String
    fun scan(result: (String?) -> Unit)
    fun picture(jpeg: ByteArray): ImageBitmap?
    fun listen(result: (String?) -> Unit)
}
