package javax.jnlp;

import java.net.URL;

/**
 * Stand-in for the Java Web Start (JNLP) BasicService interface: the application's code base and
 * showing a document in the browser. Outside Web Start no instance exists (see ServiceManager).
 */
public interface BasicService {
    URL getCodeBase();

    boolean showDocument(URL url);
}
