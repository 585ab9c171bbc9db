package unnamed;

/**
 * A part of a room view that can take the input focus (transcript, compose area, moderation
 * questions); the room's Print and Source commands go to the part that has it.
 */
public interface ChatView {
    /** Prints the part. */
    void flush();

    /** Shows the part's source (the question panel copies its text instead). */
    void refresh();
}
