/*
 * A process-wide AES cipher for log text. setSecretKey swaps the key, and encode returns Base64 of
 * a fresh random 16-byte IV followed by the CBC ciphertext. decode splits the two apart again.
 */
package com.zalvovan.logger

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the log files with AES-256: the key is the SHA-256 of the secret set by
 * Logger.setAuthenticateValue, and each text carries its own IV in front.
 */
object AES256 {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    private var key: SecretKeySpec = keyOf("")

    private fun keyOf(secret: String): SecretKeySpec =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES")

    @JvmStatic
    fun setSecretKey(secret: String?) {
        // Any secret is hashed to 32 bytes, so every string gives a 256-bit key; null is treated
        // like the empty string.
        key = keyOf(secret ?: "")
    }

    @JvmStatic
    fun encode(text: String): String {
        // A new IV on every call, so the same text encodes differently each time.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Returns null when the text was not made with the current key.
     */
    @JvmStatic
    fun decode(text: String): String? {
        return try {
            val bytes = Base64.decode(text, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first 16 decoded bytes are the IV and the rest the ciphertext; bad Base64 or a
            // too-short text throws and yields null.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
            String(cipher.doFinal(bytes, 16, bytes.size - 16))
        } catch (e: Exception) {
            null
        }
    }
}
