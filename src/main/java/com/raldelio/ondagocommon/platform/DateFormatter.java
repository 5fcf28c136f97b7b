/*
 * Formats and parses dates through a swappable Formatter held by one shared DateFormatter.
 * initInstance installs a formatter; otherwise getInstance creates one backed by GenericFormatter,
 * which builds a new SimpleDateFormat on each call with English as the default locale. Every
 * DateFormatter method forwards to the held formatter. GenericFormatter's parsing tries the
 * requested pattern first, then each SUPPORTED_FORMATS entry, and returns null if none of them
 * matches.
 */
package com.raldelio.ondagocommon.platform;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private static DateFormatter instance;

    private Formatter formatter;

    /**
     * Fallback patterns for parsing, tried in this order, and the first that parses wins.
     */
    private static final String[] SUPPORTED_FORMATS = new String[] {
        "EEE MMM dd HH:mm:ss yyyy zzz",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd",
        "yyyy-MM-dd hh:mm a",
        "yyyy-MM-dd HH:mm:ss",
    };

    public interface Formatter {
        public String format(Date date);
        public String format(Date date, String pattern);
        public String format(Date date, String pattern, Locale locale);

        public Date parse(String str);
        public Date parse(String str, String pattern);
        public Date parse(String str, String pattern, Locale locale);
    }

    public static void initInstance(Formatter formatter) {
        instance = new DateFormatter(formatter);
    }

    /**
     * Creates the shared instance lazily. It also replaces a null formatter, such as one installed
     * by initInstance(null), with a GenericFormatter.
     */
    public static DateFormatter getInstance() {
        if (instance == null) {
            instance = new DateFormatter(new GenericFormatter());
        } else if (instance.formatter == null) {
            instance.formatter = new GenericFormatter();
        }
        return instance;
    }

    private DateFormatter(Formatter formatter) {
        this.formatter = formatter;
    }

    public Date parse(String str) {
        return formatter.parse(str);
    }

    public Date parse(String str, String pattern) {
        return formatter.parse(str, pattern);
    }

    public Date parse(String str, String pattern, Locale locale) {
        return formatter.parse(str, pattern, locale);
    }

    public String format(Date date) {
        return formatter.format(date);
    }

    public String format(Date date, String pattern) {
        return formatter.format(date, pattern);
    }

    public String format(Date date, String pattern, Locale locale) {
        return formatter.format(date, pattern, locale);
    }

    public static class GenericFormatter implements Formatter {

        @Override
        public String format(Date date) {
            return format(date, "EEE MMM dd HH:mm:ss yyyy zzz");
        }

        @Override
        public String format(Date date, String pattern) {
            return format(date, pattern, Locale.ENGLISH);
        }

        @Override
        public String format(Date date, String pattern, Locale locale) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            return format.format(date);
        }

        @Override
        public Date parse(String str) {
            // Falls back to the same pattern used by format(Date), so text produced by it parses
            // on the first try.
            return parse(str, "EEE MMM dd HH:mm:ss yyyy zzz");
        }

        @Override
        public Date parse(String str, String pattern) {
            return parse(str, pattern, Locale.ENGLISH);
        }

        @Override
        public Date parse(String str, String pattern, Locale locale) {
            // A string of the form yyyy-MM-dd with no time fails this default pattern and the
            // first three fallbacks, then matches the fourth.
            Date date = internalParse(str, pattern, locale);
            if (date == null) {
                for (String format : SUPPORTED_FORMATS) {
                    date = internalParse(str, format, locale);
                    if (date != null) {
                        break;
                    }
                }
            }
            return date;
        }

        private Date internalParse(String str, String pattern, Locale locale) {
            DateFormat format = new SimpleDateFormat(pattern, locale);
            Date date = null;
            try {
                // A ParseException is swallowed and null is returned, which tells parse to try the
                // next pattern.
                date = format.parse(str);
            } catch (ParseException e) {
            }
            return date;
        }
    }
}
