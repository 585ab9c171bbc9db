package unnamed;

import java.util.EventObject;

/**
 * An event of a compose area for its NotificationListeners, with the text it concerns (null if
 * none).
 */
public class ComposeEvent extends EventObject {
    private int type;
    private String text;

    /**
     * The fields are set only here, so the event never changes once it is built.
     */
    public ComposeEvent(Object source, int type, String text) {
        super(source);
        this.type = type;
        this.text = text;
    }

    public final int getType() {
        return type;
    }

    public final String getText() {
        return text;
    }
}
