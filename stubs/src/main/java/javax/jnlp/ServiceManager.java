package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) ServiceManager. It answers as the real one does when the
 * application was not started by Web Start: no service is available.
 */
public final class ServiceManager {
    private ServiceManager() {
    }

    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("not running under Web Start: " + name);
    }
}
