package uk.co.evbenor.remote

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** Trusts only the server certificate whose fingerprint is already known. */
internal class Pinned(private val fingerprint: String) : X509TrustManager {
    /**
     * This manager only judges servers, so any client check fails.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) =
        throw CertificateException("Not used.")

    /**
     * Accept one certificate and nothing else: the one whose fingerprint is already known. No CA and
     * no hostname is checked.
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Only the first certificate in the chain is compared, and the rest is ignored. A null or
        // empty chain is rejected.
        val presented = chain?.firstOrNull() ?: throw CertificateException("No certificate.")
        if (fingerprintOf(presented) != fingerprint) {
            throw CertificateException(OTHER_CERTIFICATE)
        }
    }

    /**
     * No issuers are offered, because trust rests on the fingerprint alone.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
