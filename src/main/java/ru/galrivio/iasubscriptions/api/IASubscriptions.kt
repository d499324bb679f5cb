/*
 * Public entry point: initialize must be called once with an application context and key before
 * getInstance, which otherwise throws. isEnabled reports as a state flow whether the library is
 * active.
 */
package ru.galrivio.iasubscriptions.api

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import ru.galrivio.iasubscriptions.impl.IASubscriptionsImpl

public interface IASubscriptions {
    /**
     * Библиотека работает, если значение true.
     * Если ключ неверный или подписка отключена на сервере, значение становится false.
     */
    public fun isEnabled(): StateFlow<Boolean>

    public companion object {
        public fun getInstance(): IASubscriptions {
            return IASubscriptionsImpl.getInstance()
        }
        public fun initialize(applicationContext: Context, apiKey: String): IASubscriptions {
            return IASubscriptionsImpl.initialize(applicationContext, apiKey)
        }
    }
}
