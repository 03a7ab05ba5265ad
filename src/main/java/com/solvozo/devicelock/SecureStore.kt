/*
 * Keeps one device token in a preferences file, encrypted with AES-GCM under a key held in the
 * Android Keystore. saveToken encrypts with an IV chosen by the cipher and stores the IV followed
 * by the ciphertext, Base64-encoded. token reads the first 12 bytes back as the IV and decrypts
 * the rest. Both get the key through loadKey, which creates it on first use. A read that fails, or
 * finds data too short, deletes the stored token and returns null.
 */
package com.solvozo.devicelock

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureStore {
    private const val STORE = "solvozo_device"
    private const val TOKEN_KEY = "device_token"
    private const val KEY_ALIAS = "solvozo_device_token_key"

    fun token(context: Context): String? {
        return try {
            val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            val encryptedData = preferences.getString(TOKEN_KEY, null) ?: return null
            val decoded = Base64.decode(encryptedData, Base64.NO_WRAP)
            // Needs the 12-byte IV plus at least one more byte. Shorter data cannot be a record
            // and is removed.
            if (decoded.size > 12) {
                val iv = decoded.copyOfRange(0, 12)
                val ciphertext = decoded.copyOfRange(12, decoded.size)
                val key = loadKey() ?: return null
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Uses a 128-bit tag. A changed record, or one made under another key, fails here
                // with an exception.
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                String(cipher.doFinal(ciphertext), Charsets.UTF_8)
            } else {
                clearToken(context)
                null
            }
        } catch (error: Exception) {
            Log.e("SecureStore", "Failed to retrieve device token", error)
            // Deleting the token after a failed decrypt means later calls return null at once
            // instead of failing again.
            try { clearToken(context) } catch (e: Exception) {}
            null
        }
    }

    fun saveToken(context: Context, token: String) {
        try {
            // Errors are rethrown as IllegalStateException, whereas token swallows its errors.
            val key = loadKey() ?: throw IllegalStateException("Could not generate keystore key.")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed in. With randomized encryption required, the keystore chooses a
            // fresh IV, which is read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.iv
            val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
            val success = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putString(TOKEN_KEY, Base64.encodeToString(iv + encrypted, Base64.NO_WRAP))
                .commit()
            if (!success) {
                throw IllegalStateException("Could not securely save the device credential.")
            }
        } catch (error: Exception) {
            Log.e("SecureStore", "Failed to save device token", error)
            throw IllegalStateException("Secure storage error: ${error.message}", error)
        }
    }

    fun clearToken(context: Context) {
        try {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .remove(TOKEN_KEY)
                .apply()
        } catch (error: Exception) {
            Log.e("SecureStore", "Failed to clear device token", error)
        }
    }

    private fun loadKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            generator.generateKey()
        } catch (error: Exception) {
            Log.e("SecureStore", "Failed to access AndroidKeyStore", error)
            null
        }
    }
}
