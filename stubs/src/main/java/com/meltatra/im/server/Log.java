// Stand-in for the messaging server's log (Log.out), as its plug-ins call it: lines go to standard error.
package com.meltatra.im.server;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    /** The server's log. Debug lines are written only when the system property nms.debug is "true". */
    public static final Log out = new Log(Boolean.getBoolean("nms.debug"));

    private final boolean debug;

    Log(boolean debug) {
        this.debug = debug;
    }

    public void debug(String s) {
        if (debug) write("DEBUG", s);
    }

    public void info(String s) {
        write("INFO", s);
    }

    public void notice(String s) {
        write("NOTICE", s);
    }

    public void warning(String s) {
        write("WARNING", s);
    }

    public void error(String s) {
        write("ERROR", s);
    }

    public void printStackTrace(Throwable t) {
        write("ERROR", String.valueOf(t));
        t.printStackTrace(System.err);
    }

    private synchronized void write(String level, String s) {
        System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + s);
    }
}
