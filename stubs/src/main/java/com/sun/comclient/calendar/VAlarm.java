// Stand-in for the calendar client library's alarm (VALARM) component, nested in an event or task.
package com.sun.comclient.calendar;

public class VAlarm extends CalendarComponent {
    public VAlarm() {
        super("VALARM");
    }
}
