package unnamed;

import java.util.EventObject;

/**
 * An event of a transcript panel for its ChatListeners.
 */
public class ChatEvent extends EventObject {
    private int type;

    public ChatEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
