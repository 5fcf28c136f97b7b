/*
 * Supplies localized UI strings, including loading, error, unit and duration texts, by reading
 * Android string resources through the held Context. Most methods read a fixed R.string entry, and
 * many pass it to String.format with the caller's numbers as arguments. Lookup by name either
 * falls back to the key itself or, when given a language, briefly switches the shared Resources
 * configuration to that locale and then restores it. Date and time patterns are fixed literals,
 * and the yes/no texts come from EngineMobile's resource manager rather than from this class.
 */
package com.zaltavik.ondago.engine.resource;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.raldelio.ondagocommon.resource.ResourceSystem;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.zaltavik.ondago.R;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.ui.alert.AlertManagerResources;

import java.util.Locale;

public class ResourceSystemImpl implements ResourceSystem {

    /**
     * Source of every resource lookup in this class; it is kept for the whole life of the object.
     */
    private final Context context;
    /**
     * Only read by unableToLoadBanner, to pick the application language.
     */
    private final SettingsManager settingsManager;

    public ResourceSystemImpl(Context context, SettingsManager settingsManager){
        this.context = context;
        this.settingsManager = settingsManager;
    }

    @Override
    public String loadingDotDotDot() {
        return context.getResources().getString(R.string.loading);
    }

    @Override
    public String updatingDotDotDot() {
        return context.getString(R.string.updating);
    }

    @Override
    public String deletingDotDotDot() {
        return context.getString(R.string.deleting);
    }


    @Override
    public String anErrorHasOccurred() {
        return context.getResources().getString(R.string.error_has_occurred);
    }

    @Override
    public String pleaseTryReloadingTheListAgain() {
        return context.getResources().getString(R.string.please_try_reloading_the_list);
    }

    @Override
    public String pleaseTryUpdatingAgain() {
        return context.getResources().getString(R.string.please_try_updating_again);
    }

    @Override
    public String mapBundleUpdateCompleted(String mapName) {
        // The resource text is used as a format pattern, and mapName fills its argument.
        return String.format(context
                .getResources().getString(R.string.map_bundle_updated_sucessfully), mapName);
    }

    @Override
    public String anErrorOccurredWhileTakingPhoto() {
        return context.getResources().getString(R.string.an_error_occured_while_taking_photo);
    }

    @Override
    public String networkCoverageInYourAreaIsNotGood() {
        return context.getResources().getString(R.string.network_coverage_in_your_area_is_not_good);
    }

    @Override
    public String loadingContentDotDotDot() {
        return context.getResources().getString(R.string.loading_content_dot_dot_dot);
    }

    @Override
    public String downloadInProgress() {
        return context.getResources().getString(R.string.download_in_progress);
    }

    @Override
    public String nauticalMilesDistance(double size) {
        // The double is the only format argument, so the resource pattern must use a
        // floating-point conversion such as %f; a %d there throws
        // IllegalFormatConversionException. The same rule holds for each distance, weight and
        // speed method below. String.format uses the default locale, so the decimal separator
        // follows the device.
        return String.format(context.getResources().getString(R.string.nautical_miles_distance), size);
    }

    @Override
    public String milesDistance(double size) {
        return String.format(context.getResources().getString(R.string.miles_distance), size);
    }

    @Override
    public String feetDistance(double size) {
        return String.format(context.getResources().getString(R.string.feet_distance), size);
    }

    @Override
    public String kilometersDistance(double size) {
        return String.format(context.getResources().getString(R.string.kilometers_distance), size);
    }

    @Override
    public String metersDistance(double size) {
        return String.format(context.getResources().getString(R.string.meters_distance), size);
    }

    @Override
    public String getString(String key) {
        try {
            // A missing name gives id 0, and getString(0) throws NotFoundException; the catch then
            // leaves key unchanged, so "no_such_key" is returned as "no_such_key".
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            key = context.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            /* Do nothing */
        }
        return key;
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getString(String key, String language) {

        // The locale of the shared Resources configuration is changed only for this one lookup.
        // Lookups made elsewhere through the same Resources during that time also see the
        // requested language.
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();


        Locale oldLocale = configuration.locale;
        // A bare language code such as "fr" makes Android select the values-fr strings when they
        // exist.
        Locale locale = new Locale(language);
        configuration.locale = locale;
        resources.updateConfiguration(configuration, null);

        // Unlike the one-argument getString, a missing key is not caught here, and
        // NotFoundException reaches the caller.
        String lang_resource = resources.getString(resources.getIdentifier(key, "string", context.getPackageName()));
        // Putting back the saved locale makes later lookups use the app's normal language again.
        configuration.locale = oldLocale;
        resources.updateConfiguration(configuration, null);

        return lang_resource;
    }

    @Override
    public String getFormattedString(String key, Object... parameters) {
        // Because of the fallback in getString, an unknown key is itself used as the format
        // pattern.
        return formatString(getString(key), parameters);
    }

    @Override
    public String formatString(String key, Object... params) {
        // The first argument is the pattern itself, not a resource key, so formatString("%d km",
        // 5) returns "5 km".
        return String.format(key, params);
    }

    @Override
    public String unableToConnect() {
        return context.getResources().getString(R.string.unable_to_establish_connection);
    }

    @Override
    public String unableToConnectDesc() {
        return context.getResources().getString(R.string.unable_to_establish_connection_desc);
    }

    @Override
    public String nearYouSectionTitle(String language) {
        return getString("near_you_section_title", language);
    }

    @Override
    public String unableToLoadBanner() {
        // Unlike nearYouSectionTitle, where the caller passes the language, this method takes it
        // from the saved application setting.
        return getString("unable_to_load_banner", settingsManager.getApplicationLanguage());
    }

    @Override
    public String getShortDateTimeFormat24h() {
        // The patterns are fixed and do not depend on the locale: the 24-hour form uses slashes
        // and HH, and the 12-hour form below uses dashes, hh and an AM/PM marker.
        return "yyyy/MM/dd HH:mm";
    }

    @Override
    public String getShortDateTimeFormat12h() {
        return "yyyy-MM-dd hh:mm a";
    }

    @Override
    public String getShortDateFormat() {
        return "yyyy/MM/dd";
    }

    @Override
    public String getTimeFormat() {
        return "HH:mm";
    }

    @Override
    public String noBooleanValue() {
        // Goes through the shared engine's resource manager with the alert button key, so it
        // returns the same text as the alert's No button.
        return EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getNO_BUTTON());
    }

    @Override
    public String yesBooleanValue() {
        return EngineMobile.INSTANCE.getResourceManager().getString(AlertManagerResources.INSTANCE.getYES_BUTTON());
    }

    @Override
    public String minutesDuration(int size) {
        // The int argument needs an integer conversion such as %d in the pattern; %f would throw.
        return String.format(context.getResources().getString(R.string.minute_duration), size);
    }

    @Override
    public String hoursDuration(int size) {
        return String.format(context.getResources().getString(R.string.hour_duration), size);
    }

    @Override
    public String hoursMinutesDuration(int size, int size2) {
        // size fills the first conversion in the pattern and size2 the second.
        return String.format(context.getResources().getString(R.string.hour_minute_duration), size, size2);
    }

    @Override
    public String feetInchesElevation(int size, int size2) {
        // The same order holds here: size is the first argument and size2 the second.
        return String.format(context.getResources().getString(R.string.feet_inches_elevation), size, size2);
    }

    @Override
    public String feetElevation(int size) {
        return String.format(context.getResources().getString(R.string.feet_elevation), size);
    }

    @Override
    public String metersElevation(double size) {
        return String.format(context.getResources().getString(R.string.meter_elevation), size);
    }

    @Override
    public String ouncesWeight(double size) {
        return String.format(context.getResources().getString(R.string.ounces_weight), size);
    }

    @Override
    public String poundsWeight(double size) {
        return String.format(context.getResources().getString(R.string.pounds_weight), size);
    }

    @Override
    public String gramsWeight(double size) {
        return String.format(context.getResources().getString(R.string.grams_weight), size);
    }

    @Override
    public String milligramsWeight(double size) {
        return String.format(context.getResources().getString(R.string.milligrams_weight), size);
    }

    @Override
    public String kilogramsWeight(double size) {
        return String.format(context.getResources().getString(R.string.kilograms_weight), size);
    }


    @Override
    public String milesPerHourSpeed(double size) {
        return String.format(context.getResources().getString(R.string.milesPerHourSpeed), size);
    }

    @Override
    public String knotsSpeed(double size) {
        return String.format(context.getResources().getString(R.string.knotsSpeed), size);
    }

    @Override
    public String kilometersPerHourSpeed(double size) {
        return String.format(context.getResources().getString(R.string.kilometersPerHourSpeed), size);
    }

    @Override
    public String metersPerHourSpeed(double size) {
        return String.format(context.getResources().getString(R.string.metersPerHourSpeed), size);
    }

    @Override
    public String inchesDistance(double size){
        return String.format(context.getResources().getString(R.string.inchesDistance), size);
    }

    @Override
    public String centimetersDistance(double size){
        return String.format(context.getResources().getString(R.string.centimetersDistance), size);
    }
}
