package uk.co.evbenor.remote

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Keeps the device list in SharedPreferences, encrypted with an AES-GCM key
 * held in the Android KeyStore. The stored value is the IV followed by the
 * ciphertext, Base64-encoded.
 *
 * If encryption fails, nothing is stored rather than storing it in the clear.
 */
class Vault(context: Context) {

    private val prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE)

    /**
     * Reuses the key stored under NAME. A new key is made only when none exists, and anything
     * saved under an older key then fails to decrypt, so load gives empty.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(NAME, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    fun load(): String {
        // Anything that cannot be read is worth nothing: start from empty.
        return runCatching {
            // Nothing saved yet gives the same empty string as a read failure.
            val stored = prefs.getString("devices", null) ?: return ""
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV that save wrote, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, 12))
            // A wrong key or altered data fails the tag check and throws, so load returns empty.
            String(cipher.doFinal(bytes, 12, bytes.size - 12))
        }.getOrDefault("")
    }

    fun save(text: String) {
        // Writing is best effort: a failure must never crash the app.
        runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the cipher makes a fresh one on every save.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            // The IV goes first so load can split it off at byte 12.
            val bytes = cipher.iv + cipher.doFinal(text.toByteArray())
            prefs.edit().putString("devices", Base64.encodeToString(bytes, Base64.NO_WRAP)).apply()
        }
    }

    private companion object {
        const val NAME = "controly-remote"
    }
}
