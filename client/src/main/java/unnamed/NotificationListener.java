package unnamed;

import java.util.EventListener;

/**
 * Listener for change notifications. onChange receives the ComposeEvent that describes the change.
 */
public interface NotificationListener extends EventListener {
    public void onChange(ComposeEvent notification);

}
