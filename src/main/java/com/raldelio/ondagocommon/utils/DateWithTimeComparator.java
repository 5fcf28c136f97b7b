package com.raldelio.ondagocommon.utils;

import java.util.Comparator;
import java.util.Date;

/**
 * A comparator that compares {@link java.util.Date} objects taking in account the time of a day (hour, minutes, seconds, millis)
 */
public class DateWithTimeComparator implements Comparator<Date>
{
    @Override
    public int compare(Date date1, Date date2)
    {
        // A null date sorts before any non-null date, and two nulls compare equal.
        if(date1 == null || date2 == null)
        {
            if(date1 != null && date2 == null)
            {
                return 1;
            }
            else if(date1 == null && date2 != null)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }

        // Compares the exact millisecond instants.
        return date1.compareTo(date2);
    }
}
