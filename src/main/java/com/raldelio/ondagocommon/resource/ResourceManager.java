/*
 * Turns raw measurements, durations, dates and prices into display strings that follow the user's
 * unit, time and language settings, and looks up localized text. The unit formatters read the
 * current unit from SettingsManager on every call, convert with ConversionUtils, round, and hand
 * the number to a ResourceSystem method that supplies the wording. Localized text is picked from
 * MultiValue or TextResource maps by the content display language and then passed through the
 * TokenResolver given to setup; until setup runs, text comes back with its tokens unresolved. The
 * deprecated TextResource lookup also applies string replacement groups from
 * ApplicationConfiguration.
 */
package com.raldelio.ondagocommon.resource;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.iap.IAPProduct;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.iap.PurchasableProduct;
import com.raldelio.ondagocommon.platform.DateFormatter;
import com.raldelio.ondagocommon.resource.iap.IAPResources;
import com.raldelio.ondagocommon.settings.MeasurementUnit;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.utils.ConversionUtils;
import com.raldelio.ondagocommon.utils.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class ResourceManager {

    /**
     * Supplies all final wording and date patterns; this class only chooses which method to call
     * and with what number.
     */
    private final ResourceSystem resourceSystem;
    /**
     * Read on every formatting call rather than cached, so a change to units or language shows up
     * on the next call without rebuilding this object.
     */
    private final SettingsManager settingsManager;
    private final ApplicationConfiguration appConfig;

    /**
     * Stays null until setup is called; resolveTokens checks for null and returns text untouched
     * in that case.
     */
    private TokenResolver tokenResolver;

    public ResourceManager(ResourceSystem resourceSystem, SettingsManager settingsManager, ApplicationConfiguration appConfig) {

        this.resourceSystem = resourceSystem;
        this.settingsManager = settingsManager;
        this.appConfig = appConfig;

    }

    /**
     * Must run before token placeholders in localized text can be resolved; it can be called again
     * to swap the resolver.
     */
    public void setup(TokenResolver tokenResolver) {
        this.tokenResolver = tokenResolver;
    }

    // Common Message Related Strings
    public String loading() {
        return resourceSystem.loadingDotDotDot();
    }

    public String updating() {
        return resourceSystem.updatingDotDotDot();
    }

    public String deleting() {
        return resourceSystem.deletingDotDotDot();
    }

    public String anErrorHasOccurred() {
        return resourceSystem.anErrorHasOccurred();
    }

    public String pleaseTryReloadingTheListAgain() {
        return resourceSystem.pleaseTryReloadingTheListAgain();
    }

    public String pleaseTryUpdatingAgain() {
        return resourceSystem.pleaseTryUpdatingAgain();
    }

    public String mapBundleUpdateCompleted(String displayText) {
        return resourceSystem.mapBundleUpdateCompleted(displayText);
    }

    public String anErrorOccurredWhileTakingPhoto() {
        return resourceSystem.anErrorOccurredWhileTakingPhoto();
    }

    public String networkCoverageInThisAreaIsNotGood() {
        return resourceSystem.networkCoverageInYourAreaIsNotGood();
    }

    public String nearYouSectionTitle() {
        // This is the only message method here that passes the content display language, so the
        // title follows the content language setting.
        return resourceSystem.nearYouSectionTitle(settingsManager.getContentDisplayLanguage());
    }

    public String downloadInProgress() {
        return resourceSystem.downloadInProgress();
    }

    public String loadingContent() {
        return resourceSystem.loadingContentDotDotDot();
    }

    public String formatNumber(double number) {

        // String.valueOf uses Java's fixed number form with no grouping and no resource lookup,
        // for example 3.0 gives "3.0".
        return String.valueOf(number);

    }

    public String formatWeight(double gramsDouble) {

        // NaN gives an empty string so a missing weight shows as blank instead of "NaN".
        if (Double.isNaN(gramsDouble)) {
            return "";
        }
        // Metric is chosen only when the weight unit equals METRIC; every other value, whatever it
        // is, takes the pounds and ounces branch.
        int weightUnit = this.settingsManager.getWeightUnit();

        if (MeasurementUnit.METRIC.intValue() == weightUnit) {

            // Example: 1234 g becomes 1.234 kg, which roundToDecimal brings to one decimal before
            // it is passed on.
            if (gramsDouble >= 1000) {
                double kilograms = gramsDouble / 1000;
                kilograms = MathUtils.roundToDecimal(kilograms, 1);
                return resourceSystem.kilogramsWeight(kilograms);

            } else {
                // Below one gram the value is shown in whole milligrams, for example 0.25 g gives
                // round(250) = 250 mg.
                if (gramsDouble < 1) {
                    double milligrams = Math.round(gramsDouble * 1000);
                    return resourceSystem.milligramsWeight(milligrams);
                }

                return resourceSystem.gramsWeight(gramsDouble);

            }

        } else {
            // Grams are converted once, and the pound value decides between ounces and pounds.
            double pounds = ConversionUtils.gramsToPounds(gramsDouble);

            if (pounds < 1) {
                // Under one pound the ounces are rounded to a whole number, so 0.5 lb gives
                // round(8.0) = 8 oz.
                double ounces = Math.round(pounds * 16);
                return resourceSystem.ouncesWeight(ounces);
            } else {

                // Keeps two decimals by scaling, for example 2.3456 lb gives round(234.56) = 235,
                // divided by 100.0 to give 2.35.
                pounds = Math.round(pounds * 100) / 100.0;
                return resourceSystem.poundsWeight(pounds);

            }
        }
    }

    /**
     * Maps the flag to the localized yes or no word.
     */
    public String formatBoolean(boolean value) {
        if (value) {
            return resourceSystem.yesBooleanValue();
        } else {
            return resourceSystem.noBooleanValue();
        }
    }

    public String formatElevation(double elevationInMeters) {

        // NaN gives an empty string, as the other formatters do.
        if (Double.isNaN(elevationInMeters)) {
            return "";
        }

        // The metric or imperial branch below is chosen from the weight unit setting.
        int weightUnit = this.settingsManager.getWeightUnit();

        String str = "";

        // The sign is taken here and the rest of the work uses the absolute value, so the minus is
        // added back as a plain prefix at the end.
        boolean isNegative = (elevationInMeters < 0);

        // Rounds to whole meters before any conversion, for example -12.6 m gives 13 with
        // isNegative set.
        int elevationInMetersInt = (int) Math.abs(Math.round(elevationInMeters));

        if (MeasurementUnit.METRIC.intValue() == weightUnit) {
            str = resourceSystem.metersElevation(elevationInMetersInt);
        } else {
            // The feet value is computed from the already rounded meters, so the metric rounding
            // carries into the imperial figure.
            int feet = (int) Math.round(ConversionUtils.metersToFeet(elevationInMetersInt));

            // Ten feet or more is shown in whole feet only.
            if (feet >= 10) {
                str = resourceSystem.feetElevation(feet);
            } else {
                if (feet >= 1) {

                    // Between one and ten feet the length is split into feet and inches. Example:
                    // a conversion of 6.56 ft gives round(78.72) = 79 inches, so 79 / 12 = 6 ft
                    // and 79 % 12 = 7 in.
                    int totalInches = (int) Math.round(ConversionUtils.metersToFeet(elevationInMetersInt) * 12.0);
                    int feetToDisplay = totalInches / 12;
                    int inchesToDisplay = totalInches % 12;

                    // When the inches come out as zero only feet are shown, for example 72 inches
                    // gives 6 ft.
                    if (inchesToDisplay > 0) {
                        str = resourceSystem.feetInchesElevation(feetToDisplay, inchesToDisplay);
                    } else {
                        str = resourceSystem.feetElevation(feetToDisplay);
                    }

                } else {
                    // Under one foot no resource method is used; the text is built here with a ''
                    // suffix.
                    str = String.valueOf(Math.round((feet / 12))) + "''";
                }
            }
        }

        // Prefixing after formatting keeps every branch above working on positive numbers.
        if (isNegative) {
            str = "-" + str;
        }

        return str;

    }

    /**
     * Produces a fixed HH:MM:SS string by integer division, for example 3723000 ms gives 1 h, then
     * 2 min, then 3 s, so "01:02:03". Hours are not wrapped at 24, so 90000000 ms gives
     * "25:00:00".
     */
    public String formatMillisecondsToColumnDuration(long durationInMillis) {

        // Hours
        long hours = Math.round((durationInMillis / 1000) / 60 / 60);

        // Minutes
        long minutes = Math.round((durationInMillis - (hours * 60 * 60 * 1000)) / 1000 / 60);

        // Seconds
        int seconds = Math.round((durationInMillis - (hours * 60 * 60 * 1000) - (minutes * 60 * 1000)) / 1000);

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);

    }

    /**
     * The argument is treated as whole seconds, not milliseconds: 125 gives 2 minutes and 5
     * seconds, so "02:05". Minutes are not wrapped at 60.
     */
    public String formatMillisecondsToSeekBarDuration(int position) {

        // Minutes
        long minutes = Math.round(position / 60);

        // Seconds
        int seconds = Math.round(position - (minutes * 60));

        return String.format("%02d:%02d", minutes, seconds);

    }

    /**
     * Splits a duration into years of 365 days, months of 30 days, days, hours, minutes and
     * seconds, each taken from what is left after the larger units, and joins the non-zero ones
     * with spaces. With firstUnitOnly the method returns after the largest non-zero unit. Example:
     * 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
     */
    public String formatMillisecondsToDuration(long durationInMills, boolean firstUnitOnly, boolean withAbbreviation) {

        // Zero or negative input returns a fixed zero-seconds text before any arithmetic, so the
        // unit math never sees a negative value.
        if (durationInMills <= 0) {
            if (withAbbreviation) {
                return "0 " + getString(CommonResources.SECOND_ABBREVIATION);
            }

            return "0 " + getString(CommonResources.SECOND);
        }

        // Years
        long years = Math.round((durationInMills / 1000) / 60 / 60 / 24 / 365);

        // Months
        long months = Math.round(
                (durationInMills - (years * 365 * 24 * 60 * 60 * 1000)) / 1000 / 60 / 60 / 24 / 30);

        // Days
        long days = Math.round(
                (durationInMills - (years * 365 * 24 * 60 * 60 * 1000) - (months * 30 * 24 * 60 * 60 * 1000)) / 1000
                        / 60 / 60 / 24);

        // Hours
        long hours = Math.round((durationInMills - (years * 365 * 24 * 60 * 60 * 1000)
                - (months * 30 * 24 * 60 * 60 * 1000) - (days * 24 * 60 * 60 * 1000)) / 1000 / 60 / 60);

        // Minutes
        long minutes = Math.round((durationInMills - (years * 365 * 24 * 60 * 60 * 1000)
                - (months * 30 * 24 * 60 * 60 * 1000) - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000)) / 1000
                / 60);

        // Seconds
        int seconds = Math.round((durationInMills - (years * 365 * 24 * 60 * 60 * 1000)
                - (months * 30 * 24 * 60 * 60 * 1000) - (days * 24 * 60 * 60 * 1000) - (hours * 60 * 60 * 1000)
                - (minutes * 60 * 1000)) / 1000);

        // If duration in seconds is rounded down to 0, but it's greater than 0,
        // set it to 1. Therefore, it won't display no time.
        if (years == 0 && months == 0 && days == 0 && hours == 0 && minutes == 0 && seconds == 0
                && durationInMills > 0) {
            // Example: 400 ms gives 0 in every unit after integer division, so it is shown as 1
            // second.
            seconds = 1;
        }

        // Built up unit by unit; each later unit adds a space only when something is already in
        // the string.
        String str = "";

        if (years > 0) {

            // Abbreviations are appended with no space and no singular or plural choice; full
            // words get a space and a singular or plural key.
            if (withAbbreviation) {
                str += String.valueOf(years) + getString(CommonResources.YEAR_ABBREVIATION);
            } else {
                if (years == 1) {
                    str += String.valueOf(years) + " " + getString(CommonResources.YEAR);
                } else {
                    str += String.valueOf(years) + " " + getString(CommonResources.YEARS);
                }
            }

            // Return here so that only the largest unit is shown, for example "2 years" for a
            // duration that also has months.
            if (firstUnitOnly) {
                return str;
            }

        }

        if (months > 0) {

            String monthStr = "";

            if (withAbbreviation) {
                monthStr += getString(CommonResources.MONTH_ABBREVIATION);
            } else {
                if (months == 1) {
                    monthStr += " " + getString(CommonResources.MONTH);
                } else {
                    monthStr += " " + getString(CommonResources.MONTHS);
                }
            }

            // Separates this unit from the units already written.
            if (!str.isEmpty()) {
                str += " ";
            }
            str += String.valueOf(months);
            str += monthStr;

            if (firstUnitOnly) {
                return str;
            }

        }

        if (days > 0) {

            String dayStr = "";

            if (withAbbreviation) {
                dayStr += getString(CommonResources.DAY_ABBREVIATION);
            } else {
                if (days == 1) {
                    dayStr += " " + getString(CommonResources.DAY);
                } else {
                    dayStr += " " + getString(CommonResources.DAYS);
                }
            }

            if (!str.isEmpty()) {
                str += " ";
            }

            // When exactly one whole day remains and no other unit is set,
            // display 24 hours.
            if (days == 1 && years == 0 && months == 0 && hours == 0 && minutes == 0 && seconds == 0) {
                str += String.valueOf("24");
                if (withAbbreviation) {
                    str += getString(CommonResources.HOUR_ABBREVIATION);
                } else {
                    str += " " + getString(CommonResources.HOURS);
                }
            } else {
                str += String.valueOf(days);
                str += dayStr;
            }

            if (firstUnitOnly) {
                return str;
            }

        }

        if (hours > 0) {

            String hourStr = "";

            if (withAbbreviation) {
                hourStr += getString(CommonResources.HOUR_ABBREVIATION);
            } else {
                if (hours == 1) {
                    hourStr += " " + getString(CommonResources.HOUR);
                } else {
                    hourStr += " " + getString(CommonResources.HOURS);
                }
            }

            if (!str.isEmpty()) {
                str += " ";
            }
            str += String.valueOf(hours);
            str += hourStr;

            if (firstUnitOnly) {
                return str;
            }

        }

        if (minutes > 0) {

            String minuteStr = "";

            if (withAbbreviation) {
                minuteStr += getString(CommonResources.MINUTE_ABBREVIATION);
            } else {
                if (minutes == 1) {
                    minuteStr += " " + getString(CommonResources.MINUTE);
                } else {
                    minuteStr += " " + getString(CommonResources.MINUTES);
                }
            }

            if (!str.isEmpty()) {
                str += " ";
            }
            str += String.valueOf(minutes);
            str += minuteStr;

            if (firstUnitOnly) {
                return str;
            }

        }

        // Seconds are the last unit, so nothing is left to skip and no firstUnitOnly check is
        // needed here.
        if (seconds > 0) {

            String secondStr = "";

            if (withAbbreviation) {
                secondStr += getString(CommonResources.SECOND_ABBREVIATION);
            } else {
                if (seconds == 1) {
                    secondStr += " " + getString(CommonResources.SECOND);
                } else {
                    secondStr += " " + getString(CommonResources.SECONDS);
                }
            }

            if (!str.isEmpty()) {
                str += " ";
            }
            str += String.valueOf(seconds);
            str += secondStr;

        }

        return str;

    }

    public String formatDuration(double durationInMinutes) {

        // NaN gives an empty string.
        if (Double.isNaN(durationInMinutes)) {
            return "";
        }

        // Rounds to whole minutes before splitting, for example 125.4 gives 125, so 2 hours and 5
        // minutes.
        long totalMinutes = Math.round(durationInMinutes);
        int minutes = (int) (totalMinutes % 60);
        // Negative input makes both parts negative, for example -30 gives minutes = -30 and hours
        // = floor(-0.5) = -1, so it falls through to the zero-minute text.
        int hours = (int) Math.floor(totalMinutes / 60.0);

        // The four branches pick the shortest wording: both parts, hours only, minutes only, or
        // zero minutes when the rounded total is 0.
        if (hours > 0 && minutes > 0) {
            return resourceSystem.hoursMinutesDuration(hours, minutes);
        } else if (hours > 0) {
            return resourceSystem.hoursDuration(hours);
        } else if (minutes > 0) {
            return resourceSystem.minutesDuration(minutes);
        } else {
            // Return 0 min.
            return resourceSystem.minutesDuration(0);
        }

    }

    public String formatShortDistance(double distanceInCentimeters) {

        if (Double.isNaN(distanceInCentimeters)) {
            return "";
        }

        // Only the distance unit setting is read here; imperial and nautical users both get
        // inches.
        int distanceUnit = this.settingsManager.getDistanceUnit();

        if (MeasurementUnit.IMPERIAL.intValue() == distanceUnit
                || MeasurementUnit.NAUTICAL_MILES.intValue() == distanceUnit) {

            double inches = ConversionUtils.centimetersToInches(distanceInCentimeters);
            // Rounded to one decimal after conversion; metric values are rounded the same way
            // without conversion.
            inches = MathUtils.roundToDecimal(inches, 1);

            return resourceSystem.inchesDistance(inches);

        } else {
            double centimeters = MathUtils.roundToDecimal(distanceInCentimeters, 1);
            return resourceSystem.centimetersDistance(centimeters);
        }

    }

    /**
     * The input is a rate in meters per hour, so a plain length conversion to miles or kilometers
     * gives the rate per hour in that unit.
     */
    public String formatSpeed(double speedInMetersPerHour) {

        if (Double.isNaN(speedInMetersPerHour)) {
            return "";
        }

        int distanceUnit = this.settingsManager.getDistanceUnit();

        // Imperial gives mph, nautical gives knots, and any other unit value gives km/h.
        if (MeasurementUnit.IMPERIAL.intValue() == distanceUnit) {

            double speedInMilesPerHour = ConversionUtils.metersToMiles(speedInMetersPerHour);
            speedInMilesPerHour = MathUtils.roundToDecimal(speedInMilesPerHour, 1);

            return resourceSystem.milesPerHourSpeed(speedInMilesPerHour);

        } else if (MeasurementUnit.NAUTICAL_MILES.intValue() == distanceUnit) {

            double speedInKnots = ConversionUtils.metersPerHourToKnots(speedInMetersPerHour);
            speedInKnots = MathUtils.roundToDecimal(speedInKnots, 1);

            return resourceSystem.knotsSpeed(speedInKnots);

        } else {

            // Example: 5400 m/h gives 5.4 km/h.
            double speedInKilometersPerHour = speedInMetersPerHour / 1000;
            speedInKilometersPerHour = MathUtils.roundToDecimal(speedInKilometersPerHour, 1);

            return resourceSystem.kilometersPerHourSpeed(speedInKilometersPerHour);

        }

    }

    public String formatDistance(double distanceInMeters) {

        if (Double.isNaN(distanceInMeters)) {
            return "";
        }

        int distanceUnit = this.settingsManager.getDistanceUnit();

        if (MeasurementUnit.IMPERIAL.intValue() == distanceUnit) {

            double miles = ConversionUtils.metersToMiles(distanceInMeters);
            // Rounding happens before the one-mile check, so a value just under a mile that rounds
            // to 1.0 is shown in miles instead of feet.
            miles = MathUtils.roundToDecimal(miles, 1);

            // Under one mile the distance is converted again from meters into whole feet, not from
            // the rounded miles.
            if (miles >= 1d) {

                return resourceSystem.milesDistance(miles);

            } else {

                double feet = ConversionUtils.metersToFeet(distanceInMeters);
                feet = MathUtils.roundToDecimal(feet, 0);

                return resourceSystem.feetDistance(feet);

            }

        } else if (MeasurementUnit.NAUTICAL_MILES.intValue() == distanceUnit) {

            double nauticalMiles = ConversionUtils.metersToNauticalMiles(distanceInMeters);
            nauticalMiles = MathUtils.roundToDecimal(nauticalMiles, 1);

            return resourceSystem.nauticalMilesDistance(nauticalMiles);

        } else {

            // Here the check uses the raw meters and rounding comes after, so 999.6 m stays in the
            // meters branch and shows as 1000 m.
            if (distanceInMeters >= 1000) {

                double kilometers = distanceInMeters / 1000;
                kilometers = MathUtils.roundToDecimal(kilometers, 1);

                return resourceSystem.kilometersDistance(kilometers);

            } else {

                double meters = MathUtils.roundToDecimal(distanceInMeters, 0);

                return resourceSystem.metersDistance(meters);

            }

        }

    }

    /**
     * Unlike formatDistance there is no switch to a smaller unit: every distance is shown in
     * miles, nautical miles or kilometers, so 400 m shows as 0.4 km.
     */
    public String formatDistanceToLargeUnit(double distanceInMeters) {

        if (Double.isNaN(distanceInMeters)) {
            return "";
        }

        int distanceUnit = this.settingsManager.getDistanceUnit();

        if (MeasurementUnit.IMPERIAL.intValue() == distanceUnit) {

            double miles = ConversionUtils.metersToMiles(distanceInMeters);
            miles = MathUtils.roundToDecimal(miles, 1);

            return resourceSystem.milesDistance(miles);

        } else if (MeasurementUnit.NAUTICAL_MILES.intValue() == distanceUnit) {

            double nauticalMiles = ConversionUtils.metersToNauticalMiles(distanceInMeters);
            nauticalMiles = MathUtils.roundToDecimal(nauticalMiles, 1);

            return resourceSystem.nauticalMilesDistance(nauticalMiles);

        } else {

            double kilometers = distanceInMeters / 1000;
            kilometers = MathUtils.roundToDecimal(kilometers, 1);

            return resourceSystem.kilometersDistance(kilometers);

        }

    }

    /**
     * A null date gives an empty string; otherwise the short date pattern from ResourceSystem is
     * applied by the shared DateFormatter.
     */
    public String formatDate(Date date) {

        if (date == null) {
            return "";
        }

        return DateFormatter.getInstance().format(date, resourceSystem.getShortDateFormat());

    }

    /**
     * Uses the time-only pattern from ResourceSystem; a null date gives an empty string.
     */
    public String formatTime(Date date) {

        if (date == null) {
            return "";
        }

        if (date == null) {
            return "";
        } else {
            return DateFormatter.getInstance().format(date, resourceSystem.getTimeFormat());
        }

    }

    /**
     * Both patterns come from ResourceSystem; only the choice between them depends on the user
     * setting.
     */
    public String formatDateTime(Date date) {

        if (date == null) {
            return "";
        }

        String dateTime = "";

        // Time unit 0 selects the 12-hour format
        if (settingsManager.getTimeUnit() == 0) {
            dateTime = DateFormatter.getInstance().format(date, resourceSystem.getShortDateTimeFormat12h());
        } else {
            dateTime = DateFormatter.getInstance().format(date, resourceSystem.getShortDateTimeFormat24h());
        }

        return dateTime;

    }

    /**
     * Builds the price label: an optional "buy for" prefix, then the raw price for one-time
     * products or a per-period text for subscriptions. A null product gives an empty string.
     */
    public String formatPrice(IAPProduct product, boolean buyForCtaEnabled) {

        if (product == null) {
            return "";
        }

        String priceText = "";

        // The prefix and its trailing space go in first so the price texts below are appended
        // after them.
        if (buyForCtaEnabled) {
            priceText += getString(IAPResources.BUY_FOR);
            priceText += " ";
        }

        String productPrice = product.getPrice();

        PurchasableProduct purchasableProduct = product.getProduct();

        // Without purchasable product details, or for anything that is not a subscription, the
        // store price text is used as is.
        if (purchasableProduct == null) {
            priceText += productPrice;
        } else if (purchasableProduct.getType() != PurchasableProduct.Type.SUBSCRIPTION) {
            priceText += productPrice;
        } else {

            int subscriptionDuration = purchasableProduct.getSubscriptionDuration();

            // A period of exactly one unit uses the PER_1 keys, which take only the price.
            if (subscriptionDuration == 1) {
                if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.DAY)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_1_DAY, productPrice);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.WEEK)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_1_WEEK, productPrice);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.MONTH)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_1_MONTH, productPrice);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.YEAR)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_1_YEAR, productPrice);

                else
                    return "";
            } else {

                // Any other period length uses the PER_X keys, which take the price and then the
                // length, for example a price for 3 months.
                if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.DAY)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_X_DAY, productPrice,
                            subscriptionDuration);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.WEEK)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_X_WEEK, productPrice,
                            subscriptionDuration);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.MONTH)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_X_MONTH, productPrice,
                            subscriptionDuration);

                else if (purchasableProduct.getSubscriptionUnit() == PurchasableProduct.SubscriptionUnit.YEAR)
                    priceText += getFormattedString(IAPResources.SUBSCRIPTION_PER_X_YEAR, productPrice,
                            subscriptionDuration);

                else
                    return "";
            }

        }

        return priceText;

    }

    public String formatHeading(double heading) {
        // The heading is printed with Java's plain double form, so 90 gives "90.0" followed by the
        // localized degrees word.
        return String.valueOf(heading) + " " + getString(CommonResources.DEGREES);
    }

    /*
     * Common Resources
     */

    public String getString(String key) {
        // Key based lookups and formatting pass straight through to ResourceSystem.
        return resourceSystem.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return resourceSystem.getString(key, defaultValue);
    }

    public String formatString(String format, Object... args) {
        return resourceSystem.formatString(format, args);
    }

    public String getFormattedString(String key, Object... args) {
        return resourceSystem.getFormattedString(key, args);
    }

    @Deprecated
    public String getString(TextResource textResource) {

        // The language is read per call, and TextResource.get falls back to other languages when
        // this one is missing.
        String contentDisplayLanguage = this.settingsManager.getContentDisplayLanguage();

        String resourceText = null;

        if (textResource != null) {
            // Tokens are resolved with no target data object; a null textResource leaves
            // resourceText null, and then the method returns null.
            resourceText = resolveTokens(textResource.get(contentDisplayLanguage), null);
        }

        if (resourceText != null) {
            // Replacements apply only when the resource names a group and the configuration has a
            // map for that group.
            String stringReplacementGroupId = textResource.getStringReplacementGroupId();

            if (stringReplacementGroupId != null) {
                JSONMap jsonMap = this.appConfig.getTextResourcesStringReplacements(stringReplacementGroupId);

                if (jsonMap != null) {
                    // Longest keys are replaced first
                    List<String> keys = new ArrayList<String>(jsonMap.keySet());
                    // Sorting longest first stops a shorter key that is part of a longer one from
                    // changing the text before the longer key is matched. Example: with keys "km"
                    // and "km/h", "km/h" is replaced first.
                    keys.sort(Comparator.comparingInt(String::length).reversed());

                    // LinkedHashMap keeps insertion order, so iterating it keeps the longest-first
                    // order from the sorted list.
                    LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();

                    for (String key : keys) {
                        sortedMap.put(key, (String) jsonMap.get(key));
                    }

                    for (String key : sortedMap.keySet()) {
                        // replaceAll treats each key as a regular expression and the value as a
                        // replacement pattern, so characters such as "." or "$" keep their regex
                        // meaning.
                        resourceText = resourceText.replaceAll(key, jsonMap.getString(key));
                    }
                }
            }
        }

        return resourceText;
    }

    /**
     * Picks the text for the content display language and resolves tokens against the given data
     * object; a null resource gives null.
     */
    public String getString(MultiValue<String> textResource, TokenDataObject targetDataObject) {
        String contentDisplayLanguage = this.settingsManager.getContentDisplayLanguage();
        return textResource != null ? resolveTokens(textResource.get(contentDisplayLanguage), targetDataObject) : null;
    }

    @Deprecated
    public String getString(MultiValue<String> textResource) {
        // Same as the two-argument version with no target data object for token resolution.
        return getString(textResource, null);
    }

    @Deprecated
    public String getFormattedString(TextResource textResource, Object... formatArgs) {
        // The looked up text is used as a String.format pattern, so percent signs in it are read
        // as format specifiers.
        return String.format(getString(textResource), formatArgs);
    }

    /**
     * Returns the value stored for the content display language, or null when no MultiValue is
     * given.
     */
    public <T extends Serializable> T getValue(MultiValue<T> mappedValue) {
        if (mappedValue == null) {
            return null;
        }
        String contentDisplayLanguage = this.settingsManager.getContentDisplayLanguage();
        return mappedValue.get(contentDisplayLanguage);
    }

    public String unableToConnect() {
        return resourceSystem.unableToConnect();
    }

    public String unableToConnectDesc() {
        return resourceSystem.unableToConnectDesc();
    }

    public String unableToLoadBanner() {
        return resourceSystem.unableToLoadBanner();
    }

    /**
     * Uses the general measurement unit setting, not the distance unit: imperial gives miles and
     * anything else gives kilometers, so 5000 m gives 5.0.
     */
    public double toDistanceUnitFromDistanceInMeters(double distanceInMeters) {
        if (this.settingsManager.getMeasurementUnit() == MeasurementUnit.IMPERIAL.intValue()) {
            return ConversionUtils.metersToMiles(distanceInMeters);
        } else {
            return distanceInMeters / 1000;
        }
    }

    /**
     * Imperial gives feet; any other setting returns the meters unchanged.
     */
    public double toElevationUnitFromElevationInMeters(double elevationInMeters) {
        if (this.settingsManager.getMeasurementUnit() == MeasurementUnit.IMPERIAL.intValue()) {
            return ConversionUtils.metersToFeet(elevationInMeters);
        }
        return elevationInMeters;
    }

    /**
     * Used by every MultiValue and TextResource lookup so token handling sits in one place; null
     * text or no resolver returns the input as it is.
     */
    private String resolveTokens(String resourceText, TokenDataObject targetDataObject) {

        if (resourceText != null && tokenResolver != null) {
            return tokenResolver.resolveTextTokens(targetDataObject, resourceText);
        }

        return resourceText;

    }

}
