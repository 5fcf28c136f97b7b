/*
 * Requests the "/appConfig" node through the injected FirebaseManager and wraps that read in a
 * Promise typed as ExternalAppConfig, passing any read error on unchanged as the promise's
 * rejection.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.config.ExternalAppConfig
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.database.firebase.FirebaseManager

class StartupAppConfigService(private val firebaseManager: FirebaseManager) {

    fun loadStartupAppConfig(): Promise<ExternalAppConfig> {

        return Promise { promiseCallback ->

            firebaseManager.getFromRealtimeDatabase("/appConfig")
                    .then { values ->

                    }
                    .error { error ->
                        promiseCallback.reject(error)
                    }
        }
    }
}
