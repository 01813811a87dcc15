/*
 * Drives the controller screen through Compose touch input and checks what arrives at the other
 * end, using the OnPhone helpers (pair, tap, type, find, shows, until) for every step. One path
 * types a RetroArch address and port, expects the typed refusals first, then checks that presses
 * and stick moves reach RetroPadStandIn and that everything is let go on leaving. The other path
 * sets up Robolectric's Bluetooth shadows with permissions, an enabled adapter and one bonded,
 * named device, and HidHostStandIn records the registered app, the connected device and each
 * report. Results arrive asynchronously, so every check waits with until rather than asserting at
 * once.
 */
package uk.co.evbenor.remote

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.HidHostStandIn
import stubs.RetroPadStandIn

// Jobs 15 and 16: the controller, over Bluetooth and to RetroArch.
class ControllerTest : OnPhone() {
    /**
     * Waits for idle after the gesture so the app has handled it before the next check runs.
     */
    private fun touch(control: String, gesture: TouchInjectionScope.() -> Unit) {
        find(control).performTouchInput(gesture)
        app.waitForIdle()
    }

    @Test fun retroArchGetsPressesAndSticksAndIsReleasedOnLeaving() = RetroPadStandIn().use { retro ->
        pair()
        tap("Controller")
        tap("RetroArch")
        // Each triple is an address, a port and the message expected for it: a public address, a
        // word that isn't an address, and a home address with port 80.
        for ((address, port, problem) in listOf(
            Triple("8.8.8.8", "55400", "Type the TV's or PC's address"),
            Triple("abc", "55400", "Type the TV's or PC's address"),
            Triple("127.0.0.1", "80", "That port number isn't right."),
        )) {
            type("TV or PC address", address)
            type("Port", port)
            tap("Open the controller")
            shows(problem)
        }
        type("Port", retro.port.toString())
        tap("Player 1")
        tap("Open the controller")

        // RetroArch's B, its button 0, is the bottom face button.
        touch("Button B") { down(center) }
        // pressed(0) is the set of buttons held on the first pad, so exactly button 0 must be
        // down.
        until("B held at RetroArch") { retro.pressed(0) == setOf(0) }
        touch("Button B") { up() }
        until("B let go at RetroArch") { retro.pressed(0).isEmpty() }
        // The left stick pushed halfway right, and held while leaving.
        touch("Left stick") { down(1, center); moveBy(1, Offset(width / 4f, 0f)) }
        // Above 10_000 only asks that the push clearly arrived, not an exact value.
        until("the stick at RetroArch") { retro.axis(0, 0, 0) > 10_000 }
        // The stick is still held here, so leaving itself must send the release.
        tap("Leave the controller")
        until("all let go at RetroArch") {
            // Both axes of both sticks must be back at zero, not just the one that moved.
            retro.pressed(0).isEmpty() && (0..1).all { s -> (0..1).all { retro.axis(0, s, it) == 0 } }
        }
        shows("Open the controller")
    }

    // The controller follows the phone's sensor and says it can be turned sideways to play.
    @Test fun turningThePhoneSidewaysKeepsThePad() = RetroPadStandIn().use { retro ->
        pair()
        tap("Controller")
        tap("RetroArch")
        type("Port", retro.port.toString())
        tap("Open the controller")
        find("Button B")
        // Turning to landscape mid-session, then pressing, checks that the pad keeps working after
        // the configuration change.
        RuntimeEnvironment.setQualifiers("+land")
        touch("Button B") { down(center) }
        until("B held at RetroArch") { retro.pressed(0) == setOf(0) }
    }

    /**
     * HidHostStandIn takes the place of the HID host, so registration, connection and reports can
     * be read back.
     */
    @Config(shadows = [HidHostStandIn::class])
    @Test fun bluetoothRegistersConnectsAndSendsReports() {
        pair()
        val phone = app.activity.application
        shadowOf(phone).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = phone.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // setName gives the label that the "Connect to Lounge TV" button is found by.
        val tvSide = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(tvSide).setName("Lounge TV")
        shadowOf(adapter).setBondedDevices(setOf(tvSide))
        val host = HidHostStandIn.install()

        tap("Controller")
        tap("Connect to Lounge TV")
        assertEquals("Controly Remote", host.app?.name)
        assertEquals(tvSide, host.connected)
        touch("Button A") { down(center) }
        // Each report is a pair of an id and its bytes; A is bit 0 of the first byte, in a 7-byte
        // report.
        until("A pressed at the TV") { host.reports.lastOrNull()?.second?.let { it.size == 7 && it[0].toInt() and 1 == 1 } == true }
        touch("Button A") { up() }
        until("A let go at the TV") { host.reports.last().second[0].toInt() and 1 == 0 }
        // A tap on the d-pad's up arm, with no move: up (hat 0), then centred (hat 8).
        touch("Direction pad") { click(Offset(centerX, height / 6f)) }
        until("up pressed and let go at the TV") { host.reports.takeLast(2).map { it.second[2].toInt() } == listOf(0, 8) }
        // Every report sent during the test must use id 0 and be 7 bytes long.
        assertTrue(host.reports.all { it.first == 0 && it.second.size == 7 })
        tap("Leave the controller")
        until("the app to unregister") { host.app == null }
    }
}
