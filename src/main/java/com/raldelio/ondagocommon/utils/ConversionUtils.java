package com.raldelio.ondagocommon.utils;

/**
 * A utilities class that provides common and useful numeric conversions
 */
public class ConversionUtils {

    /**
     * NaN becomes 0. Infinities pass through unchanged.
     */
    private static double validateNumber(double number){
        return Double.isNaN(number) ? 0 : number;
    }

    /**
     * Converts the given value from m/h to Kts
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double metersPerHourToKnots(double value){
        // For example, 1852 m/h gives about 1.0 knot.
        return validateNumber(value * 0.000539957D);
    }

    /**
     * Converts the given value from Km to meters
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double kilometersToMeters(double value){
        return validateNumber(value * 1000D);
    }

    /**
     * Converts the given value from miles to meters
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double milesToMeters(double value){
        // Uses the same constant as metersToMiles, so a round trip returns the input apart from
        // floating-point rounding.
        return validateNumber(value * 1609.33999997549D);
    }

    /**
     * Converts the given value from meters to miles
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double metersToMiles(double value){
        return validateNumber(value / 1609.33999997549D);
    }

    /**
     * Converts the given value from ft to meters
     * 1 ft = 0.304 8 m
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double feetToMeters(double value){
        return validateNumber(value * 0.3048D);
    }

    /**
     * Converts the given value from inches to meters
     * 1 in = 0.025 4 m
     *
     * @param value the value to convert
     * @return the converted value in meters
     */
    public static double inchesToMeters(double value){
        return validateNumber(value * 0.0254D);
    }

    /**
     * Converts the given value from yards to meters
     * 1 yard = 0.914 4 m
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double yardsToMeters(double value){
        return validateNumber(value * 0.9144D);
    }

    /**
     * Converts the given value from nautical miles to meters
     * 1 nautical mile = 1 852 meters
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double nauticalMilesToMeters(double value){
        return validateNumber(value * 1852D);
    }

    /**
     * Converts the given value from meters to nautical miles
     * 1 nautical mile = 1 852 meters
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double metersToNauticalMiles(double value){
        return validateNumber(value / 1852D);
    }

    /**
     * Converts the given value from meters to ft
     * 1 ft = 0.304 8 m
     *
     * @param value the value to convert
     * @return the converted value
     */
    public static double metersToFeet(double value){
        // 3.28084 is 1/0.3048 rounded. feetToMeters(metersToFeet(x)) comes out about 3e-8 times x
        // too large.
        return validateNumber(value * 3.28084D);
    }

    /**
     * Converts the given value from cm to inches
     *
     * @param value the value in centimeters to convert
     * @return the converted value
     */
    public static double centimetersToInches(double value){
        return validateNumber(value * 0.393701D);
    }

    /**
     * Converts the given value from pounds to grams
     *
     * @param pounds the weight in pounds to convert
     * @return the converted value in grams
     */
    public static double poundsToGrams(double pounds){
        // 1 lb gives 453.592 g.
        return validateNumber(pounds * 453.592);
    }

    /**
     * Converts the given value from grams to pounds
     *
     * @param grams the weight in grams to convert
     * @return the converted value in pounds
     */
    public static double gramsToPounds(double grams){
        // This method and the ones below skip validateNumber, so NaN input returns NaN rather than
        // 0.
        return grams * 0.00220462d;
    }

    /**
     * Converts the given value from kilograms to pounds
     *
     * @param kilograms the weight in kilograms to convert
     * @return the converted value in pounds
     */
    public static double kilogramsToPounds(double kilograms){
        return kilograms * 2.20462;
    }

    /**
     * Converts the given value from milligrams to pounds
     *
     * @param milligrams the weight in milligrams to convert
     * @return the converted value in pounds
     */
    public static double milligramsToPounds(double milligrams){
        // For example, 1,000,000 mg gives 2.2046 lb.
        return milligrams * 0.0000022046d;
    }

    /**
     * Converts the given value from ounces to pounds
     *
     * @param ounces the weight in ounces which to convert
     * @return the converted value in pounds
     */
    public static double ouncesToPounds(double ounces){
        // 16 ounces gives 1 pound.
        return ounces * 0.0625d;
    }

}
