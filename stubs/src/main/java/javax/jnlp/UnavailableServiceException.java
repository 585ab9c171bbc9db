package javax.jnlp;

/**
 * Stand-in for the Java Web Start (JNLP) exception thrown when a service can't be had.
 */
public class UnavailableServiceException extends Exception {
    /**
     * Unlike the JNLP class, this stub has no no-argument constructor.
     */
    public UnavailableServiceException(String message) {
        super(message);
    }
}
