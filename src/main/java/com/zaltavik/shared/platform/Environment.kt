/*
 * Abstract base that platform subclasses fill with device, locale and cache-expiry values, from
 * which it derives shared settings. The isDev flag picks between development and production hosts
 * and between debug and release deployment names. The locale country picks numeric measurement and
 * clock-format codes. Version strings are built from templates fetched through the Engine's
 * resource manager and filled from packageDetails, which must be assigned at startup before any
 * version method runs.
 */
package com.zaltavik.shared.platform

import com.zaltavik.models.Version
import com.zaltavik.models.graphics.Size
import com.zaltavik.shared.system.Engine
import korlibs.io.lang.format

abstract class Environment {

  companion object {
    const val DEPLOYMENT_PLATFORM_DEBUG = "debug"
    const val DEPLOYMENT_PLATFORM_STAGING = "staging"
    const val DEPLOYMENT_PLATFORM_RELEASE =  "release"
  }

  enum class OperatingSystem {
    IOS, ANDROID;

    val isAndroid: Boolean get() = this == ANDROID
    val isiOS: Boolean get() = this == IOS
  }

  enum class MeasurementUnit(val value: Int) {
    METRIC(0), IMPERIAL(1), NAUTICAL_MILES(2);
  }

  enum class TimeUnit(val value: Int) {
    FORMAT_12_HOUR_CLOCK(0), FORMAT_24_HOUR_CLOCK(1);
  }

  /**
   * A null bundleVersion makes the version methods use their template without its final slot.
   */
  data class PackageDetails(
    val nameVersion: Version,
    val codeVersion: Version,
    val bundleVersion: Version?,

    )

  abstract val operatingSystem: OperatingSystem
  abstract val isOperatingSystemVersionSupported: Boolean
  abstract val deviceName: String
  abstract var localeLanguage: String
  abstract val localeCountry: String
  abstract val deviceUUID: String
  abstract val deviceScreenDensity: String
  abstract val deviceScreenScale: Float
  abstract val deviceScreenSizeInPoints: Size
  abstract val supportedFormat: Float

  /**
   * Stays null until packageDetails is assigned; the getter throws instead of supplying a default,
   * so startup must set it first.
   */
  private var packageDetailsOrNull: PackageDetails? = null
  var packageDetails: PackageDetails
    get() = packageDetailsOrNull ?: throw Exception("Environment details were not setup at startup")
    set(value) {
      packageDetailsOrNull = value
    }



  /**
   * Selects the development or production variant in deploymentPlatform and in each of the three
   * URL methods below.
   */
  abstract val isDev : Boolean

  abstract val isOldDevice: Boolean

  val mobileServerBaseUrl: String = "https://www.studio.example/"

  /**
   * The staging constant is never returned here; only debug or release follows from isDev.
   */
  fun deploymentPlatform(): String =  if (isDev) DEPLOYMENT_PLATFORM_DEBUG else DEPLOYMENT_PLATFORM_RELEASE

  fun fileStorageRemoteUrl(): String = if (isDev) "https://s3.amazonaws.com/static.dev.studio.example/mapapp/" else "https://s3.amazonaws.com/static.ws.studio.example/mapapp/"

  abstract val remoteBundlesExpirationDelayInSeconds: Long
  abstract val mapBundleSectionsExpirationDelayInSeconds: Long
  abstract val installedBundlesExpirationDelayInSeconds: Long
  val apiVersion: String = "api_2"

fun restAPIBaseUrl(): String = if (isDev) "https://api.dev.mapapp.example" else "https://api.mapapp.example"

fun staticAssetsUrl(): String = if (isDev) "https://s3.amazonaws.com/static.dev.mapapp.example" else "https://s3.amazonaws.com/static.mapapp.example"

/**
 * The country match is exact and case-sensitive: "US" or "GB" gives 1, while anything else, such
 * as "FR" or "us", gives 0; NAUTICAL_MILES is never produced.
 */
fun measurementUnit(): Int = if (localeCountry == "US" || localeCountry == "GB") MeasurementUnit.IMPERIAL.value else MeasurementUnit.METRIC.value

/**
 * Same country test as measurementUnit: "US" or "GB" yields 0 for the 12-hour clock, and any other
 * country yields 1.
 */
fun timeUnit(): Int = if (localeCountry == "US" || localeCountry == "GB") TimeUnit.FORMAT_12_HOUR_CLOCK.value else TimeUnit.FORMAT_24_HOUR_CLOCK.value

// Without a bundle version, the trailing ".%s" is dropped from the template.
fun appCompleteVersionDetails(): String {
   // Arguments fill the four %s slots in order: name version, OS letter (a on Android, i
   // otherwise), code version, bundle version; the !! throws if the resource manager returns null.
   return if (packageDetails.bundleVersion != null)
     Engine.instance().resourceManager.getFormattedString(EnvironmentResources.COMPLETE_VERSION_DETAIL, packageDetails.nameVersion, if(operatingSystem.isAndroid) "a" else "i", packageDetails.codeVersion, packageDetails.bundleVersion!!)!!
   else Engine.instance().resourceManager.getString(EnvironmentResources.COMPLETE_VERSION_DETAIL)!!.dropLast(3).format(packageDetails.nameVersion, if (operatingSystem.isAndroid) "a" else "i" , packageDetails.codeVersion)
  }

/**
 * dropLast(3) assumes the template ends in ".%s"; here "v%s%s - b%s.%s" becomes "v%s%s - b%s",
 * leaving three slots for three arguments.
 */
fun appCompactVersionDetails(): String {
   return  if (packageDetails.bundleVersion != null)
     Engine.instance().resourceManager.getFormattedString(EnvironmentResources.COMPACT_VERSION_DETAIL, packageDetails.nameVersion, if(operatingSystem.isAndroid) "a" else "i", packageDetails.codeVersion, packageDetails.bundleVersion!!)!!
   else Engine.instance().resourceManager.getString(EnvironmentResources.COMPACT_VERSION_DETAIL)!!.dropLast(3).format(packageDetails.nameVersion, if (operatingSystem.isAndroid) "a" else "i" , packageDetails.codeVersion)
  }

/**
 * The template has no spaces, so without a bundle version "%s%s-b%s.%s" shortens to "%s%s-b%s".
 */
fun urlCompatibleVersionDetails(): String {
   return  if (packageDetails.bundleVersion != null)
     Engine.instance().resourceManager.getFormattedString(EnvironmentResources.URL_COMPATIBLE_VERSION_DETAIL, packageDetails.nameVersion, if(operatingSystem.isAndroid) "a" else "i", packageDetails.codeVersion, packageDetails.bundleVersion!!)!!
   else Engine.instance().resourceManager.getString(EnvironmentResources.URL_COMPATIBLE_VERSION_DETAIL)!!.dropLast(3).format(packageDetails.nameVersion, if (operatingSystem.isAndroid) "a" else "i" , packageDetails.codeVersion)
  }

}
