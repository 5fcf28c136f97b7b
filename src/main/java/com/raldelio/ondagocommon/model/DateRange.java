/*
 * Stores a yearly recurring span of days as start and end month/day numbers and tests whether a
 * date falls inside it, ignoring the year. The months are compared directly with Calendar.MONTH,
 * so they follow its zero-based scale (January is 0). The range is immutable; equals and hashCode
 * use all four numbers.
 */
package com.raldelio.ondagocommon.model;

import java.util.Calendar;
import java.util.Date;

public class DateRange {
    private final int startMonth;
    private final int startDay;
    private final int endMonth;
    private final int endDay;

    public DateRange(int startMonth, int startDay, int endMonth, int endDay) {
        this.startMonth = startMonth;
        this.startDay = startDay;
        this.endMonth = endMonth;
        this.endDay = endDay;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public int getEndDay() {
        return endDay;
    }

    /**
     * Returns false for a null date. Example with start 10/11 and end 1/2: 5 January gives
     * currentMonth 0, shifted to 12, and toMonth 13; 12 > 10 and 12 < 13, so true. 3 February
     * gives currentMonth 13, equal to toMonth, but day 3 > 2, so false.
     */
    public boolean inRange(final Date date) {
        boolean result = false;
        if (date != null) {
            // Calendar.getInstance() uses the default time zone, so the month and day read here
            // depend on that zone.
            final Calendar c = Calendar.getInstance();
            c.setTime(date);
            int currentMonth = c.get(Calendar.MONTH);
            final int currentDay = c.get(Calendar.DAY_OF_MONTH);

            int toMonth   = this.endMonth;
            int fromMonth = this.startMonth;

            // fromMonth can be bigger than toMonth if the range crosses yearend, like 11.11. to 2.2.
            // In this case toMonth is moved into the next year (+12), and a current month lying before
            // fromMonth is moved into the next year as well, so that all three months can be compared directly
            if (fromMonth > toMonth) {
                toMonth += 12;
            }
            if (currentMonth < fromMonth) {
                currentMonth += 12;
            }

            // A start of month 0, day 0 makes the start side pass for any date.
            boolean fullCheckOfFrom = fromMonth == 0 && startDay == 0;
            boolean checkOfFromNeeded = currentMonth == fromMonth && currentDay >= startDay;
            // This end-side bypass applies only when endMonth is 0 and was not shifted by 12
            // above, so it holds only when startMonth is also 0.
            boolean fullCheckOfTo = toMonth == 0 && endDay == 0;
            boolean checkOfToNeeded = currentMonth == toMonth && currentDay <= endDay;

            boolean resultOfFrom = fullCheckOfFrom || checkOfFromNeeded;
            boolean resultOfTo = fullCheckOfTo || checkOfToNeeded;
            // A month strictly between the bounds passes whatever the day; the day bounds matter
            // only in the boundary months themselves.
            if (currentMonth > fromMonth) {
                resultOfFrom = true;
            }
            if (currentMonth < toMonth) {
                resultOfTo = true;
            }

            result = resultOfFrom && resultOfTo;
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same four fields that equals compares, so equal ranges hash the same.
        result = prime * result + endDay;
        result = prime * result + endMonth;
        result = prime * result + startDay;
        result = prime * result + startMonth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DateRange other = (DateRange) obj;
        if (endDay != other.endDay) {
            return false;
        }
        if (endMonth != other.endMonth) {
            return false;
        }
        if (startDay != other.startDay) {
            return false;
        }
        if (startMonth != other.startMonth) {
            return false;
        }
        return true;
    }
}
