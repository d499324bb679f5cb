/*
 * Checks that when the subscription check answers 401, the library switches itself off, keeps
 * returning the same instance and saves the refused state. A mock server stands in for the API,
 * and the `isEnabled` flow and the encrypted storage are then read to confirm the result.
 */
package ru.galrivio.iasubscriptions.api

import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.galrivio.iasubscriptions.impl.data.EncryptedStorage

@RunWith(RobolectricTestRunner::class)
class IASubscriptionsTest {
    @Test
    fun refusedKeyDisablesTheLibraryAndIsStored() = runBlocking {
        // `getInstance` must throw `Error` before `initialize` has run, so this test relies on no
        // earlier test in the same process having initialized the library.
        assertThrows(Error::class.java) { IASubscriptions.getInstance() }
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(401))
        // Sent before `initialize` so that the library's check request goes to the mock server.
        System.setProperty("iasubscriptions.api_base", server.url("/").toString())
        val application: Application = RuntimeEnvironment.getApplication()

        val subscriptions = IASubscriptions.initialize(application, "refused-key")
        // Waits for the first false value of the flow, with a 10 s limit, so the test fails rather
        // than hangs if the 401 is never applied.
        withTimeout(10_000) { subscriptions.isEnabled().first { !it } }
        val request = server.takeRequest()
        assertEquals("/check_subscription", request.path)
        assertEquals("refused-key", request.getHeader("X-Gravitee-Api-Key"))
        assertSame(subscriptions, IASubscriptions.getInstance())
        val storage = EncryptedStorage(application)
        var tries = 0
        // The saved status can trail the flow, so this polls up to 50 times at 100 ms, about 5 s
        // in all. It reads with default true so that an entry not yet written still counts as
        // enabled.
        while (storage.get("authorization_status_key", true) && tries++ < 50) Thread.sleep(100)
        assertFalse(storage.get("authorization_status_key", true))
        server.shutdown()
    }
}
