// Stand-in for the calendar client library's component base: an iCalendar (RFC 2445) component with its properties
// and nested components, written as iCalendar text and read back from it.
package com.sun.comclient.calendar;

import java.util.ArrayList;
import java.util.List;

public abstract class CalendarComponent {
    private final String name;
    /** {name, parameters (";A=b..." or ""), value as written} */
    private final List<String[]> properties = new ArrayList<String[]>();
    private final List<CalendarComponent> components = new ArrayList<CalendarComponent>();

    protected CalendarComponent(String name) {
        this.name = name;
    }

    /** Reads the first block BEGIN:name ... END:name of the iCalendar text (folded lines allowed). */
    protected CalendarComponent(String name, String text) {
        this(name);
        String[] lines = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n");
        int i = 0;
        while (i < lines.length && !lines[i].trim().equalsIgnoreCase("BEGIN:" + name)) i++;
        read(lines, i + 1);
    }

    private int read(String[] lines, int i) {
        for (; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.equalsIgnoreCase("END:" + name)) return i;
            if (line.equalsIgnoreCase("BEGIN:VALARM")) {
                VAlarm a = new VAlarm();
                i = ((CalendarComponent) a).read(lines, i + 1);
                components.add(a);
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String head = line.substring(0, colon);
            int semi = head.indexOf(';');
            properties.add(new String[] { semi < 0 ? head : head.substring(0, semi), semi < 0 ? "" : head.substring(semi),
                    line.substring(colon + 1) });
        }
        return i;
    }

    /** Adds a property; value is taken as written in iCalendar text (already escaped). */
    public void addProperty(String propName, String params, String value) {
        properties.add(new String[] { propName.toUpperCase(), params == null ? "" : params, value });
    }

    public void addComponent(CalendarComponent c) {
        components.add(c);
    }

    /** The first value of the property as written, or null. */
    public String getProperty(String propName) {
        for (String[] p : properties) {
            if (p[0].equalsIgnoreCase(propName)) return p[2];
        }
        return null;
    }

    protected DateTime getDateTime(String propName) {
        String v = getProperty(propName);
        return v == null ? null : new DateTime(v);
    }

    public DateTime getStart() {
        return getDateTime("DTSTART");
    }

    public String getSummary() {
        return getProperty("SUMMARY");
    }

    public String getDescription() {
        return getProperty("DESCRIPTION");
    }

    public VAlarm[] getAlarmComponents() {
        List<VAlarm> a = new ArrayList<VAlarm>();
        for (CalendarComponent c : components) {
            if (c instanceof VAlarm) a.add((VAlarm) c);
        }
        return a.toArray(new VAlarm[a.size()]);
    }

    /** The component as iCalendar text, lines ended by CRLF and folded at 75 characters. */
    public String toRFC2445() {
        StringBuilder b = new StringBuilder();
        line(b, "BEGIN:" + name);
        for (String[] p : properties) line(b, p[0] + p[1] + ":" + p[2]);
        for (CalendarComponent c : components) b.append(c.toRFC2445());
        line(b, "END:" + name);
        return b.toString();
    }

    private static void line(StringBuilder b, String s) {
        while (s.length() > 75) {
            b.append(s, 0, 75).append("\r\n ");
            s = s.substring(75);
        }
        b.append(s).append("\r\n");
    }

    /** Wraps a component's text in a VCALENDAR object. */
    static String calendar(String component) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stand-in//calendar//EN\r\n" + component + "END:VCALENDAR\r\n";
    }
}
