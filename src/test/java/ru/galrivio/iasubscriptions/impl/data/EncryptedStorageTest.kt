/*
 * Tests that a status written by one `EncryptedStorage` is read back by a fresh one on the same
 * context. It also tests that a file holding a plain, unencrypted entry is wiped and set up again
 * when the storage opens it.
 */
package ru.galrivio.iasubscriptions.impl.data

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun statusSetByOneStorageIsReadByTheNext() {
        EncryptedStorage(context).set("status", false)
        assertFalse(EncryptedStorage(context).get("status", true))
    }

    @Test
    fun unreadableFileIsClearedAndCreatedAgain() {
        // Leaves the file with data but no key, which the encrypted preferences refuse to open.
        val file = context.getSharedPreferences(EncryptedStorage.FILE_NAME, Context.MODE_PRIVATE)
        file.edit().putString("foreign", "entry").commit()
        val storage = EncryptedStorage(context)
        // Gives the default true because clearing the file also removed any status.
        assertTrue(storage.get("status", true))
        assertFalse(file.contains("foreign"))
        storage.set("status", false)
        assertFalse(EncryptedStorage(context).get("status", true))
    }
}
