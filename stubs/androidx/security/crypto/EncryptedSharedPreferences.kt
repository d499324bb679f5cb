// Stand-in for androidx.security:security-crypto, which Maven Central does not serve:
// only the members that EncryptedStorage calls. Names are encrypted with a synthetic IV, so that the same
// name finds its entry again, and values with a random IV, both AES-GCM; the key is kept in the same file.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    private val secretKey: SecretKeySpec
) : SharedPreferences by prefs {
    enum class PrefKeyEncryptionScheme { AES256_SIV }
    enum class PrefValueEncryptionScheme { AES256_GCM }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, secretKey, GCMParameterSpec(128, iv)) }

    private fun seal(text: String, iv: ByteArray): String =
        Base64.getEncoder().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray()))

    private fun open(sealed: String): String {
        val bytes = Base64.getDecoder().decode(sealed)
        return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_SIZE)).doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
    }

    private fun name(name: String): String =
        seal(name, Mac.getInstance("HmacSHA256").apply { init(secretKey) }.doFinal(name.toByteArray()).copyOf(IV_SIZE))

    /**
     * Only `getBoolean` and `putBoolean` encrypt here; every other member works on the raw file
     * under plain names. The library encrypts names and values for all of them.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        prefs.getString(name(key), null)?.let { open(it).toBoolean() } ?: defValue

    override fun edit(): SharedPreferences.Editor = Editor(prefs.edit())

    private inner class Editor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor by editor {
        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            editor.putString(name(key), seal(value.toString(), ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }))
            return this
        }
    }

    companion object {
        private const val KEY_ENTRY = "__stand_in_key__"
        private const val IV_SIZE = 12

        /**
         * `masterKeyAlias` and both schemes are ignored, and the AES key is kept in the file
         * unwrapped. The library instead keeps its keysets there encrypted with the Android
         * Keystore key that the alias names.
         */
        @Synchronized
        fun create(
            fileName: String,
            masterKeyAlias: String,
            context: Context,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme
        ): SharedPreferences {
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_ENTRY, null)
            val key = when {
                stored != null -> Base64.getDecoder().decode(stored)
                prefs.all.isNotEmpty() -> throw GeneralSecurityException("$fileName holds no key for $masterKeyAlias")
                else -> KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
                    .also { prefs.edit().putString(KEY_ENTRY, Base64.getEncoder().encodeToString(it)).commit() }
            }
            if (key.size != 32) throw GeneralSecurityException("$fileName holds a broken key")
            return EncryptedSharedPreferences(prefs, SecretKeySpec(key, "AES"))
        }
    }
}
