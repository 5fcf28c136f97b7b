package com.raldelio.ondagocommon;

import com.raldelio.ondagocommon.model.Size;
import com.zaltavik.models.Version;
import com.raldelio.ondagocommon.utils.EnumUtils;

/**
 * Provides environment attributes
 */
@Deprecated
public interface Environment {

    // Deployment platforms
    public static final String DEPLOYMENT_PLATFORM_RELEASE = "release";
    /**
     * Possible values of the string returned by deploymentPlatform().
     */
    public static final String DEPLOYMENT_PLATFORM_DEBUG = "debug";
    public static final String DEPLOYMENT_PLATFORM_STAGING = "staging";
    /**
     * Names of the cache locations for application data, banners and catalog images.
     */
    public static final String APPLICATION_FILE_CACHE_NAME = ".appCache";
    public static final String BANNERS_FILE_CACHE_NAME = ".bannersCache";
    public static final String CATALOG_IMAGES_FILE_CACHE_NAME = ".catalogImagesCache";

    /**
     * Screen scale for standard-resolution displays. deviceScreenScale() returns a float, so
     * comparing it with these int constants means comparing with 1.0, 2.0 or 3.0.
     */
    public static final int DEVICE_SCREEN_SCALE_NORMAL = 1;
    /**
     *  The scale factor for devices that support 2x resolutions.
     */
    public static final int DEVICE_SCREEN_SCALE_RETINA = 2;
    /**
     * The scale factor for devices that support 3x resolutions.
     */
    public static final int DEVICE_SCREEN_SCALE_RETINA_HD = 3;

    ////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////

    public boolean isOldDevice();

    /**
     * @return A string describing the device.
     */
    public String getDeviceName();

    public String getDeviceUUID();

    /**
     * Returns one of the OperatingSystem values declared below.
     */
    public OperatingSystem operatingSystem();

    public String deviceScreenDensity();

    /**
     * @return  The scale factor of a device's screen.
     * The scale factor corresponds to the scale factor of images that you provide. For example, if
     * an image is 100 pixels wide by 100 pixels tall on a device with a scale factor of 1.0, the
     * same image would be 200 pixels wide by 200 pixels tall on a device with a scale factor of
     * 2.0.
     */
    public float deviceScreenScale();

    public float supportedFormat();

    public Version appVersion();

    public String appCompleteVersionDetails();
    public String appCompactVersionDetails();
    public String urlCompatibleVersionDetails();

    public Size deviceScreenSizeInPoints();

    /**
     * Returns the url of the mobile backend
     */
    public String mobileServerBaseUrl();

    public String restAPIBaseUrl();

    public String fileStorageRemoteUrl();

    public int timeUnit();

    public int measurementUnit();

    public String currentLocale();

    public boolean isDev();
    public boolean isDebuggerConnected();

    public String deploymentPlatform();

    public String staticAssetsUrl();

    public DeviceOrientation deviceOrientation();

    /**
     * These three delays are all in seconds, as their names state.
     */
    public long remoteBundlesExpirationDelayInSeconds();
    public long installedBundlesExpirationDelayInSeconds();
    public long mapBundleSectionsExpirationDelayInSeconds();

    public String apiVersion();

    public String getOperatingSystemFullName(String applicationName);

    public String getOperatingSystemVersion();

    public boolean isOperatingSystemVersionSupported();

    /**
     * Setter paired with currentLocale().
     */
    public void setCurrentLocale(String locale);

    ////////////////////////////////////////////////////////////////////////////////////
    // Enums
    ////////////////////////////////////////////////////////////////////////////////////

    public enum DeviceOrientation {
        PORTRAIT,
        LANDSCAPE;

        /**
         * Name matching, and the result for an unmatched or null name, are decided by
         * EnumUtils.getEnumFromString.
         */
        public static DeviceOrientation fromString(String name) {
            return EnumUtils.getEnumFromString(DeviceOrientation.class, name);
        }
    }

    public enum OperatingSystem {
        IOS,
        ANDROID;

        /**
         * Conversion is the same as in DeviceOrientation.fromString, with the same EnumUtils
         * rules.
         */
        public static OperatingSystem fromString(String name) {
            return EnumUtils.getEnumFromString(OperatingSystem.class, name);
        }
    }
}
