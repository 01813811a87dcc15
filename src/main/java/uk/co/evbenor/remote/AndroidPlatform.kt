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
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Android side of what the shared code asks the operating system for. */
class AndroidPlatform(
    private val context: Context,
    private val startScan: ((String?) -> Unit) -> Unit,
    private val startListening: ((String?) -> Unit) -> Unit,
    private val handsFree: HandsFree,
    private val makeGamepad: () -> Gamepad?,
    private val forController: (Boolean) -> Unit,
) : Platform {

    /**
     * Made once per platform object, so load and save always use the same Vault.
     */
    private val vault = Vault(context)

    // Tells the host whether the controller screen is showing.
    override fun controllerScreen(showing: Boolean) = forController(showing)

    // A Bluetooth controller, made by the host.
    override fun gamepad(): Gamepad? = makeGamepad()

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
    override val canHandsFree get() = handsFree.available
    override val handsFreeOnPhone get() = handsFree.onPhone

    override fun startHandsFree(onWake: (String) -> Unit, onTrouble: (String) -> Unit) =
        handsFree.start(onWake, onTrouble)

    override fun stopHandsFree() = handsFree.stop()

    /**
     * Both network calls are passed to sendRequest and readCertificate unchanged, the fingerprint
     * travelling with each request.
     */
    override suspend fun send(url: String, body: String?, cookie: String?, fingerprint: String) =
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
    override fun scan(result: (String?) -> Unit) = startScan(result)

    // Only if something on the phone can recognise speech.
    override val canListen get() = context.packageManager
        .queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        .isNotEmpty()

    /**
     * Passed straight to the host's function, as scan is; canListen is not checked here.
     */
    override fun listen(result: (String?) -> Unit) = startListening(result)
}

/** A TLS fingerprint — the SHA-256 of a certificate's bytes. */
internal fun fingerprintOf(certificate: Certificate): String {
    // Each byte becomes two lowercase hex digits, so a SHA-256 fingerprint is always 64
    // characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    return bytes.joinToString("") { "%02x".format(it) }
}

/** A socket factory whose only trust is [trust]. */
internal fun sockets(trust: X509TrustManager): SSLSocketFactory {
    val context = SSLContext.getInstance("TLS")
    context.init(null, arrayOf<TrustManager>(trust), null)
    return context.socketFactory
}

/**
 * Connect to whatever is listening at [address] and read the certificate it
 * presents, without trusting it, and return its [fingerprintOf].
 */
suspend fun readCertificate(address: String): String = withContext(Dispatchers.IO) {
    var seen: Certificate? = null
    val look = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            // Only the leaf certificate is kept, and nothing is thrown, so the handshake finishes
            // with any certificate. The fingerprint is what the caller checks.
            seen = chain?.firstOrNull()
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    try {
        val url = URL(address)
        // A plain socket is connected first so the 5-second connect timeout applies. TLS is then
        // layered on it, and the final true closes both.
        java.net.Socket().use { socket ->
            socket.connect(InetSocketAddress(url.host, url.port), 5000)
            socket.soTimeout = 8000
            (sockets(look).createSocket(socket, url.host, url.port, true) as SSLSocket)
                .use { it.startHandshake() }
        }
    } catch (e: Exception) {
        // Every failure here, including a bad URL, becomes the same message.
        throw LinkProblem(
            "Can't reach it there. Use the app address on the Pair a phone screen, " +
                "and check the phone is on the same Wi-Fi.",
        )
    }
    // seen stays null if the handshake failed before the server's certificate was checked.
    fingerprintOf(seen ?: throw LinkProblem("It didn't show a certificate."))
}

/** POST [body] to [url], or GET it when there is no body, trusting only [fingerprint]. */
suspend fun sendRequest(
    url: String,
    body: String?,
    cookie: String?,
    fingerprint: String,
): Reply = withContext(Dispatchers.IO) {
    // A plain-http URL is refused before any byte is sent.
    val connection = URL(url).openConnection() as? HttpsURLConnection
        ?: throw LinkProblem("The connection isn't encrypted, so nothing was sent.")
    connection.sslSocketFactory = sockets(Pinned(fingerprint))
    // The host name is not checked; the pinned certificate is the whole identity.
    connection.hostnameVerifier = HostnameVerifier { _, session ->
        runCatching { fingerprintOf(session.peerCertificates.first()) == fingerprint }.getOrDefault(false)
    }

    return@withContext try {
        // A 3xx is returned as the reply instead of being followed.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5000
        connection.readTimeout = 25000

        cookie?.let { connection.setRequestProperty("Cookie", it) }
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("X-Controly", "1")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray encodes UTF-8, which matches the Content-Type charset.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }

        val code = connection.responseCode
        // errorStream can be null, which makes the text empty.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        // Stop reading once about a megabyte has arrived.
        val text = stream?.use { input ->
            val buffer = java.io.ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            // The cap is checked before each read, so up to 1,008,191 bytes can be kept. For
            // example, 999,999 plus one 8192-byte chunk. A character cut at the end decodes as a
            // replacement.
            while (buffer.size() < 1_000_000) {
                val read = input.read(chunk)
                if (read < 0) break
                buffer.write(chunk, 0, read)
            }
            buffer.toString("UTF-8")
        }
        // getHeaderField returns only the last Set-Cookie header.
        Reply(code, text ?: "", connection.getHeaderField("Set-Cookie"))
    } catch (e: SSLHandshakeException) {
        // Only a certificate rejection somewhere in the cause chain gets the re-pair message.
        // Other handshake failures are rethrown unchanged.
        if (generateSequence<Throwable>(e) { it.cause }.any { it is CertificateException }) {
            throw LinkProblem(OTHER_CERTIFICATE)
        }
        throw e
    } finally {
        connection.disconnect()
    }
}
