/*
 * Stores boolean flags in an encrypted preferences file. Opening the file starts at once on a
 * background coroutine. get and the lazily created editor both wait on that result, so every read
 * and write waits until the file is ready.
 */
package ru.galrivio.iasubscriptions.impl.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal class EncryptedStorage(val context: Context) {
    // If the encrypted file cannot be opened, it is cleared and created again
    private val sp: Deferred<SharedPreferences> =
        CoroutineScope(Dispatchers.IO).async {
            try {
                createPreferences()
            } catch(e : Exception) {
                // Clearing and deleting the file drops every saved value, so later reads return
                // their defaults. If the second create also fails, the exception comes out when sp
                // is awaited.
                context.clearSharedPreferences()
                createPreferences()
            }
        }
    /**
     * One editor is shared by every set call, and lazy creates it only once even when several
     * threads call set.
     */
    private val editor by lazy { runBlocking { sp.await().edit() } }

    private fun createPreferences(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            FILE_NAME,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun Context.clearSharedPreferences() {
        // Builds the shared_prefs path from the parent of the app's files directory.
        val dir = File(this.filesDir.parent + "/shared_prefs/")

        val child = "$FILE_NAME.xml"
        // Empties the file through the plain preferences API before deleting it from disk.
        this.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        File(dir, child).delete()
    }

    companion object {
        const val FILE_NAME = "EncryptedPrayerTimes"
    }

    fun set(key: String, value: Boolean) {
        editor.putBoolean(key, value)
        // apply writes to disk in the background, so set returns before the value is saved, while
        // later get calls already see it in memory.
        editor.apply()
    }

    fun get(key: String, defaultValue: Boolean): Boolean {
        // Blocks the calling thread, even the main thread, until the file is open.
        return runBlocking { sp.await().getBoolean(key, defaultValue) }
    }
}
