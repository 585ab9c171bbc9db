// Stand-in for the calendar client library's reader of calendar-server XML tasks (format: see SOCSXml).
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VTodo;

import java.io.Reader;
import java.util.TimeZone;

public class SOCSTodo {
    /** The first task of the XML, or null when it holds none. */
    public static VTodo parse(Reader reader, TimeZone tz) throws Exception {
        VTodo t = new VTodo();
        return SOCSXml.read(reader, tz, "todo", t) ? t : null;
    }
}
