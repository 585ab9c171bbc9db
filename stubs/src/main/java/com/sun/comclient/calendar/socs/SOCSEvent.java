// Stand-in for the calendar client library's reader of calendar-server XML events (format: see SOCSXml).
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;

import java.io.Reader;
import java.util.TimeZone;

public class SOCSEvent {
    /** The first event of the XML, or null when it holds none. */
    public static VEvent parse(Reader reader, TimeZone tz) throws Exception {
        VEvent e = new VEvent();
        return SOCSXml.read(reader, tz, "event", e) ? e : null;
    }
}
