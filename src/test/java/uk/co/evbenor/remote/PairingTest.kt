package uk.co.evbenor.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Jobs 1 to 3: the start, and pairing by hand.
class PairingTest : OnPhone() {
    @Test fun startsWithTheSplashThenPairsByHand() {
        shows("Controly Remote")
        pair()
        assertEquals("/api/phone/pair", tv.requests.first().path)
        assertEquals(tv.mainPin, tv.requests.first().body!!["pin"].toString().trim('"'))
        assertTrue(tv.keys.isNotEmpty())
    }
}
