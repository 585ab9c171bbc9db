package unnamed;

/**
 * A display name with its uid; sorts by the name.
 */
class NameUidPair {
    String name;
    String uid;

    NameUidPair(String name, String uid) {
        this.name = name;
        this.uid = uid;
    }

    /**
     * Lists and combo boxes render the pair by this text, the name alone.
     */
    public final String toString() {
        return name;
    }
}
