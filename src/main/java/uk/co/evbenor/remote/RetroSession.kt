package uk.co.evbenor.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * Sends a [RetroSender]'s packets over a [DatagramLink] on its own coroutine,
 * reporting each new send error through [trouble]. The link is opened when the
 * session starts and closed when it ends; on [stop], everything the phone
 * touched is released before the link closes.
 */
class RetroSession(
    private val open: () -> DatagramLink,
    player: Int,
    private val trouble: (String) -> Unit,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val sender = RetroSender(player)
    private val changes = Channel<RetroState>(Channel.UNLIMITED)
    private val start = TimeSource.Monotonic.markNow()

    /**
     * The coroutine may run at once on another thread, so sender, changes and start must be
     * declared above this line to be set before it reads them.
     */
    val job: Job = scope.launch {
        // A link that fails to open is reported rather than thrown.
        val link = try {
            open()
        } catch (e: Exception) {
            trouble("The phone couldn't get ready to send. Check it is on your home Wi-Fi.")
            return@launch
        }
        var last = ""
        // Sends a packet and reports its error only when it differs from the last one.
        fun send(packet: ByteArray) {
            val error = link.send(packet)
            if (error != last) {
                last = error
                trouble(error)
            }
        }
        try {
            var running = true
            while (running) {
                // All queued states are taken in before a packet is asked for, so the sender works
                // from the newest state. Quick taps survive as queued presses.
                var result = changes.tryReceive()
                while (result.isSuccess) {
                    sender.change(result.getOrThrow())
                    result = changes.tryReceive()
                }
                // Closed is only seen once the buffer is empty, so every state sent before stop is
                // taken in.
                if (result.isClosed) running = false
                if (running) {
                    // Asks the sender for at most one packet every TICK.
                    sender.next(now())?.let(::send)
                    // TICK is well under GAP, so GAP sets the pace.
                    delay(TICK)
                }
            }
            // Release everything the phone touched before closing.
            sender.goodbye().forEach { send(it); delay(RetroSender.GAP) }
        } finally {
            // This also runs if the job is cancelled.
            link.close()
        }
    }

    private fun now() = start.elapsedNow().inWholeMilliseconds

    fun change(state: RetroState) {
        // The channel is unlimited, so the caller never blocks.
        changes.trySend(state)
    }

    fun stop() {
        // The loop ends once the pending changes have been taken in.
        changes.close()
    }

    private companion object {
        const val TICK = 5L
    }
}
