// Stand-in for the portal search server's SOIF reader: parses the text form that SOIF.toByteArray() writes.
package com.sun.portal.search.soif;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SOIFInputStream {
    private final InputStream in;

    public SOIFInputStream(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    public SOIFInputStream(String file) throws FileNotFoundException {
        this(new FileInputStream(file));
    }

    /** The next record, or null at the end of the stream. */
    public SOIF readSOIF() throws IOException {
        int c;
        while ((c = in.read()) != -1 && c != '@') {
            // skip what lies between records
        }
        if (c == -1) return null;
        String schema = readUntil('{').trim();
        String url = readUntil('\n').trim();
        SOIF soif = new SOIF(schema, url);
        while (true) {
            do {
                c = in.read();
            } while (c == '\n' || c == '\r' || c == ' ' || c == '\t');
            if (c == -1) throw new IOException("SOIF record " + url + " not closed");
            if (c == '}') return soif;
            String name = (char) c + readUntil('{');
            int len;
            try {
                len = Integer.parseInt(readUntil('}').trim());
            } catch (NumberFormatException e) {
                throw new IOException("bad SOIF value length in " + url);
            }
            if (in.read() != ':' || in.read() != '\t') throw new IOException("bad SOIF attribute " + name);
            byte[] v = new byte[len];
            for (int n = 0; n < len;) {
                int r = in.read(v, n, len - n);
                if (r < 0) throw new IOException("SOIF value cut short in " + url);
                n += r;
            }
            int idx = 0;
            int dash = name.lastIndexOf('-');
            if (dash > 0 && dash < name.length() - 1 && name.substring(dash + 1).matches("[0-9]+")) {
                idx = Integer.parseInt(name.substring(dash + 1));
                name = name.substring(0, dash);
            }
            soif.insert(name, new String(v, StandardCharsets.UTF_8), idx);
        }
    }

    private String readUntil(char end) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != end) b.write(c);
        if (c == -1) throw new IOException("SOIF stream ends early");
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        in.close();
    }
}
