/*
 * Applies add, subtract and set commands from a JSON map to a copy of a date. Each key of the map
 * is matched to a command, and keys that match none are skipped. The key's nested map gives
 * per-unit amounts, which getUnit reads. The command helpers load the working date into a default
 * Calendar, change it field by field, and write the new time back into the same Date. Commands
 * therefore run in the map's key order, and each one sees the previous result.
 */
package com.raldelio.ondagocommon.service.evouala.filter;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.utils.EnumUtils;

import java.util.Calendar;
import java.util.Date;

public class DateTimeManipulationFilterProcessor
{
    public Date process(JSONMap manipulation)
    {
        return process(new Date(), manipulation);
    }

    public Date process(Date originalDate, JSONMap manipulation)
    {
        // Copying leaves the caller's Date unchanged, since the helpers mutate result in place; a
        // null start means now.
        Date    result  = (originalDate == null)    ?   new Date()
                                                                            :   new Date(originalDate.getTime());

        if (manipulation != null)
        {
            for (String commandString : manipulation.keySet())
            {
                Commands    command = Commands.fromString(commandString);

                if (command != null)
                {
                    JSONMap manipulationParameters  = manipulation.getMap(commandString);

                    // A unit that is not present reads as 0, which every helper treats as "leave
                    // this field alone".
                    int years           = getYears(manipulationParameters);
                    int months          = getMonths(manipulationParameters);
                    int days            = getDays(manipulationParameters);
                    int hours           = getHours(manipulationParameters);
                    int minutes         = getMinutes(manipulationParameters);
                    int seconds         = getSeconds(manipulationParameters);
                    int milliseconds    = getMilliseconds(manipulationParameters);

                    switch (command)
                    {
                        case ADD:
                            applyAdd(result, years, months, days, hours, minutes, seconds, milliseconds);
                            break;
                        case SUBTRACT:
                            applySubtract(result, years, months, days, hours, minutes, seconds, milliseconds);
                            break;
                        case SET:
                            applySet(result, years, months, days, hours, minutes, seconds, milliseconds);
                            break;
                    }
                }
            }
        }

        return  result;
    }

    private void applyAdd(Date originalDate, int years, int months, int days, int hours, int minutes, int seconds, int milliseconds)
    {
        Calendar    c   = Calendar.getInstance();

        c.setTime(originalDate);

        // Larger units go first. Calendar clamps the day at month end, so Jan 31 plus 1 month is
        // the last day of February.
        if (years != 0)
            c.add(Calendar.YEAR, years);

        if (months != 0)
            c.add(Calendar.MONTH, months);

        if (days != 0)
            c.add(Calendar.DATE, days);

        // For add, HOUR and HOUR_OF_DAY both move the time by whole hours.
        if (hours != 0)
            c.add(Calendar.HOUR, hours);

        if (minutes != 0)
            c.add(Calendar.MINUTE, minutes);

        if (seconds != 0)
            c.add(Calendar.SECOND, seconds);

        if (milliseconds != 0)
            c.add(Calendar.MILLISECOND, milliseconds);

        originalDate.setTime(c.getTimeInMillis());
    }

    private void applySubtract(Date originalDate, int years, int months, int days, int hours, int minutes, int seconds, int milliseconds)
    {
        Calendar    c   = Calendar.getInstance();

        c.setTime(originalDate);

        // Same steps as applyAdd, with each amount negated.
        if (years != 0)
            c.add(Calendar.YEAR, -years);

        if (months != 0)
            c.add(Calendar.MONTH, -months);

        if (days != 0)
            c.add(Calendar.DATE, -days);

        if (hours != 0)
            c.add(Calendar.HOUR, -hours);

        if (minutes != 0)
            c.add(Calendar.MINUTE, -minutes);

        if (seconds != 0)
            c.add(Calendar.SECOND, -seconds);

        if (milliseconds != 0)
            c.add(Calendar.MILLISECOND, -milliseconds);

        originalDate.setTime(c.getTimeInMillis());
    }

    private void applySet(Date originalDate, int years, int months, int days, int hours, int minutes, int seconds, int milliseconds)
    {
        Calendar    c   = Calendar.getInstance();

        c.setTime(originalDate);

        if (years != 0)
            c.set(Calendar.YEAR, years);

        // Calendar.MONTH counts from 0 and the value goes in unchanged, so 2 sets March.
        if (months != 0)
            c.set(Calendar.MONTH, months);

        if (days != 0)
            c.set(Calendar.DATE, days);

        // From 12 up, the value is treated as a 24-hour hour. Below 12 it sets HOUR, which keeps
        // the current AM/PM, so at 15:00 a value of 9 gives 21:00.
        if (hours != 0)
            c.set(hours >= 12 ? Calendar.HOUR_OF_DAY : Calendar.HOUR, hours);

        if (minutes != 0)
            c.set(Calendar.MINUTE, minutes);

        if (seconds != 0)
            c.set(Calendar.SECOND, seconds);

        // Calendar is lenient by default, so out-of-range values roll over; for example, minutes
        // set to 75 become 15 past the next hour.
        if (milliseconds != 0)
            c.set(Calendar.MILLISECOND, milliseconds);

        originalDate.setTime(c.getTimeInMillis());
    }

    private int getYears(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "y", "year", "years");
    }

    private int getMonths(JSONMap manipulationParameters)
    {
        // Upper-case M means months, while lower-case m means minutes.
        return getUnit(manipulationParameters, "M", "month", "months");
    }

    private int getDays(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "d", "day", "days");
    }

    private int getHours(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "h", "hour", "hours");
    }

    private int getMinutes(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "m", "minute", "minutes");
    }

    private int getSeconds(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "s", "second", "seconds");
    }

    private int getMilliseconds(JSONMap manipulationParameters)
    {
        return getUnit(manipulationParameters, "ms", "millisecond", "milliseconds");
    }

    /**
     * Tries each spelling in turn and returns the first non-zero amount, so d set to 0 alongside
     * days set to 3 gives 3. An absent or all-zero unit gives 0.
     */
    private int getUnit(JSONMap manipulationParameters, String... unitStrings)
    {
        for (String unitString : unitStrings)
        {
            int unitValue = manipulationParameters.hasField(unitString)  ?   manipulationParameters.getInt(unitString)
                                                                                                                :   0;

            if (unitValue != 0)
                return  unitValue;
        }

        return  0;
    }

    private static enum Commands
    {
        ADD, SUBTRACT, SET;

        public static Commands fromString(String s)
        {
            // Matching key text to a constant is left to EnumUtils; a null result makes process
            // skip the key.
            return EnumUtils.getEnumFromString(Commands.class, s);
        }
    }
}
