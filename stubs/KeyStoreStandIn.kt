/*
 * A stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks, so that Vault runs as
 * written: a KeyStore of that type holding secret keys in memory for the JVM's life, and an AES
 * KeyGenerator that takes a KeyGenParameterSpec and keeps the key it makes under the spec's alias.
 */
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

private class Kept(val key: SecretKey, val made: Date = Date())

class KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android KeyStore") {
    private val kept = ConcurrentHashMap<String, Kept>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(kept)
        })
        putService(object : Service(this, "KeyGenerator", "AES", Maker::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Maker(kept)
        })
    }

    private class Store(private val kept: ConcurrentHashMap<String, Kept>) : KeyStoreSpi() {
        // As on Android, there is no file behind it: only load(null) is taken.
        override fun engineLoad(stream: InputStream?, password: CharArray?) =
            require(stream == null) { "The Android KeyStore isn't loaded from a stream." }
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android KeyStore isn't saved to a stream.")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = kept[alias]?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            kept[alias] = Kept(key as? SecretKey ?: throw KeyStoreException("Only secret keys are kept here."))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are only taken whole.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Only secret keys are kept here.")
        override fun engineDeleteEntry(alias: String) {
            kept.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(kept.keys.toList())
        override fun engineContainsAlias(alias: String) = kept.containsKey(alias)
        override fun engineSize() = kept.size
        override fun engineIsKeyEntry(alias: String) = kept.containsKey(alias)
        // No certificates are kept, so none is found.
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = kept[alias]?.made
    }

    private class Maker(private val kept: ConcurrentHashMap<String, Kept>) : KeyGeneratorSpi() {
        private var alias = ""
        private var bits = 128
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is needed.")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec is needed.")

        // The spec is read by its getters' names: a Robolectric sandbox other than the one that
        // installed this has its own copy of KeyGenParameterSpec.
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params?.takeIf { it.javaClass.name == "android.security.keystore.KeyGenParameterSpec" }
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed.")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            // An unset size (-1) is 128 bits, Android's own default for AES.
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 128
            if (bits !in listOf(128, 192, 256)) throw InvalidAlgorithmParameterException("AES keys are 128, 192 or 256 bits.")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            check(alias.isNotEmpty()) { "A KeyGenParameterSpec is needed." }
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            kept[alias] = Kept(key)
            return key
        }
    }
}

/** Adds the stand-in once for the JVM, before MainActivity starts. */
fun installKeyStoreStandIn() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStandIn())
}
