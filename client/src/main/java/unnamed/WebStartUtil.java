/*
 * Static helpers for the JNLP BasicService, plus a process-wide Properties store. Each service
 * call looks the service up again and catches every exception, so callers never see a failure.
 */
package unnamed;

import java.net.URL;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

public class WebStartUtil {

    private static Properties properties = new Properties();

    private static final String FILE_URL_PREFIX = "file:///";
    private static final String FILE_PREFIX = "file:/";

    /**
     * Returns null when the service lookup or the code base call fails; the stack trace is
     * printed.
     */
    public static final URL getCodeBase() {
        URL url = null;
        try {
            BasicService basicService =
                    (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            url = basicService.getCodeBase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static final void showUrl(String url) {
        try {
            ImManager.debugLog("WebStartManager.showURL(): url: " + url);
            BasicService basicService =
                    (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            // A malformed URL or a failed lookup is only printed to standard error, and no
            // document is opened.
            basicService.showDocument(new URL(url));
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    public static final void setProperty(String key, String value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException.
        properties.put(key, value);
    }

    public static final String getProperty(String key) {
        // Returns null for a key that was never set.
        return (String) properties.get(key);
    }

};
