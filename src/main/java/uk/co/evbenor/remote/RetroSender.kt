package uk.co.evbenor.remote

import kotlin.collections.ArrayDeque

/**
 * Decides which packet to send RetroArch next: queued button changes first,
 * then stick axes that differ from what was last told, then repeats of what
 * was told, then a zero for each control never told anything.
 */
class RetroSender(private val player: Int) {
    /**
     * For each control: the value last said, when it was said, how many of REPEATS are done, and
     * when it last went out.
     */
    private val told = HashMap<RetroControl, Told>()
    private val presses = ArrayDeque<Pair<RetroControl, Int>>()
    private val wanted = HashMap<RetroControl, Int>()

    // Every control, to be zeroed once unless it has been told something first.
    private val unsaid = ArrayDeque(retroControls)
    // Every control the phone has changed; these are released on goodbye.
    private val touched = LinkedHashSet<RetroControl>()

    private var sentAt: Long? = null

    /** Takes in the state wanted on the screen from now on. */
    fun change(state: RetroState) {
        for (control in retroControls) {
            val value = state.value(control)
            // A control with no wanted value counts as zero, so an all-zero state changes nothing.
            if (value != wanted[control] ?: 0) {
                wanted[control] = value
                touched.add(control)
                // Each button change is queued, so a quick tap is still sent
                // even if it is undone before it goes out.
                if (control.device == JOYPAD) presses.addLast(control to value)
            }
        }
    }

    /** The next packet to send, or null when nothing is due or the last one went out less than [GAP] ago. */
    fun next(now: Long): ByteArray? {
        if (sentAt?.let { now - it < GAP } == true) return null
        // The first source that has something wins; only a packet actually returned holds off the
        // next one for GAP.
        return (pressed(now) ?: moved(now) ?: again(now) ?: cleared(now))?.also { sentAt = now }
    }

    private fun say(control: RetroControl, value: Int, now: Long, repeats: Int = 0): ByteArray {
        // Saying a value restarts its repeat schedule from now.
        told[control] = Told(value, now, repeats, now)
        return retroPacket(player, control, value)
    }

    // Queued button changes, oldest first.
    private fun pressed(now: Long): ByteArray? {
        val (control, value) = presses.removeFirstOrNull() ?: return null
        return say(control, value, now)
    }

    // The stick axis whose wanted value differs from what was told, the one
    // sent least recently first.
    private fun moved(now: Long): ByteArray? {
        // A missing value counts as zero. An axis never sent sorts as -1, so it goes ahead of any
        // that has been sent.
        val control = stickControls.filter { wanted[it] ?: 0 != told[it]?.value ?: 0 }
            .minByOrNull { told[it]?.last ?: -1L } ?: return null
        return say(control, wanted[control] ?: 0, now)
    }

    // Repeats what was told: once after each of REPEATS since it was said,
    // then every HELD_EVERY while it stays non-zero. The control repeated
    // least recently goes first.
    private fun again(now: Long): ByteArray? {
        val control = retroControls.filter { control ->
            val t = told[control] ?: return@filter false
            // With REPEATS of 100 and 350, a value said at 0 goes out again at 100 and 350, then
            // every 500 after the last send while it is non-zero.
            if (t.repeats < REPEATS.size) now - t.since >= REPEATS[t.repeats]
            else t.value != 0 && now - t.last >= HELD_EVERY
        }.minByOrNull { told.getValue(it).last } ?: return null
        val t = told.getValue(control)
        if (t.repeats < REPEATS.size) t.repeats++
        t.last = now
        // The packet is built without say, so since stays put and the schedule carries on.
        return retroPacket(player, control, t.value)
    }

    // A zero, once, for each control not yet told anything; it is not repeated.
    private fun cleared(now: Long): ByteArray? {
        while (true) {
            val control = unsaid.removeFirstOrNull() ?: return null
            // Marking all repeats done stops this zero from being said again, since zeros are not
            // held.
            if (control !in told) return say(control, 0, now, repeats = REPEATS.size)
        }
    }

    /**
     * Release packets for every control the phone has touched, three times
     * over. Pending presses are dropped.
     */
    fun goodbye(): List<ByteArray> {
        presses.clear()
        val released = touched.map { retroPacket(player, it, 0) }
        return released + released + released
    }

    private class Told(var value: Int, val since: Long, var repeats: Int, var last: Long)

    companion object {
        /** Least time between two packets, in milliseconds. */
        const val GAP = 25L

        /** Delays after which a told value is said again, in milliseconds. */
        val REPEATS = longArrayOf(100, 350)

        /** How often a non-zero value is said again after those, in milliseconds. */
        const val HELD_EVERY = 500L
    }
}
