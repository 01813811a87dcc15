/*
 * Implements Platform for Android by passing each request to the Context, a system service, or a
 * function or object handed in by the host. Camera scanning, speech listening, gamepad creation
 * and controller-screen changes go straight to the constructor's functions, and hands-free calls
 * go to the HandsFree object. Mirroring is split: readyMirror and forgetMirror only set or clear
 * MirrorService's target and stop it, while starting happens from MirrorStartButton. Saved text
 * goes through one Vault built from the same Context.
 */
package uk.co.evbenor.remote

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import uk.co.evbenor.remote.broadcast.MirrorTarget

/** The Android side of what the shared code asks the operating system for. */
class AndroidPlatform(
    private val context: Context,
    private val startScan: ((String) -> Unit) -> Unit,
    private val startListening: ((String) -> Unit) -> Unit,
    private val always: HandsFree,
    private val makeGamepad: () -> Gamepad,
    private val forController: (Boolean) -> Unit,
) : Platform {

    /**
     * Made once per platform object, so load and save always use the same Vault.
     */
    private val vault = Vault(context)

    // Tells the host whether the controller screen is showing.
    override fun controllerScreen(showing: Boolean) = forController(showing)

    // A Bluetooth controller, made by the host.
    override fun gamepad(): Gamepad = makeGamepad()

    override val noGamepadWhy get() = "A Bluetooth game controller needs Android 9 or later."

    /**
     * A new AndroidDatagram is made on every call; nothing is cached or reused here.
     */
    override fun datagrams(host: String, port: Int): DatagramLink = AndroidDatagram(host, port)

    // Screen mirroring runs in MirrorService; readyMirror only hands it the target.
    override val mirrorStart =
        "Tap Start mirroring, then agree on the next screen. Choose the whole screen if asked."
    override val mirrorStop = "tap Stop mirroring here or in the notification"
    override val canMirror = true

    /**
     * Always returns an empty string; the device address goes through hostOf before it is stored
     * with the name, port, key and fingerprint.
     */
    override fun readyMirror(device: Device, port: Int): String {
        MirrorService.target = MirrorTarget(
            device.name, hostOf(device.address), port, device.key, device.fingerprint,
        )
        return ""
    }

    /**
     * The service is stopped first and the target cleared after, so only a later readyMirror sets
     * a target again.
     */
    override fun forgetMirror() {
        MirrorService.stop(context)
        MirrorService.target = null
    }

    /**
     * Fixed to false on this platform.
     */
    override val iphone = false
    /**
     * Both getters read HandsFree on every access, so a change there shows up at once.
     */
    override val canHandsFree get() = always.available
    override val handsFreeOnPhone get() = always.onPhone

    override fun startHandsFree(heard: (String) -> Unit, trouble: (String) -> Unit) =
        always.start(heard, trouble)

    override fun stopHandsFree() = always.stop()

    /**
     * Both network calls are passed to sendRequest and readCertificate unchanged, the fingerprint
     * travelling with each request.
     */
    override suspend fun send(url: String, body: String, cookie: String, fingerprint: String) =
        sendRequest(url, body, cookie, fingerprint)

    override suspend fun certificateAt(address: String) = readCertificate(address)

    // Maker and model, the maker capitalised; said once if both are the same.
    override val phoneName: String
        get() {
            // Only the maker's first character is uppercased, and distinct runs after that: maker
            // "acme" with model "X1" gives "Acme X1", with model "Acme" gives just "Acme", but
            // with model "acme" gives "Acme acme".
            val make = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
            return listOf(make, Build.MODEL).distinct().joinToString(" ")
        }

    // Read from the bundled licences.txt.
    override fun licences(): String =
        javaClass.classLoader?.getResourceAsStream("licences.txt")
            ?.use { it.readBytes().decodeToString() }
            ?: "The licence texts couldn't be read."

    // Read from the installed package.
    override val version get() = try {
        // A missing versionName becomes an empty string through orEmpty, and any failure in the
        // lookup also gives an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: Throwable) {
        ""
    }

    // Decodes a JPEG; null if it can't be decoded.
    override fun picture(jpeg: ByteArray): ImageBitmap? =
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.asImageBitmap()

    // Opened in the system browser.
    override fun openWeb(address: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(address))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
            // There is no browser here, or nothing that answers it. A link that
            // does nothing is annoying; one that closes the app is worse.
        }
    }

    // Kept by Vault.
    override fun load() = vault.load()
    override fun save(text: String) = vault.save(text)

    // The camera is opened by the host, and the scanned text comes back through `result`.
    override fun scan(result: (String) -> Unit) = startScan(result)

    // Only if something on the phone can recognise speech.
    override val canListen get() = context.packageManager
        .queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        .isNotEmpty()

    /**
     * Passed straight to the host's function, as scan is; canListen is not checked here.
     */
    override fun listen(result: (String) -> Unit) = startListening(result)
}
