/*
 * Calls the subscription endpoint and turns every outcome, including every thrown error, into an
 * AuthorizationStatus. fetch therefore never throws to its caller. The HTTP client and service are
 * built lazily on the first fetch.
 */
package ru.galrivio.iasubscriptions.impl.data

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.galrivio.iasubscriptions.impl.data.model.AuthorizationStatus
import ru.galrivio.iasubscriptions.internal.API_BASE

internal class IASubscriptionsRepository {
    private val service: IASubscriptionsService by lazy {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        // At HEADERS level each request's headers are logged, and redacting hides the key header's
        // value in that output.
        loggingInterceptor.redactHeader("X-Gravitee-Api-Key")

        val  okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("iasubscriptions.api_base", API_BASE))
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        retrofit.create(IASubscriptionsService::class.java)
    }

    suspend fun fetch(apiKey: String): AuthorizationStatus {
        try {
            val result = service.getAccount(apiKey)
            return AuthorizationStatus.Success(result.isEnabled)
        } catch (error: Throwable) {
            // An HTTP 401 answer (Unauthorized) gives Failed with false. Any other error, such as
            // no network or a 500 answer, gives Failed with true.
            return if (error is HttpException && error.code() == 401) {
                AuthorizationStatus.Failed(false, error)
            } else {
                AuthorizationStatus.Failed(true, error)
            }
        }
    }
}
