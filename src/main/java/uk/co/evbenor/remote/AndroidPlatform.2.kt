package uk.co.evbenor.remote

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

/** A TLS fingerprint — the SHA-256 of a certificate's bytes. */
internal fun fingerprintOf(certificate: Certificate): String {
    // Each byte becomes two lowercase hex digits, so a SHA-256 fingerprint is always 64
    // characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    return bytes.joinToString("") { "%02x".format(it) }
}

/** A socket factory whose only trust is [trust]. */
private fun sockets(trust: X509TrustManager): SSLSocketFactory {
    val context = SSLContext.getInstance("TLS")
    context.init(null, arrayOf<TrustManager>(trust), null)
    return context.socketFactory
}

/**
 * Connect to whatever is listening at [address] and read the certificate it
 * presents, without trusting it, and return its [fingerprintOf].
 */
actual suspend fun readCertificate(address: String): String = withContext(Dispatchers.IO) {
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
actual suspend fun sendRequest(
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
        if (generateSequence(e as Throwable) { it.cause }.any { it is CertificateException }) {
            throw LinkProblem(
                "That isn't the TV or PC this phone paired with, so nothing was sent. " +
                    "If it was reset or reinstalled, remove it here and pair it again.",
            )
        }
        throw e
    } finally {
        connection.disconnect()
    }
}
