/*
 * Holds the authorization flag that Gson reads from the JSON key isEnabled, plus a callback type
 * that receives an AuthorizationStatus.
 */
package ru.galrivio.iasubscriptions.impl.data.model

import com.google.gson.annotations.SerializedName

internal data class AuthorizationDTO(
    @SerializedName("isEnabled")
    val isEnabled: Boolean,
)

internal typealias AuthCallback = (AuthorizationStatus) -> Unit
