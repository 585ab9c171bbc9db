package unnamed;

/**
 * One key and value read from the command line.
 */
public class ArgumentPair {
    /**
     * Both fields are public and stay null until the caller assigns them.
     */
    public String key;
    public String value;

    public ArgumentPair() {
    }
}
