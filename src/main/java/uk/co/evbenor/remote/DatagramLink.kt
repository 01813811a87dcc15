package uk.co.evbenor.remote

// A link that sends raw datagrams to a device.
interface DatagramLink {
    // Send one datagram. Returns empty when it was sent, or a reason it could not be.
    fun send(data: ByteArray): String

    // Release the link.
    fun close()
}
