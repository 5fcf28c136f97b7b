package com.raldelio.ondagocommon.utils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A comparator that compares {@link java.util.Date} objects without taking in account the time of a day (hour, minutes, seconds, millis)
 */
public class DateWithoutTimeComparator implements Comparator<Date>
{
    @Override
    public int compare(Date date1, Date date2)
    {
        // Create date objects using the Calendar class
        Calendar calendar1 = new GregorianCalendar();
        // Both dates must be non-null, because setTime reads the date's time.
        calendar1.setTime(date1);
        Calendar calendar2 = new GregorianCalendar();
        calendar2.setTime(date2);

        int valueCompared1;
        int valueCompared2;
        // Check if years are equals
        if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR))
        {
            valueCompared1 = calendar1.get(Calendar.YEAR);
            valueCompared2 = calendar2.get(Calendar.YEAR);
        }
        // Check if months are equals
        else if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH))
        {
            valueCompared1 = calendar1.get(Calendar.MONTH);
            valueCompared2 = calendar2.get(Calendar.MONTH);
        }
        // Check if days are equals
        else
        {
            valueCompared1 = calendar1.get(Calendar.DAY_OF_MONTH);
            valueCompared2 = calendar2.get(Calendar.DAY_OF_MONTH);
        }

        // The result is a difference, not just -1, 0 or 1. For example, March against January of
        // the same year gives 2.
        return valueCompared1 - valueCompared2;
    }
}
