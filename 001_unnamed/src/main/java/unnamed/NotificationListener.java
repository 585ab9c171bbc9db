package unnamed;

import java.util.EventListener;

/**
 * Listener for change notifications. onChange receives the ChatEvent2 that describes the change.
 */
public interface NotificationListener extends EventListener {
    public void onChange(ChatEvent2 notification);

}
