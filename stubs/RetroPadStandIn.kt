// A stand-in for RetroArch's network RetroPad, for tests: it listens for UDP on loopback, reads
// each twenty-byte packet (player, device, index and id as little-endian 32-bit integers, then a
// 16-bit value) and keeps what each player holds, as RetroArch would read it.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Players are numbered from 0, as on the wire: the app's Player 1 is 0. */
class RetroPadStandIn(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())
    private val buttons = HashMap<Int, Int>()
    private val axes = HashMap<List<Int>, Int>()
    private var count = 0

    /** The port it listens on, chosen by the system when 0 was asked for. */
    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "RetroPadStandIn") {
            val buffer = ByteArray(64)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    if (packet.length == 20) take(ByteBuffer.wrap(buffer, 0, 20).order(ByteOrder.LITTLE_ENDIAN))
                }
            } catch (closed: SocketException) {
                // close() ends the wait.
            }
        }
    }

    @Synchronized private fun take(packet: ByteBuffer) {
        val player = packet.int
        val device = packet.int
        val index = packet.int
        val id = packet.int
        val value = packet.short.toInt()
        when (device) {
            // The joypad: id is the button, any value but 0 holds it.
            1 -> if (id in 0..15) {
                val bits = buttons[player] ?: 0
                buttons[player] = if (value != 0) bits or (1 shl id) else bits and (1 shl id).inv()
            }
            // The analog sticks: index is the stick (0 left, 1 right), id the axis (0 x, 1 y).
            5 -> axes[listOf(player, index, id)] = value
        }
        count++
    }

    /** The buttons the player holds, by RetroArch's numbers. */
    @Synchronized fun pressed(player: Int): Set<Int> =
        (0..15).filter { (buttons[player] ?: 0) and (1 shl it) != 0 }.toSet()

    /** Where the stick's axis stands, from -32768 to 32767. */
    @Synchronized fun axis(player: Int, index: Int, id: Int): Int = axes[listOf(player, index, id)] ?: 0

    /** How many packets were read. */
    @get:Synchronized val packets: Int get() = count

    override fun close() = socket.close()
}
