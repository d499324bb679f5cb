/*
 * Tests how `fetch` turns three queued server answers, taken in order, into statuses. A JSON body
 * with `isEnabled` false gives `Success` with false. A 401 gives `Failed` with `isEnabled` false,
 * so a refused key turns the library off. A 500 gives `Failed` with `isEnabled` true, so a server
 * error leaves it on.
 */
package ru.galrivio.iasubscriptions.impl.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.galrivio.iasubscriptions.impl.data.model.AuthorizationStatus

class IASubscriptionsRepositoryTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun answersAndFailuresGiveTheirStatus() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"isEnabled": false}"""))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(500))
        // Set before the repository is built so that its requests reach the mock server.
        System.setProperty("iasubscriptions.api_base", server.url("/").toString())
        val repository = IASubscriptionsRepository()

        val answer = repository.fetch("key")
        assertTrue(answer is AuthorizationStatus.Success && !answer.isEnabled)
        val refused = repository.fetch("key")
        assertTrue(refused is AuthorizationStatus.Failed && !refused.isEnabled)
        val failed = repository.fetch("key")
        assertTrue(failed is AuthorizationStatus.Failed && failed.isEnabled)
        // Three requests for three calls means each `fetch` sent exactly one request, with no
        // retry after the 401 or the 500.
        assertEquals(3, server.requestCount)
    }
}
