// Stand-ins for the phone's screen and sound capture, which Robolectric lacks: Robolectric shadows,
// given to a test with @Config(shadows = [StandInProjection::class, StandInEncoder::class,
// StandInPlaybackCapture::class]).
// StandInProjection is the MediaProjection the system hands over after consent; it may take the
// sound apps play, its virtual displays are made through Robolectric's DisplayManager and draw
// onto the given surface until it stops, and stopping calls the registered callbacks.
// StandInPlaybackCapture builds the recorder of the sound apps play as a plain AudioRecord in the
// format asked for, so its sound is Robolectric's ShadowAudioRecord source. StandInEncoder is an
// H.264 encoder with a surface for input: while a display draws onto that surface it gives, about
// 30 times a second, the format change with csd-0 (an SPS for its size) and csd-1 (a PPS), a
// codec-config buffer, then slices, every 30th an IDR flagged as a keyframe.
package stubs

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaProjection::class)
class StandInProjection {
    companion object {
        /** The surfaces virtual displays are drawing onto. */
        val drawn: MutableSet<Surface> = ConcurrentHashMap.newKeySet()
    }

    private lateinit var context: Context
    private val callbacks = mutableListOf<Pair<MediaProjection.Callback, Handler>>()
    private val surfaces = mutableListOf<Surface>()
    private var stopped = false

    private lateinit var impl: IMediaProjection

    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection, displays: DisplayManager) {
        this.context = context
        this.impl = impl
    }

    /** The system's side of the projection, which lets the sound be captured too. */
    @Implementation
    fun getProjection(): IMediaProjection =
        Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            if (method.name == "canProjectAudio") true else method.invoke(impl, *args.orEmpty())
        } as IMediaProjection

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks += callback to (handler ?: Handler(context.mainLooper))
    }

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        check(!stopped) { "The projection has stopped." }
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler)
        surface?.let { surfaces += it }
        drawn += surfaces
        return display
    }

    @Implementation
    fun stop() {
        if (stopped) return
        stopped = true
        drawn -= surfaces.toSet()
        callbacks.forEach { (callback, handler) -> handler.post { callback.onStop() } }
    }
}

@Implements(AudioRecord.Builder::class)
class StandInPlaybackCapture {
    @RealObject private lateinit var builder: AudioRecord.Builder

    @Implementation
    protected fun buildAudioPlaybackCaptureRecord(): AudioRecord =
        AudioRecord.Builder().setAudioFormat(ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")).build()
}

@Implements(MediaCodec::class)
class StandInEncoder {
    private var width = 0
    private var height = 0
    private var input: Surface? = null
    @Volatile private var started = false
    private var step = 0
    private var due = 0L
    private var unit = ByteArray(0)

    @Implementation
    fun configure(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        width = format.getInteger(MediaFormat.KEY_WIDTH)
        height = format.getInteger(MediaFormat.KEY_HEIGHT)
    }

    @Implementation
    fun createInputSurface(): Surface = Surface().also { input = it }

    @Implementation
    fun start() {
        started = true
        step = 0
    }

    @Implementation
    fun stop() {
        started = false
    }

    @Implementation
    fun release() {
        started = false
    }

    @Implementation
    fun getOutputFormat(): MediaFormat =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setByteBuffer("csd-0", ByteBuffer.wrap(sps()))
            setByteBuffer("csd-1", ByteBuffer.wrap(PPS))
        }

    @Implementation
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        check(started) { "The encoder isn't started." }
        val wait = due - System.nanoTime()
        if (input !in StandInProjection.drawn || wait > timeoutUs * 1000) {
            Thread.sleep(timeoutUs / 1000)
            return MediaCodec.INFO_TRY_AGAIN_LATER
        }
        if (wait > 0) Thread.sleep(wait / 1_000_000)
        step += 1
        if (step == 1) return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
        val frame = step - 3
        val flags = when {
            frame < 0 -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            frame % 30 == 0 -> MediaCodec.BUFFER_FLAG_KEY_FRAME
            else -> 0
        }
        // An IDR slice or a P slice: after the unit's header, first_mb_in_slice 0 and the slice
        // type, then the stop bit.
        unit = when (flags) {
            MediaCodec.BUFFER_FLAG_CODEC_CONFIG -> sps() + PPS
            MediaCodec.BUFFER_FLAG_KEY_FRAME -> byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x80.toByte())
            else -> byteArrayOf(0, 0, 0, 1, 0x41, 0x9a.toByte(), 0x80.toByte())
        }
        info.set(0, unit.size, System.nanoTime() / 1000, flags)
        due = System.nanoTime() + 33_333_333
        return 0
    }

    @Implementation
    fun getOutputBuffer(index: Int): ByteBuffer = ByteBuffer.wrap(unit)

    @Implementation
    fun releaseOutputBuffer(index: Int, render: Boolean) {
        unit = ByteArray(0)
    }

    /** A baseline sequence parameter set for the configured size, after its start code. */
    private fun sps(): ByteArray {
        // Profile 66, constraint sets 0 and 1, level 3.1.
        val bits = StringBuilder("010000101100000000011111")
        fun ue(value: Int) {
            val code = Integer.toBinaryString(value + 1)
            bits.append("0".repeat(code.length - 1)).append(code)
        }
        val across = (width + 15) / 16
        val down = (height + 15) / 16
        // sps id, log2 max frame num - 4, picture order count type 2, one reference frame, no gaps.
        ue(0); ue(0); ue(2); ue(1); bits.append('0')
        ue(across - 1); ue(down - 1)
        // Frames only, direct 8x8 inference; then cropping to the real size, in two-pixel steps.
        bits.append("11")
        val right = (across * 16 - width) / 2
        val bottom = (down * 16 - height) / 2
        if (right + bottom > 0) {
            bits.append('1'); ue(0); ue(right); ue(0); ue(bottom)
        } else {
            bits.append('0')
        }
        // No VUI, then the stop bit.
        bits.append("01")
        while (bits.length % 8 != 0) bits.append('0')
        return byteArrayOf(0, 0, 0, 1, 0x67) + bits.chunked(8).map { it.toInt(2).toByte() }
    }
}

/** Picture parameter set 0 for CAVLC with the deblocking control present, after its start code. */
private val PPS = byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
