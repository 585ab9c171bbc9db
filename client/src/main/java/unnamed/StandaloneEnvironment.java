package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * What the applet context gives an applet, for the client run as an application: its
 * parameters, read from parameters.properties (working folder, else class path), and a browser.
 */
public final class StandaloneEnvironment {
    /**
     * Null until the first getParameter call, then kept for the life of the class. A failed load
     * still leaves a non-null object, so the file is never read again.
     */
    private static Properties parameters = null;

    private StandaloneEnvironment() {
    }

    /** The parameter's value, or null when it is not set. */
    public static final synchronized String getParameter(String name) {
        // The method is synchronized, so two threads making the first call together load the file
        // only once.
        if (parameters == null) {
            parameters = loadParameters();
        }
        return parameters.getProperty(name);
    }

    private static Properties loadParameters() {
        Properties p = new Properties();
        InputStream in = null;
        try {
            // A file in the working folder is used before the class-path copy. When neither
            // exists, nothing is read, and every parameter comes back null.
            File f = new File(ImManager.PARAMETERS_FILE_NAME);
            in = f.isFile() ? new FileInputStream(f)
                    : StandaloneEnvironment.class.getResourceAsStream("/" + ImManager.PARAMETERS_FILE_NAME);
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            // A read error is only printed. Whatever was loaded before it is kept as the parameter
            // set.
            System.out.println("StandaloneEnvironment: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return p;
    }

    /** Opens the URL in the desktop's browser. */
    public static final void openUrl(String url) throws IOException {
        if (!Desktop.isDesktopSupported()) {
            // A platform without desktop support is reported as IOException, like any failure to
            // browse.
            throw new IOException("No desktop browser for " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (java.net.URISyntaxException e) {
            // A malformed URL also surfaces as IOException, carrying the parse message.
            throw new IOException(e.getMessage());
        }
    }
}
