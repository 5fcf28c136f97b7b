/*
 * Declares the platform side that supplies localized wording for ResourceManager: fixed messages,
 * one method per unit that turns an already converted and rounded number into text, date and time
 * patterns for DateFormatter, and key based string lookup and formatting. ResourceManager does all
 * conversion and unit choice, so each implementation only has to word the number it gets.
 */
package com.raldelio.ondagocommon.resource;

public interface ResourceSystem {

    // ************** Common Message Related Strings **************

    public String loadingDotDotDot();

    public String loadingContentDotDotDot();

    public String updatingDotDotDot();

    public String deletingDotDotDot();

    public String anErrorHasOccurred();

    public String pleaseTryReloadingTheListAgain();

    public String pleaseTryUpdatingAgain();

    public String mapBundleUpdateCompleted(String displayText);

    public String anErrorOccurredWhileTakingPhoto();

    public String networkCoverageInYourAreaIsNotGood();

    public String downloadInProgress();

    /**
     * Takes a language code; ResourceManager passes the content display language here.
     */
    public String nearYouSectionTitle(String languageCode);

    // ******************************************

    public String milligramsWeight(double milligrams);

    public String gramsWeight(double grams);

    public String kilogramsWeight(double kilograms);

    public String ouncesWeight(double ounces);

    public String poundsWeight(double pounds);

    public String metersDistance(double meters);

    public String kilometersDistance(double kilometers);

    public String feetDistance(double feet);

    public String milesDistance(double miles);

    public String minutesDuration(int minutes);

    public String hoursDuration(int hours);

    public String hoursMinutesDuration(int hours, int minutes);

    /**
     * ResourceManager passes whole meters here, already rounded and made positive.
     */
    public String metersElevation(double meters);

    public String feetElevation(int feet);

    /**
     * Returns a pattern string, not a formatted date; ResourceManager passes it to DateFormatter.
     */
    public String getShortDateFormat();

    public String getShortDateTimeFormat12h();

    public String getShortDateTimeFormat24h();

    public String getTimeFormat();

    public String nauticalMilesDistance(double nauticalMiles);

    public String knotsSpeed(double knots);

    public String kilometersPerHourSpeed(double kilometersPerHour);

    public String milesPerHourSpeed(double milesPerHour);

    public String metersPerHourSpeed(double metersPerHour);

    public String centimetersDistance(double centimeters);

    public String inchesDistance(double inches);

    /**
     * Called only for one to nine feet with non-zero inches.
     */
    public String feetInchesElevation(int feet, int inches);

    public String yesBooleanValue();

    public String noBooleanValue();

    // **************************************************

    public String unableToConnect();

    public String unableToConnectDesc();

    public String unableToLoadBanner();

    public String getString(String key);

    /**
     * The second argument is the value for when the key is missing.
     */
    public String getString(String key, String defaultValue);

    /**
     * formatString takes the format text itself, while getFormattedString looks up the format by
     * key first.
     */
    public String formatString(String format, Object... formatArgs);

    public String getFormattedString(String key, Object... formatArgs);

}
