/*
 * Answers the shared environment interface for the Android app from three kinds of source. Some
 * values are fixed constants: deployment flavour, service base addresses, API and format versions,
 * and expiry delays. Others are read live from Android: display density, orientation, screen size,
 * device name and ID, SDK level and debugger state. Locale language and the version-detail strings
 * are delegated to the mobile engine's environment, and unit defaults come from the JVM default
 * locale. No method keeps state between calls.
 */
package com.zaltavik.ondago.engine;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.model.Size;
import com.zaltavik.models.Version;
import com.raldelio.ondagocommon.settings.MeasurementUnit;
import com.raldelio.ondagocommon.settings.TimeUnit;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.mobile.system.ScreenUtilsKt;

import java.util.Locale;

public class EnvironmentImpl implements Environment {

    @Override
    public String deploymentPlatform() {
        return "release";
    }

    @Override
    public String fileStorageRemoteUrl() {
        return "https://s3.amazonaws.com/static.ws.vendor.example/ondago/";
    }

    @Override
    public int measurementUnit() {
        // Metric is the default, and Locale.equals compares the whole locale, so only en_US and
        // en_GB switch to imperial while plain English or en_AU stay metric.
        int defaultMeasurementUnit = MeasurementUnit.METRIC;

        if (Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.UK)) {
            defaultMeasurementUnit = MeasurementUnit.IMPERIAL;
        }

        return defaultMeasurementUnit;
    }

    @Override
    public String currentLocale() {
        return EngineMobile.INSTANCE.getEnvironment().getLocaleLanguage();
    }

    @Override
    public void setCurrentLocale(String s) {
        Locale.getDefault().getLanguage();
    }

    @Override
    public String mobileServerBaseUrl() {
        return "https://www.vendor.example/";
    }

    @Override
    public String restAPIBaseUrl() {
        return "https://api.mapapp.example";
    }

    @Override
    public float deviceScreenScale() {
        // density is the pixels-per-dp factor, for example 3.0 on a screen where one
        // density-independent pixel spans three physical pixels.
        return OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;
    }

    @Override
    public float supportedFormat() {
        return 2.0f;
    }

    @Override
    public OperatingSystem operatingSystem() {
        return OperatingSystem.ANDROID;
    }

    @Override
    public DeviceOrientation deviceOrientation() {
        // Portrait is the fallback, so any configuration orientation other than landscape,
        // including undefined, reports portrait.
        DeviceOrientation orientation = Environment.DeviceOrientation.PORTRAIT;

        if (OndagoApplication.sharedInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Environment.DeviceOrientation.LANDSCAPE;
        }

        return orientation;
    }

    @Override
    public String apiVersion() {
        return "api_2";
    }

    @Override
    public String deviceScreenDensity() {
        return ScreenUtilsKt.getDeviceImageResolution();
    }

    @Override
    public Size deviceScreenSizeInPoints() {
        // Both screen dimensions are divided by the display density, so 1080 x 2400 at density 3.0
        // becomes 360 x 800 points.
        Point screenSize = ScreenUtilsKt.getScreenSize();
        float scale = OndagoApplication.sharedInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        return new Size(screenSize.x / scale, screenSize.y / scale);
    }

    @Override
    public String getDeviceName() {
        // Settings.Global.getString returns null when no device name is stored, so callers can
        // receive null.
        return Settings.Global.getString(OndagoApplication.sharedInstance().getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    @Override
    public String getDeviceUUID() {
        // ANDROID_ID is a hex string that, from Android 8 on, differs per app signing key and user
        // and can change after a factory reset.
        return Settings.Secure.getString(OndagoApplication.sharedInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int timeUnit() {
        // Same locale rule as measurementUnit: only en_US and en_GB get the 12-hour clock, and
        // every other locale gets the 24-hour clock.
        int defaultTimeUnit = TimeUnit.toInt(TimeUnit.FORMAT_24_HOUR_CLOCK);

        if (Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.UK)) {
            defaultTimeUnit = TimeUnit.toInt(TimeUnit.FORMAT_12_HOUR_CLOCK);
        }

        return defaultTimeUnit;
    }

    @Override
    public String appCompleteVersionDetails() {
        return EngineMobile.INSTANCE.getEnvironment().appCompleteVersionDetails();
    }

    @Override
    public String appCompactVersionDetails() {
        return EngineMobile.INSTANCE.getEnvironment().appCompactVersionDetails();
    }

    @Override
    public String urlCompatibleVersionDetails() {
        return EngineMobile.INSTANCE.getEnvironment().urlCompatibleVersionDetails();
    }

    @Override
    public Version appVersion() {
        // The version is a literal here, unlike the detail strings above, which come from the
        // engine.
        return new Version("2.2.3");
    }

    @Override
    public long mapBundleSectionsExpirationDelayInSeconds() {
        // 1 day
        return 86400;
    }

    @Override
    public long remoteBundlesExpirationDelayInSeconds() {
        // 1 day
        return 86400;
    }

    @Override
    public long installedBundlesExpirationDelayInSeconds() {
        // 1 day
        return 86400;
    }

    @Override
    public boolean isDev() {
        return false;
    }

    @Override
    public String staticAssetsUrl() {
        return "https://s3.amazonaws.com/static.mapapp.example";
    }

    @Override
    public boolean isOldDevice() {
        return false;
    }

    @Override
    public boolean isOperatingSystemVersionSupported() {
        // O_MR1 is API level 27, so Android 8.1 and later count as supported and 8.0 or older does
        // not.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    @Override
    public String getOperatingSystemVersion() {
        // Gives the bare SDK level, for example "34", which is the form getOperatingSystemFullName
        // parses.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getOperatingSystemFullName(String s) {
        String name;
        // s must be a decimal integer: "33" parses and maps to Android 13, while "13.0" makes
        // Integer.parseInt throw NumberFormatException.
        int version = Integer.parseInt(s);

        switch (version) {
            case Build.VERSION_CODES.N:
                name = "Android 7 (Nougat)";
                break;
            case Build.VERSION_CODES.N_MR1:
                name = "Android 7.1 (Nougat)";
                break;
            case Build.VERSION_CODES.O:
                name = "Android 8 (Oreo)";
                break;
            case Build.VERSION_CODES.O_MR1:
                name = "Android 8.1 (Oreo)";
                break;
            case Build.VERSION_CODES.P:
                name = "Android 9 (Pie)";
                break;
            case Build.VERSION_CODES.Q:
                name = "Android 10";
                break;
            case Build.VERSION_CODES.R:
                name = "Android 11";
                break;
            case Build.VERSION_CODES.S:
                name = "Android 12";
                break;
            case Build.VERSION_CODES.S_V2:
                name = "Android 12L";
                break;
            case Build.VERSION_CODES.TIRAMISU:
                name = "Android 13";
                break;
            case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:  // API 34
                name = "Android 14";
                break;
            default:
                // Every level from 24 to 34 is matched above, so here a number above 34, such as
                // 35, gives "Android 14+", and anything below 24, such as 23 or 0, gives the
                // unknown label.
                if (version > 34) {
                    name = "Android 14+";
                } else {
                    name = "Unknown Android Version";
                }
                break;
        }

        return name;
    }

    @Override
    public boolean isDebuggerConnected() {
        // Reports whether a debugger is attached to this process at the moment of the call.
        return Debug.isDebuggerConnected();
    }
}
