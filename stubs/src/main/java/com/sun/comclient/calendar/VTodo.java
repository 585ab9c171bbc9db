// Stand-in for the calendar client library's task (VTODO) component.
package com.sun.comclient.calendar;

public class VTodo extends CalendarComponent {
    public VTodo() {
        super("VTODO");
    }

    /** Reads the VTODO block of the iCalendar text. */
    public VTodo(String text) {
        super("VTODO", text);
    }

    public DateTime getDueTime() {
        return getDateTime("DUE");
    }

    /** The task inside a VCALENDAR object. */
    public String toRFC2445() {
        return calendar(super.toRFC2445());
    }
}
