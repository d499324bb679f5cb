/*
 * Models an authorization result as a sealed class whose two cases, Failed and Success, each carry
 * the enabled flag.
 */
package ru.galrivio.iasubscriptions.impl.data.model

sealed class AuthorizationStatus(open val isEnabled: Boolean) {

    class Failed(override val isEnabled: Boolean, error: Throwable) :
        AuthorizationStatus(isEnabled)

    class Success(override val isEnabled: Boolean) : AuthorizationStatus(isEnabled)
}
