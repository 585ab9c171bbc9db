// Stand-in for the calendar client library's event (VEVENT) component.
package com.sun.comclient.calendar;

public class VEvent extends CalendarComponent {
    public VEvent() {
        super("VEVENT");
    }

    /** Reads the VEVENT block of the iCalendar text. */
    public VEvent(String text) {
        super("VEVENT", text);
    }

    public String getLocation() {
        return getProperty("LOCATION");
    }

    public DateTime getEndTime() {
        return getDateTime("DTEND");
    }

    /** The event inside a VCALENDAR object. */
    public String toRFC2445() {
        return calendar(super.toRFC2445());
    }
}
