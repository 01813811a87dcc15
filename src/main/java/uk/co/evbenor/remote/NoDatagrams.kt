package uk.co.evbenor.remote

// A DatagramLink that sends nothing
object NoDatagrams : DatagramLink {
    /**
     * Every send returns an empty string and ignores the data.
     */
    override fun send(data: ByteArray): String = ""
    override fun close() {}
}
