package unnamed;

/**
 * One answer of a poll being written; custom marks one the user typed in.
 */
class PollAnswer {
    private String text;

    /** owner is the poll dialog the answer belongs to. */
    PollAnswer(PollComposeDialog owner, String text, boolean custom) {
        this.text = text;
    }

    /**
     * The answer list shows this text, and submitPoll sends it as the answer text.
     */
    public final String toString() {
        return text;
    }
}
