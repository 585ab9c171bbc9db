// Stand-in for the calendar client library's date-time: a calendar read from an iCalendar value
// ("yyyyMMdd", "yyyyMMddTHHmmss" in the default time zone, or "yyyyMMddTHHmmssZ" in UTC).
package com.sun.comclient.calendar;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime extends GregorianCalendar {
    private final boolean dateOnly;

    public DateTime(String value) {
        super(value.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        clear();
        dateOnly = value.indexOf('T') < 0;
        set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(4, 6)) - 1,
                Integer.parseInt(value.substring(6, 8)));
        if (!dateOnly) {
            set(HOUR_OF_DAY, Integer.parseInt(value.substring(9, 11)));
            set(MINUTE, Integer.parseInt(value.substring(11, 13)));
            set(SECOND, Integer.parseInt(value.substring(13, 15)));
        }
        getTimeInMillis();
    }

    /** The value in iCalendar form, in UTC unless it is a date. */
    public String toString() {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(getTimeInMillis());
        if (dateOnly) {
            return String.format("%04d%02d%02d", get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
        }
        return String.format("%04d%02d%02dT%02d%02d%02dZ", c.get(YEAR), c.get(MONTH) + 1, c.get(DAY_OF_MONTH),
                c.get(HOUR_OF_DAY), c.get(MINUTE), c.get(SECOND));
    }
}
