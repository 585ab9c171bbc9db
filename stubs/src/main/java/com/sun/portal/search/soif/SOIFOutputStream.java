// Stand-in for the portal search server's SOIF writer: writes records in the text form of SOIF.toByteArray().
package com.sun.portal.search.soif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SOIFOutputStream extends FilterOutputStream {
    public SOIFOutputStream(OutputStream out) {
        super(out);
    }

    public void write(SOIF soif) throws IOException {
        out.write(soif.toByteArray());
        out.flush();
    }
}
