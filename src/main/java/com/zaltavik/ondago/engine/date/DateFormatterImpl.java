/*
 * Formats and parses Date values with SimpleDateFormat; the shorter overloads fill in the default
 * pattern "EEE MMM dd HH:mm:ss yyyy z" and Locale.ENGLISH, then delegate to the three-argument
 * versions.
 */
package com.zaltavik.ondago.engine.date;

import com.raldelio.ondagocommon.platform.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatterImpl implements DateFormatter.Formatter {

    @Override
    public String format(Date date) {
        return format(date, "EEE MMM dd HH:mm:ss yyyy z", Locale.ENGLISH);
    }

    @Override
    public String format(Date date, String format) {
        return format(date, format, Locale.ENGLISH);
    }

    @Override
    public String format(Date date, String format, Locale locale) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between calls or threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        return dateFormat.format(date);
    }

    @Override
    public Date parse(String text) {
        return parse(text, "EEE MMM dd HH:mm:ss yyyy z", Locale.ENGLISH);
    }

    @Override
    public Date parse(String text, String format) {
        return parse(text, format, Locale.ENGLISH);
    }

    @Override
    public Date parse(String text, String format, Locale locale) {
        DateFormat dateFormat = new SimpleDateFormat(format, locale);
        try {
            // Text that fails to parse has its stack trace printed and yields null, so callers
            // must check for null.
            return dateFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
}
