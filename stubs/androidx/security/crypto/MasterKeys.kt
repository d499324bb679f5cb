// Stand-in for androidx.security:security-crypto, which Maven Central does not serve:
// only the members that EncryptedStorage calls. The device keystore is not rebuilt; the alias names the key.
package androidx.security.crypto

object MasterKeys {
    const val AES256_GCM_SPEC = "master_key_aes256_gcm"

    /**
     * Returns the spec as the alias and creates no keystore key, unlike the library.
     */
    fun getOrCreate(spec: String): String = spec
}
