/*
 * Tests the plain functions that read pairing links, clean typed addresses, decide which hosts
 * count as home and format the security code. Each test gives inputs and compares the result or
 * the LinkProblem message, with no network involved.
 */
package uk.co.evbenor.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The address and pairing-link checks of Link.kt.
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * 64 characters, the fingerprint length the pairing link accepts.
     */
    private val print = "ab".repeat(32)

    @Test fun pairLinkGivesTheAppAddressCodeAndFingerprint() {
        // Spaces are trimmed; the app port and fingerprint come from the "#app=port.fingerprint"
        // part, replacing port 8080 and using https.
        val link = readPairLink(" http://192.168.0.20:8080/?pair=0123abcd#app=8490.$print ")
        assertEquals(PairLink("https://192.168.0.20:8490", "0123abcd", print), link)
        // Not on the home network, a short fingerprint, or a web address that only looks alike.
        assertNull(readPairLink("http://8.8.8.8:8080/?pair=0123abcd#app=8490.$print"))
        assertNull(readPairLink("http://192.168.0.20:8080/?pair=0123abcd#app=8490.abcd"))
        assertNull(readPairLink("https://example.com/?pair=0123abcd"))
        // A link with a pair code but no app part is the old form.
        assertTrue(isOldPairLink("http://192.168.0.20:8080/?pair=0123abcd"))
        assertFalse(isOldPairLink("http://192.168.0.20:8080/?pair=0123abcd#app=8490.$print"))
    }

    @Test fun typedAddressesAreCleanedOrRefusedWithTheirReason() {
        // The host is lowercased, the trailing slash dropped, and https added when no scheme is
        // typed.
        assertEquals("https://tv.local:8490", cleanAddress(" https://TV.local:8490/ "))
        assertEquals("https://10.0.0.5:1", cleanAddress("10.0.0.5:1"))
        fun why(typed: String) = assertThrows(LinkProblem::class.java) { cleanAddress(typed) }.message
        // 70000 is above the highest port, 65535.
        assertEquals("The number after the colon isn't right.", why("192.168.0.20:70000"))
        assertEquals("Only a TV or PC on your home network can be used.", why("example.com:8490"))
        // An address without a port gets the instructions instead.
        assertTrue(why("192.168.0.20")!!.startsWith("Type the address shown"))
    }

    @Test fun onlyHomeHostsCount() {
        // 10, 127, 192.168, 172.16 to 172.31 and 169.254 addresses count, as do single-word names
        // and .local names.
        listOf("10.1.2.3", "127.0.0.1", "192.168.1.1", "172.16.0.1", "172.31.255.255", "169.254.0.9", "livingroom", "tv.local")
            .forEach { assertTrue(it, isHomeHost(it)) }
        // Just outside those ranges, public names, a bare number, an empty host and an octet over
        // 255 don't count.
        listOf("172.32.0.1", "8.8.8.8", "192.169.0.1", "example.com", "1234", "", "256.1.1.1")
            .forEach { assertFalse(it, isHomeHost(it)) }
    }

    @Test fun securityCodeIsTheFirstTwelveInGroupsOfFour() {
        // "ab" repeated gives "ABABABABABAB" as the first twelve, uppercased and split by spaces.
        assertEquals("ABAB ABAB ABAB", securityCode(print))
    }
}
