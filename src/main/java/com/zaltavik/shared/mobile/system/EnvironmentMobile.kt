/*
 * Supplies the Android values behind the shared Environment contract. Expiration delays, locale
 * strings, OS identity and the SDK check are fixed when the instance is built, while device name,
 * device identifier, screen scale and screen size are read through EngineMobile.context on every
 * access, so that context must be set before those getters run.
 */
package com.zaltavik.shared.mobile.system

import android.os.Build
import android.provider.Settings
import com.zaltavik.models.graphics.Size
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.platform.Environment
import java.util.Locale

/**
 * Implementation of the Environment for Mobile platforms.
 */
class EnvironmentMobile() : Environment() {
    /**
     * 86400 seconds is 24 hours, and the same delay is used for map bundle sections, remote
     * bundles and installed bundles.
     */
    override val mapBundleSectionsExpirationDelayInSeconds: Long = 86400
    override val remoteBundlesExpirationDelayInSeconds: Long = 86400
    override val installedBundlesExpirationDelayInSeconds: Long = 86400

    /**
     * Uses the default locale's full string form, so an English United States locale yields
     * "en_US" rather than only a country code.
     */
    override val localeCountry: String = Locale.getDefault().toString()


    override var localeLanguage: String = currentLocaleLanguage()


    companion object {
        private fun currentLocaleLanguage(): String {
            var language = Locale.getDefault().language

            // Keeps only the part before the first hyphen: "pt-BR" becomes "pt". A hyphen at index
            // 0 fails the > 0 test, so that string is returned unchanged.
            if (language.indexOf("-") > 0) {
                language = language.substring(0, language.indexOf("-"))
            }
            return language
        }
    }

    override val operatingSystem: OperatingSystem = OperatingSystem.ANDROID
    override val isOldDevice: Boolean = false //TODO : Get it properly
    /**
     * Evaluated once at construction: API level 27 or higher counts as supported.
     */
    override val isOperatingSystemVersionSupported = Build.VERSION.SDK_INT >= 27

    override val isDev: Boolean = false

    /**
     * Converts pixels to points by dividing each axis by the display density, for example 1080 x
     * 2400 px at density 2.75 gives about 392.7 x 872.7 points.
     */
    override val deviceScreenSizeInPoints: Size
        get(){
            val deviceSizeInPixel = getScreenSize()
            return Size(deviceSizeInPixel.x.toDouble() / deviceScreenScale, deviceSizeInPixel.y.toDouble() / deviceScreenScale)
        }

    override val deviceName: String
        get(){
            //Getting the phone's name using the user entry 'Device name'
           return Settings.Global.getString(EngineMobile.context.applicationContext.contentResolver, "device_name")
        }

    override val deviceUUID: String
        get(){
            return Settings.Secure.getString(EngineMobile.context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }

    override val supportedFormat: Float = 2f
    override val deviceScreenScale: Float
        get() = EngineMobile.context.resources.displayMetrics.density
    override val deviceScreenDensity: String
        get() = getDeviceImageResolution()
}
