package uk.co.evbenor.remote

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stubs.StandInEncoder
import stubs.StandInPlaybackCapture
import stubs.StandInProjection
import uk.co.evbenor.remote.broadcast.Mirror
import java.nio.ByteBuffer

// Job 23: Menu > Cast, mirroring this phone to the stand-in TV.
@Config(shadows = [StandInProjection::class, StandInEncoder::class, StandInPlaybackCapture::class])
class MirrorTest : OnPhone() {
    private var service: ServiceController<MirrorService>? = null

    // The system ends the service with the test, so none is left running into the next.
    @After fun endService() {
        service?.destroy()
    }

    /** From the Cast page: Start mirroring, the permissions and the consent, then the system starting the service. */
    @Suppress("DEPRECATION") // how the system hands back the permission answers
    private fun startMirroring() {
        val activity = app.activity
        tap("Start mirroring")
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        app.waitForIdle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        val manager = activity.getSystemService(MediaProjectionManager::class.java)!!
        assertEquals(manager.createScreenCaptureIntent().component, consent.intent.component)
        // What the system's consent screen gives back: the projection's token.
        val token = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, token)
        app.waitForIdle()
        val started = shadowOf(activity).nextStartedService
        assertEquals(MirrorService::class.java.name, started.component?.className)
        service = Robolectric.buildService(MirrorService::class.java, started).create().startCommand(0, 1)
    }

    /** Byte [at] of a 1 kHz sawtooth, the same in both channels, as little-endian 16-bit stereo at 48 kHz. */
    private fun tone(at: Int) = ((at / 4 % 48 * 1000 - 24_000) shr (at % 2 * 8)).toByte()

    @Test fun startSendsTheScreenAndSoundAndStopSaysBye() {
        // What apps play, as the phone's capture reads it: the tone, at the pace it plays.
        var played = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
                buffer.duplicate().put(ByteArray(size) { tone(played + it) })
                played += size
                Thread.sleep(size / 192L)
                return size
            }
        })
        pair()
        val key = tv.keys.keys.single()
        tap("Cast")
        startMirroring()
        until("keyframes at the TV") { tv.mirror.keyframes > 1 && tv.mirror.count(Mirror.VIDEO) > 30 }
        until("sound at the TV") { tv.mirror.audio.size() >= 16_384 }
        assertEquals(48_000 to 2, tv.mirror.audioConfig)
        val heard = synchronized(tv.mirror.audio) { tv.mirror.audio.toByteArray() }
        assertArrayEquals(ByteArray(heard.size) { tone(it) }, heard)
        shows("Showing this phone on Stand-in TV.")
        assertEquals(listOf(key), tv.mirror.keys)
        val metrics = app.activity.resources.displayMetrics
        val config = tv.mirror.videoConfig!!
        assertEquals(Mirror.fit(metrics.widthPixels, metrics.heightPixels), config.width to config.height)
        assertEquals(1, tv.mirror.count(Mirror.VIDEO_CONFIG))
        assertTrue(tv.mirror.count(Mirror.PING) >= 1)

        tap("Stop mirroring")
        assertEquals(MirrorService::class.java.name, shadowOf(app.activity).nextStoppedService.component?.className)
        service!!.destroy()
        service = null
        until("the TV to get BYE") { tv.mirror.bye }
        find("Start mirroring")
        assertTrue(showsNo("Showing this phone"))
    }

    @Test fun aKeyTheTvRefusesShowsItsProblem() {
        pair()
        tap("Cast")
        find("Start mirroring")
        tv.keys.clear()
        startMirroring()
        shows("This phone isn't paired with this TV any more. Pair it again.")
        find("Start mirroring")
        assertEquals(0, tv.mirror.count(Mirror.VIDEO))
    }
}
