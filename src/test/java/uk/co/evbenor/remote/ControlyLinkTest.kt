/*
 * Tests ControlyLink's pairing, sessions and error messages through a Transport lambda that
 * records each request in sent and pops the next reply from answers. Because replies are taken
 * front first, one per request, each test queues exactly the replies for the requests it expects,
 * and sent shows the order, bodies and cookies that went out. A session is made by a first request
 * carrying the device key, and its cookie is reused until a 401, which triggers one new session
 * and one retry. The problem helper runs a suspending call and expects a LinkProblem, so each test
 * can compare the message shown to the user.
 */
package uk.co.evbenor.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// ControlyLink's pairing, sessions and refusals, through a Transport that answers as told.
@RunWith(RobolectricTestRunner::class)
class ControlyLinkTest {
    /**
     * One recorded request: where it went, its body and the cookie sent with it.
     */
    private class Sent(val url: String, val body: String?, val cookie: String?)

    private val sent = mutableListOf<Sent>()
    private val answers = ArrayDeque<Reply>()
    private val link = ControlyLink { url, body, cookie, _ ->
        sent += Sent(url, body, cookie)
        answers.removeFirst()
    }
    /**
     * A 64-character fingerprint; the test at nothingIsSentUnencryptedOrUnpinned shows that a
     * two-character one is refused.
     */
    private val print = "f".repeat(64)
    private val tv = Device("https://192.168.0.20:8490", "k".repeat(64), "Lounge", "tv", print)

    /**
     * Runs the suspending block on the test thread and returns the LinkProblem it must throw.
     */
    private fun problem(block: suspend () -> Unit): LinkProblem =
        assertThrows(LinkProblem::class.java) { runBlocking { block() } }

    @Test fun pairingSendsTheCodeOrElseThePinAndChecksWhatComesBack() = runBlocking {
        // The 70-character name comes back cut to 60.
        answers += Reply(200, """{"key":"${"k".repeat(64)}","name":"${"N".repeat(70)}","kind":"pc"}""")
        // Given both a code and a PIN, only the code is sent.
        val paired = link.pair(tv.address, "Phone", print, code = "abcd1234", pin = "99")
        assertEquals("""{"code":"abcd1234","name":"Phone"}""", sent.single().body)
        assertEquals("N".repeat(60) to "pc", paired.name to paired.kind)

        // With no name and an unknown kind, pairing falls back to "Controly TV" and "tv".
        answers += Reply(200, """{"key":"${"k".repeat(64)}","kind":"box"}""")
        val unnamed = link.pair(tv.address, "Phone", print, pin = "")
        assertEquals("""{"pin":"","name":"Phone"}""", sent.last().body)
        assertEquals("Controly TV" to "tv", unnamed.name to unnamed.kind)

        // A key that isn't 64 characters long makes the pairing fail.
        answers += Reply(200, """{"key":"short"}""")
        assertEquals("That didn't look like a Controly TV or PC.", problem { link.pair(tv.address, "P", print, "abcd1234") }.message)
        // A 403 asking for the main PIN becomes an "Update Controly TV" message.
        answers += Reply(403, """{"error":"Enter the main PIN."}""")
        assertTrue(problem { link.pair(tv.address, "P", print, pin = "1") }.message!!.startsWith("Update Controly TV"))
    }

    /**
     * An http address and a short fingerprint are refused at pairing, an empty stored fingerprint
     * is reported as unpaired, and the empty sent list shows none of these reached the transport.
     */
    @Test fun nothingIsSentUnencryptedOrUnpinned() {
        assertEquals("The connection couldn't be encrypted, so nothing was sent.", problem { link.pair("http://192.168.0.20:80", "P", print, "abcd1234") }.message)
        assertEquals("The connection couldn't be encrypted, so nothing was sent.", problem { link.pair(tv.address, "P", "ab", "abcd1234") }.message)
        val old = problem { link.key(tv.copy(fingerprint = ""), "up") }
        assertTrue(old.unpaired && old.message!!.startsWith("Pair Lounge again"))
        assertTrue(sent.isEmpty())
    }

    @Test fun aSessionIsMadeOnceAndRenewedOnceWhenItExpires() = runBlocking {
        // Three replies: the session, with its cookie, then the key, then the text.
        answers += listOf(Reply(200, "{}", "sid=abc; Path=/"), Reply(200, """{"ok":true}"""), Reply(200, "{}"))
        link.key(tv, "up")
        link.type(tv, "hello")
        // The first request has no cookie; later ones send only "sid=abc", without Path.
        assertEquals(listOf(null, "sid=abc", "sid=abc"), sent.map { it.cookie })
        assertEquals("""{"key":"${tv.key}"}""", sent[0].body)

        // A 401 leads to a new session request without a cookie, then a retry with the new cookie,
        // so requests 4 to 6 carry old, none, new.
        answers += listOf(Reply(401, ""), Reply(200, "{}", "sid=new"), Reply(200, "{}"))
        link.key(tv, "down")
        assertEquals(listOf("sid=abc", null, "sid=new"), sent.drop(3).map { it.cookie })

        // A second 401 straight after reconnecting is a refusal, not a loop.
        answers += listOf(Reply(401, ""), Reply(200, "{}", "sid=again"), Reply(401, ""))
        assertEquals("That didn't work (401).", problem { link.key(tv, "left") }.message)
        // Three rounds of three requests: a retry after a new session is only tried once.
        assertEquals(9, sent.size)
    }

    @Test fun refusalsCarryTheirReason() {
        // forget drops the session, so every case starts with a new session ("sid=1") before its
        // own replies.
        fun refused(vararg replies: Reply): LinkProblem {
            link.forget(tv)
            answers += Reply(200, "{}", "sid=1")
            answers += replies
            return problem { link.key(tv, "up") }
        }
        // A 404, and a 400 whose error is "login", both ask for an update; any other 400 error is
        // shown as it is.
        assertTrue(refused(Reply(404, "")).message!!.startsWith("Update Controly TV"))
        assertTrue(refused(Reply(400, """{"error":"login"}""")).message!!.startsWith("Update Controly TV"))
        assertEquals("No such key.", refused(Reply(400, """{"error":"No such key."}""")).message)
        assertEquals("That didn't work (500).", refused(Reply(500, "oops")).message)
        // A 200 with ok false shows its message, or the plain refusal when it has none.
        assertEquals("It's asleep.", refused(Reply(200, """{"ok":false,"message":"It's asleep."}""")).message)
        assertEquals("That didn't work.", refused(Reply(200, """{"ok":false}""")).message)

        link.forget(tv)
        // With the session dropped, a 401 to the session request means the TV no longer knows this
        // phone.
        answers += Reply(401, "")
        val unpaired = problem { link.key(tv, "up") }
        assertTrue(unpaired.unpaired && unpaired.message == "This phone isn't paired with Lounge any more. Pair it again.")
        answers += Reply(200, "{}")
        assertEquals("That didn't work.", problem { link.key(tv, "up") }.message)
    }

    @Test fun transportFailuresBecomeTheUsersMessage() {
        // A transport IOException becomes "Can't reach it."; a LinkProblem thrown by the transport
        // keeps its own message.
        val broken = ControlyLink { _, _, _, _ -> throw java.io.IOException("refused") }
        assertTrue(problem { broken.key(tv, "up") }.message!!.startsWith("Can't reach it."))
        val pinned = ControlyLink { _, _, _, _ -> throw LinkProblem(OTHER_CERTIFICATE) }
        assertEquals(OTHER_CERTIFICATE, problem { pinned.key(tv, "up") }.message)
        // A session, then a list reply whose buttons aren't a list.
        answers += listOf(Reply(200, "{}", "sid=1"), Reply(200, """{"buttons":"not a list"}"""))
        assertEquals("The list couldn't be read.", problem { link.shortcuts(tv) }.message)
    }
}
