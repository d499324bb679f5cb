/*
 * Declares the single GET request, which sends the key as a header and reads the answer into
 * AuthorizationDTO.
 */
package ru.galrivio.iasubscriptions.impl.data

import retrofit2.http.GET
import retrofit2.http.Header
import ru.galrivio.iasubscriptions.impl.data.model.AuthorizationDTO

internal interface IASubscriptionsService {
    @GET("/check_subscription")
    suspend fun getAccount(
        @Header("X-Gravitee-Api-Key") apiKey: String
    ): AuthorizationDTO
}
