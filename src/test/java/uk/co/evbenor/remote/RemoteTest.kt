/*
 * Tests Remote on its own, with a TestScope and a Platform that keeps saved JSON in a string and
 * answers requests itself. send logs each call in asked and then waits on gate, so a test can hold
 * every request until it calls complete. Each scope.runCurrent call runs what Remote has queued so
 * far. kept() decodes the last text Remote saved, so the saved state can be checked.
 */
package uk.co.evbenor.remote

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Remote's rules: its queue of requests, and renaming, choosing and removing devices.
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteTest {
    private val a = Device("https://192.168.0.2:8490", "a".repeat(64), "Lounge", "tv", "1".repeat(64))
    /**
     * b is the chosen device and is marked renamed, so its name counts as the user's own.
     */
    private val b = Device("https://192.168.0.3:8490", "b".repeat(64), "Den", "pc", "2".repeat(64), renamed = true)

    /** Keeps what is saved, and answers every request when [gate] lets it. */
    private class Phone(saved: Saved) : Platform {
        // load returns this text and save replaces it, so kept() always sees Remote's latest
        // write.
        var stored = json.encodeToString(Saved.serializer(), saved)
        val asked = mutableListOf<String>()
        // A deferred built with a value is already complete, so send returns at once unless a test
        // installs a fresh one.
        var gate = CompletableDeferred(Unit)
        var forgotMirror = 0
        var name = "Den"

        override suspend fun send(url: String, body: String?, cookie: String?, fingerprint: String): Reply {
            // Each entry is the path after /api/phone/ followed by the body, for example
            // key{"key":"k0"}.
            asked += url.substringAfter("/api/phone/") + (body ?: "")
            gate.await()
            // connect hands back the sid=1 cookie, and shortcuts reports name, so changing
            // phone.name changes what the next refresh reads.
            return when {
                url.endsWith("connect") -> Reply(200, "{}", "sid=1")
                url.endsWith("shortcuts") -> Reply(200, """{"name":"$name"}""")
                else -> Reply(200, "{}")
            }
        }
        override fun load() = stored
        override fun save(text: String) { stored = text }
        override fun forgetMirror() { forgotMirror++ }
        // The remaining members do nothing and answer with null, empty, false or Unit.
        override fun gamepad(): Gamepad? = null
        override fun controllerScreen(showing: Boolean) = Unit
        override fun datagrams(host: String, port: Int) = NoDatagrams
        override val iphone = false
        override val mirrorStart = ""
        override val mirrorStop = ""
        override fun licences() = ""
        override suspend fun certificateAt(address: String) = ""
        override val handsFreeOnPhone = false
        override val phoneName = "Phone"
        override fun openWeb(address: String) = Unit
        override fun readyMirror(device: Device, port: Int) = ""
        override fun stopHandsFree() = Unit
        override val canMirror = false
        override val canHandsFree = false
        override val canListen = false
        override val noGamepadWhy = ""
        override val version = ""
        override fun startHandsFree(onWake: (String) -> Unit, onTrouble: (String) -> Unit) = Unit
        override fun scan(result: (String?) -> Unit) = Unit
        override fun picture(jpeg: ByteArray) = null
        override fun listen(result: (String?) -> Unit) = Unit
    }

    private val scope = TestScope()
    private val phone = Phone(Saved(devices = listOf(a, b), chosen = b.address))
    private val remote = Remote(phone, scope)
    private fun kept() = json.decodeFromString(Saved.serializer(), phone.stored)

    @Test fun requestsGoOneAtATimeAndAPileUpIsDropped() {
        phone.gate = CompletableDeferred()
        repeat(9) { remote.press("k$it") }
        scope.runCurrent()
        // The first is connecting and five wait behind it; the last three were dropped.
        assertEquals(listOf("connect"), phone.asked.map { it.substringBefore('{') })
        phone.gate.complete(Unit)
        scope.runCurrent()
        // Once released, asked holds connect, then k0 to k5 in the order they were pressed. k6 to
        // k8 are never sent.
        assertEquals((0..5).map { "key" + """{"key":"k$it"}""" }, phone.asked.drop(1))
        // A press made after the queue has drained is sent normally, so only a pile-up is dropped.
        remote.press("later")
        scope.runCurrent()
        assertEquals("key" + """{"key":"later"}""", phone.asked.last())
    }

    @Test fun theChosenDeviceFallsBackToTheFirst() {
        assertEquals(b, remote.device)
        remote.remove(b)
        assertEquals(a, remote.device)
        assertEquals(listOf(a), kept().devices)
        // Removing the chosen device also calls forgetMirror exactly once.
        assertEquals(1, phone.forgotMirror)
    }

    @Test fun renamingKeepsTheUsersNameUntilItIsCleared() {
        remote.callIt(a, "  ${"x".repeat(70)}  ")
        // Worked example: two spaces, 70 x's and two spaces become 70 x's after trimming, then the
        // first 60 of them, with renamed set.
        assertEquals(a.copy(name = "x".repeat(60), renamed = true), kept().devices[0])
        // A blank name hands the name back to the TV or PC, which refreshes the chosen one.
        remote.callIt(b, " ")
        scope.runCurrent()
        phone.name = "Study"
        // The blank rename's refresh ran before the name changed and so read "Den". b therefore
        // matches itself with only renamed cleared, until refresh reads "Study".
        assertEquals(b.copy(renamed = false), kept().devices[1])
        remote.refresh()
        scope.runCurrent()
        assertEquals("Study", kept().devices[1].name)
        assertFalse(kept().devices[1].renamed)
    }

    @Test fun choosingAnotherDeviceStartsItsListsAfresh() {
        // The shortcuts reply carries a's own name, so the refresh leaves a equal to itself for
        // the final check.
        phone.name = a.name
        remote.choose(a)
        assertEquals(a.address, kept().chosen)
        // The old device's lists are cleared at once, before the new shortcuts request has even
        // run.
        assertEquals(Shortcuts(), remote.shortcuts)
        scope.runCurrent()
        assertTrue(phone.asked.last().startsWith("shortcuts"))
        // The demo leaves the saved devices alone.
        remote.startDemo()
        remote.choose(b)
        remote.remove(a)
        // After choose and remove inside the demo, the demo must be off.
        assertFalse(remote.demo)
        assertEquals(listOf(a, b), kept().devices)
    }
}
