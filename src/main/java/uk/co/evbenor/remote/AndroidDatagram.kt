package uk.co.evbenor.remote

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Sends datagrams over UDP to one host and port. */
class AndroidDatagram(private val host: String, private val port: Int) : DatagramLink {
    private val socket = DatagramSocket()

    // Looked up on the first send, so on the sending thread rather than the one that made this.
    private val address by lazy { InetAddress.getByName(host) }

    override fun send(data: ByteArray): String = try {
        socket.send(DatagramPacket(data, data.size, address, port))
        ""
    } catch (e: IOException) {
        "Nothing could be sent to $host. Check the phone is on your home Wi-Fi."
    }

    override fun close() = socket.close()
}
