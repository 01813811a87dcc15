// Stand-in for the TV's side of screen mirroring, for tests: a TLS server with the TV's
// certificate that checks each phone's hello key, answers it, then reads and counts the frames it
// is sent in the broadcast/Mirror format, keeping the sound, until BYE or the end of the stream.
package stubs

import uk.co.evbenor.remote.broadcast.Mirror
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class MirrorReceiver(
    tls: SSLContext,
    host: String,
    private val knows: (String) -> Boolean,
) : Closeable {
    private val server = tls.serverSocketFactory.createServerSocket(0, 8, InetAddress.getByName(host))
    val port: Int = server.localPort

    /** The keys phones greeted with, in order, let in or not. */
    val keys: MutableList<String> = CopyOnWriteArrayList()

    /** Frames read, by type. */
    val counts: MutableMap<Int, Int> = ConcurrentHashMap()

    /** VIDEO frames flagged as keyframes. */
    @Volatile var keyframes = 0
        private set

    @Volatile var bye = false
        private set

    @Volatile var videoConfig: Mirror.VideoConfig? = null
        private set

    /** The sound's rate and channels, from AUDIO_CONFIG. */
    @Volatile var audioConfig: Pair<Int, Int>? = null
        private set

    /** The sound of every AUDIO frame, in order. */
    val audio = ByteArrayOutputStream()

    private val open: MutableList<Socket> = CopyOnWriteArrayList()

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                open += socket
                thread(isDaemon = true) { take(socket) }
            }
        }
    }

    fun count(type: Int): Int = counts[type] ?: 0

    private fun take(socket: Socket) = socket.use {
        try {
            it.soTimeout = Mirror.SILENT_MS
            val input = DataInputStream(it.getInputStream())
            val hello = Mirror.helloStart(ByteArray(Mirror.HELLO_START).also(input::readFully)) ?: return
            val key = ByteArray(hello.length).also(input::readFully).decodeToString()
            keys += key
            val problem = if (knows(key)) "" else "This phone isn't paired with this TV any more. Pair it again."
            it.getOutputStream().write(Mirror.answer(problem))
            if (problem.isNotEmpty()) return
            val head = ByteArray(Mirror.HEADER)
            while (true) {
                // The phone may close without a BYE; that ends it too.
                if (input.read(head, 0, 1) < 0) return
                input.readFully(head, 1, Mirror.HEADER - 1)
                val frame = Mirror.readHeader(head) ?: return
                val unit = ByteArray(frame.length).also(input::readFully)
                counts.merge(frame.type, 1, Int::plus)
                if (frame.type == Mirror.VIDEO && frame.flags and Mirror.KEYFRAME != 0) keyframes += 1
                if (frame.type == Mirror.VIDEO_CONFIG) videoConfig = Mirror.readVideoConfig(unit)
                if (frame.type == Mirror.AUDIO_CONFIG) audioConfig = Mirror.readAudioConfig(unit)
                if (frame.type == Mirror.AUDIO) synchronized(audio) { audio.write(unit) }
                if (frame.type == Mirror.BYE) {
                    bye = true
                    return
                }
            }
        } catch (_: IOException) {
            // A phone gone quiet or cut off: the TV drops it, as at the end of the stream.
        }
    }

    /** The TV going away: no more phones taken, and those mirroring are cut off. */
    override fun close() {
        server.close()
        open.forEach { it.close() }
    }
}
