/*
 * Provides shared bilingual vocabulary for display text: time-unit abbreviations, singular and
 * plural time-unit words, yes/no answers and the word for degrees. Each constant is a TextResource
 * given an English ("en") text and then a French ("fr") text. Unlike the audio recorder strings,
 * these fields are final, so their references cannot be reassigned after class initialisation.
 */
package com.raldelio.ondagocommon.resource;

public class CommonResources {

    /**
     * The French year abbreviation is "a" rather than "y", so the two languages must not be
     * assumed to share abbreviations.
     */
    public final static TextResource YEAR_ABBREVIATION = new TextResource("en", "y",
                                                                          "fr", "a");
    /**
     * Even when both languages use the same text, the French entry is still passed explicitly, so
     * every constant keeps both language codes.
     */
    public final static TextResource MONTH_ABBREVIATION = new TextResource("en", "mo",
                                                                           "fr", "mo"); // Same in French
    public final static TextResource DAY_ABBREVIATION = new TextResource("en", "d",
                                                                         "fr", "j");
    
    public final static TextResource HOUR_ABBREVIATION = new TextResource("en", "h",
                                                                          "fr", "h");
    public final static TextResource MINUTE_ABBREVIATION = new TextResource("en", "min",
                                                                            "fr", "min"); // Same in French
    public final static TextResource SECOND_ABBREVIATION = new TextResource("en", "sec",
                                                                            "fr", "sec"); // Same in French
    

    /**
     * The singular unit words follow, in the same year-to-second order as the abbreviations above,
     * and are distinct from the plural forms further down.
     */
    public final static TextResource YEAR = new TextResource("en", "year",
                                                             "fr", "année");
    public final static TextResource MONTH = new TextResource("en", "month",
                                                              "fr", "mois");
    public final static TextResource DAY = new TextResource("en", "day",
                                                            "fr", "jour");
    
    public final static TextResource HOUR = new TextResource("en", "hour",
                                                             "fr", "heure");
    public final static TextResource MINUTE = new TextResource("en", "minute",
                                                               "fr", "minute"); // Same in French
    public final static TextResource SECOND = new TextResource("en", "second",
                                                               "fr", "seconde");
    
    
    /**
     * The plural forms come separately from the singular ones, so a caller picks between the two
     * by count; for example 1 gives DAY and 3 gives DAYS.
     */
    public final static TextResource YEARS = new TextResource("en", "years",
                                                              "fr", "années");
    
    /**
     * In French, MONTH and MONTHS carry the same text "mois", so choosing between singular and
     * plural changes nothing in French for months.
     */
    public final static TextResource MONTHS = new TextResource("en", "months",
                                                               "fr", "mois"); // Same in French
    public final static TextResource DAYS = new TextResource("en", "days",
                                                             "fr", "jours");
    public final static TextResource HOURS = new TextResource("en", "hours",
                                                              "fr", "heures");
    
    public final static TextResource MINUTES = new TextResource("en", "minutes",
                                                                "fr", "minutes"); // Same in French
    public final static TextResource SECONDS = new TextResource("en", "seconds",
                                                                "fr", "secondes");
    
    
    /**
     * These are capitalised answer words, unlike the lower-case unit words above.
     */
    public final static TextResource YES = new TextResource("en", "Yes",
                                                            "fr", "Oui");
    public final static TextResource NO = new TextResource("en", "No",
                                                           "fr", "Non");
    
    /**
     * The plain word for degrees, in lower case like the unit words.
     */
    public final static TextResource DEGREES = new TextResource("en", "degrees",
                                                                "fr", "degrés");
}
