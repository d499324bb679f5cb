/*
 * Keeps one process-wide instance that tracks whether the library is enabled. On construction it
 * reads the last saved flag from encrypted storage, waiting until storage is ready. It then
 * launches a background fetch whose result updates both the flag and storage, so the next start
 * begins from the last known answer. initialize must run before getInstance.
 */
package ru.galrivio.iasubscriptions.impl

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.galrivio.iasubscriptions.api.IASubscriptions
import ru.galrivio.iasubscriptions.impl.data.EncryptedStorage
import ru.galrivio.iasubscriptions.impl.data.IASubscriptionsRepository

internal class IASubscriptionsImpl private constructor(
    private val apiKey: String,
    private val encryptedStorage: EncryptedStorage,
    private val iaSubscriptionsRepository: IASubscriptionsRepository,
    private val coroutineScope: CoroutineScope
): IASubscriptions {
    /**
     * Starts as true, so collectors see enabled until init replaces it with the built-in or stored
     * value.
     */
    private val _isEnabled = MutableStateFlow<Boolean>(true)
    private val isEnabled: StateFlow<Boolean> = _isEnabled
    private var accountJob: Job? = null

    init {
        // The built-in key is always enabled and never checked on the server
        _isEnabled.value =
            if (apiKey == GALRIVIO_API_KEY) {
                true
            } else {
                // Blocks the constructing thread until the encrypted file is open. With no stored
                // status the default true is used, so a first run counts as enabled until the
                // server answers.
                runBlocking { encryptedStorage.get(AUTHORIZATION_STATUS_KEY, true) }
            }
        if (apiKey != GALRIVIO_API_KEY) {
            if (accountJob?.isActive != true) {
                // The fetch runs on the IO dispatcher inside this instance's scope, whose
                // SupervisorJob keeps one failed child from cancelling the scope.
                accountJob = coroutineScope.launch(Dispatchers.IO) {
                    // The result goes to the flag first and is then persisted, so collectors see
                    // it before the file is written.
                    iaSubscriptionsRepository.fetch(apiKey).let { status ->
                        _isEnabled.value = status.isEnabled
                        encryptedStorage.set(AUTHORIZATION_STATUS_KEY, status.isEnabled)
                    }
                }
            }
        }
    }

    override fun isEnabled(): StateFlow<Boolean> = isEnabled

    companion object {
        private const val AUTHORIZATION_STATUS_KEY = "authorization_status_key"
        private const val GALRIVIO_API_KEY = "<GALRIVIO_API_KEY>"

        @Volatile
        private var instance: IASubscriptionsImpl? = null
        fun initialize(applicationContext: Context, apiKey: String): IASubscriptionsImpl {
            // When an instance already exists it is returned as is, and the context and key of the
            // later call are ignored.
            return instance ?: synchronized(this) {
                // Storage, repository and scope are created here, so each instance owns its own
                // encrypted file and HTTP client.
                IASubscriptionsImpl(apiKey, EncryptedStorage(applicationContext),IASubscriptionsRepository(), CoroutineScope(SupervisorJob() + Dispatchers.Default)).also { instance = it }
            }
        }

        fun getInstance(): IASubscriptionsImpl {
            // Throws Error rather than Exception, so a catch of Exception around getInstance will
            // not catch it.
            return instance ?: throw Error("IASubscriptions Singleton is not initialized. Call initialize first.")
        }
    }
}
