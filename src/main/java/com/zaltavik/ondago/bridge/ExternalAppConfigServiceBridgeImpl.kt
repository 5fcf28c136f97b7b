/*
 * Adapts the engine's external app config service to the common ExternalAppConfigService interface
 * by wrapping each engine load in a NetworkListener. Each result stage the engine reports (local,
 * online, local not found, timeout, error) is forwarded to the callback method of the same kind.
 * Payloads pass through the private mappers, which turn the engine's model types into the common
 * ones and keep null as null. For lock info, the engine's date values become java.util.Date
 * objects at the start of the day in the Calendar's default time zone.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.networkListener.NetworkListener
import com.raldelio.ondagocommon.service.ExternalAppConfigService
import com.zaltavik.shared.mobile.engine.EngineMobile
import java.util.Calendar

class ExternalAppConfigServiceBridgeImpl : ExternalAppConfigService {
    /**
     * Each local or online payload goes through toJavaAppLockInfo before it reaches the callback,
     * and engine errors are converted by BridgeUtils before reject.
     */
    override fun loadAppLockInfo(): NetworkListener<ExternalAppConfigService.AppLockInfo> {
        return NetworkListener<ExternalAppConfigService.AppLockInfo> { callback ->
            EngineMobile.externalAppConfigService.loadAppLockInfo()
                .onLocal { localAppInfo -> callback.resolveLocal(toJavaAppLockInfo(localAppInfo)) }
                .onOnline { info -> callback.resolveOnline(toJavaAppLockInfo(info)) }
                .onLocalNotFound { _ -> callback.resolveLocalNotFound() }
                .onTimeout { _ -> callback.resolveTimeout() }
                .error { error -> callback.reject(BridgeUtils.convertToJavaError(error)) }
        }
    }


    /**
     * Follows the same stage-to-callback wiring as loadAppLockInfo, but maps payloads with
     * toJavaAppSoonUnsupportedOSVersions.
     */
    override fun loadAppSoonUnsupportedOSVersions(): NetworkListener<ExternalAppConfigService.AppSoonUnsupportedOSVersions> {
        return NetworkListener<ExternalAppConfigService.AppSoonUnsupportedOSVersions> { callback ->
            EngineMobile.externalAppConfigService.loadAppSoonUnsupportedOSVersions()
                    .onLocal { localAppSoonUnsupportedOSVersions -> callback.resolveLocal(toJavaAppSoonUnsupportedOSVersions(localAppSoonUnsupportedOSVersions)) }
                    .onOnline { versions -> callback.resolveOnline(toJavaAppSoonUnsupportedOSVersions(versions)) }
                    .onLocalNotFound { callback.resolveLocalNotFound() }
                    .onTimeout({ callback.resolveTimeout() })
                    .error { error -> callback.reject(BridgeUtils.convertToJavaError(error)) }
        }
    }

    /**
     * A null input gives null; otherwise locked is copied as is, and a null lock message stays
     * null.
     */
    private fun toJavaAppLockInfo(kotlinAppLockInfo: com.zaltavik.shared.service.ExternalAppConfigService.AppLockInfo?): ExternalAppConfigService.AppLockInfo? {
        if (kotlinAppLockInfo != null) {
            val locked = kotlinAppLockInfo.locked
            val lockMessage = kotlinAppLockInfo.lockMessage
            val javaLockMessage = if (lockMessage != null) BridgeUtils.convertToJavaMultiValue<String>(lockMessage) else null
            val startDate = kotlinAppLockInfo.lockStartDate
            // Only the start date object as a whole is null-checked here, unlike the end date
            // below.
            val javaLockStartDate = if (startDate != null) {
                // Calendar.getInstance() starts at the current moment, so its fields are cleared
                // and the resulting Date falls at the start of the day.
                val lockStartDate = Calendar.getInstance()
                lockStartDate.clear()
                // Calendar months are zero-based, LocalDate month numbers start at 1
                lockStartDate.set(startDate.year, startDate.monthNumber - 1, startDate.dayOfMonth)
                lockStartDate.time
            } else null
            val endDate = kotlinAppLockInfo.lockEndDate
            // The end date is converted only when the object and its year, monthNumber and
            // dayOfMonth are all non-null; if any one is null, the result has no end date.
            val javaLockEndDate = if (endDate?.year != null && endDate.monthNumber != null && endDate.dayOfMonth != null) {
                val lockEndDate = Calendar.getInstance()
                lockEndDate.clear()
                // The same zero-based shift applies here, so monthNumber 1 becomes Calendar month
                // 0 and monthNumber 12 becomes 11.
                lockEndDate.set(endDate.year, endDate.monthNumber - 1, endDate.dayOfMonth)
                lockEndDate.time
            } else null
            return ExternalAppConfigService.AppLockInfo(locked, javaLockMessage, javaLockStartDate, javaLockEndDate)
        }
        return null
    }

    private fun toJavaAppSoonUnsupportedOSVersions(kotlinAppSoonUnsupportedOSVersions: com.zaltavik.shared.service.ExternalAppConfigService.AppSoonUnsupportedOSVersions?): ExternalAppConfigService.AppSoonUnsupportedOSVersions? {
        // Both version fields are passed across unchanged, and a null input gives null.
        return kotlinAppSoonUnsupportedOSVersions?.let { ExternalAppConfigService.AppSoonUnsupportedOSVersions(it.androidVersionToNotify, it.iOSVersionsToNotify) }
    }
}
