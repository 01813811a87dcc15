/*
 * Drives MainActivity's first screens against the TV object from OnPhone: pairing by hand, pairing
 * from a scanned QR link, the demo, and the paired device surviving a recreated activity. Each
 * test advances the Compose clock 2000 ms before it expects the start page. It then reads
 * tv.requests and tv.keys to prove that nothing reaches the TV until the user accepts the security
 * code.
 */
package uk.co.evbenor.remote

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// Jobs 1 to 4: the start, pairing by the QR code and by hand, the demo, and the kept device list.
class PairingTest : OnPhone() {
    // What the zxing scanner hands back, as it would.
    private fun scanned(text: String) {
        // Tapping starts the scanner for a result. The intent the app started is popped and
        // answered with RESULT_OK and a SCAN_RESULT extra, on the activity's own thread.
        tap("Scan the QR code")
        app.activityRule.scenario.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        }
    }

    @Test fun byHandAfterTheSplashWithItsMistakes() {
        shows("Controly Remote")
        app.mainClock.advanceTimeBy(2000)
        type("App address, such as 192.168.0.20:8490", "example.com:8490")
        type("Main PIN of the TV or PC", tv.mainPin)
        tap("Next")
        shows("Only a TV or PC on your home network can be used.")
        type("App address, such as 192.168.0.20:8490", tv.address)
        type("Main PIN of the TV or PC", "")
        tap("Next")
        shows("Type the main PIN of that TV or PC.")
        type("Main PIN of the TV or PC", tv.mainPin)
        tap("Next")
        // The code worked out from the TV's fingerprint must show before any request goes out.
        // Answering "It's different" backs out with tv.requests still empty.
        shows(securityCode(tv.fingerprint))
        tap("It's different")
        shows("Nothing was sent.")
        assertTrue(tv.requests.isEmpty())
        tap("Next")
        tap("It matches: pair")
        shows("Stand-in TV")
        assertEquals("/api/phone/pair", tv.requests.first().path)
        // Only the first body value is compared, with its JSON quotes trimmed, so the PIN must
        // stay the first field of the pair request.
        assertEquals(listOf(tv.mainPin), tv.requests.first().body!!.map { it.value.toString().trim('"') }.take(1))
    }

    @Test fun byTheQrCodeWithItsMistakes() {
        app.mainClock.advanceTimeBy(2000)
        scanned("https://example.com/")
        shows("That isn't a Controly pairing code.")
        // Cutting the link at '#' drops everything after it, and the app must answer with the
        // update message rather than the not-a-pairing-code one.
        scanned(tv.pairLink.substringBefore('#'))
        shows("Update Controly TV on that TV or PC first, then show a new code.")
        scanned(tv.pairLink.replace(tv.pairingCode, "0".repeat(16)))
        shows("That pairing code isn't this TV's.")
        // A wrong fingerprint must be refused before any key is stored, as the next line checks.
        scanned(tv.pairLink.replace(tv.fingerprint, "0".repeat(64)))
        shows(OTHER_CERTIFICATE)
        assertTrue(tv.keys.isEmpty())
        scanned(tv.pairLink)
        shows("Stand-in TV")
        assertEquals(tv.pairingCode, tv.requests.last { it.path == "/api/phone/pair" }.body!!["code"].toString().trim('"'))
        assertEquals(1, tv.keys.size)
    }

    @Test fun theDemoDrivesThePretendTv() {
        app.mainClock.advanceTimeBy(2000)
        tap("Try a demo without a TV")
        tap("Remote")
        tap("Up")
        shows("Demo: a TV would get \u201cup\u201d.")
        tap("Leave demo")
        shows("Scan the QR code")
        assertTrue(tv.requests.isEmpty())
    }

    @Test fun thePairedDeviceIsThereAfterARestart() {
        pair()
        // Recreating the activity rebuilds its screens, so the Menu must come back with the device
        // rather than the pairing start.
        app.activityRule.scenario.recreate()
        app.mainClock.advanceTimeBy(2000)
        shows("Stand-in TV")
        assertTrue(showsNo("Scan the QR code"))
    }
}
