/*
 * Defines the subscriptions API base URL as a module-internal compile-time constant.
 */
package ru.galrivio.iasubscriptions.internal

internal const val API_BASE = "https://api.subscriptions.example"
