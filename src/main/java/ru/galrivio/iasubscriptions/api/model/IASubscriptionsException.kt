/*
 * Error types for an account that the server did not find or has disabled.
 */
package ru.galrivio.iasubscriptions.api.model

public sealed class IASubscriptionsException(override val message: String) : Exception(message) {
    public class AccountNotFound() : IASubscriptionsException("Account not found.")
    public class AccountDisabled() : IASubscriptionsException("Account is disabled.")
}
