/*
 * Listener interface whose onTopic receives a RoomViewEvent.
 */
package unnamed;

import java.util.EventListener;

public interface TopicListener extends EventListener {
    public void onTopic(RoomViewEvent topic);
}
