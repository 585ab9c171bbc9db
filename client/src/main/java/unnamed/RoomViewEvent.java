package unnamed;

import java.util.EventObject;

/**
 * An event of a room view for its TopicListeners: a type code, the room, the users concerned and
 * an optional message.
 */
public class RoomViewEvent extends EventObject {
    private int type;
    private String roomId;
    private String[] userNames;
    private Object message;

    /**
     * The userNames array is stored as given, not copied, so a caller that changes it afterwards
     * changes what every listener sees.
     */
    public RoomViewEvent(Object source, int type, String roomId, String[] userNames, Object message) {
        super(source);
        this.type = type;
        this.roomId = roomId;
        this.userNames = userNames;
        this.message = message;
    }

    public final int getType() {
        return type;
    }

    public final String getRoomId() {
        return roomId;
    }

    /** The uids of the users concerned; null when the event names none. */
    public final String[] getUserNames() {
        return userNames;
    }

    public final Object getMessage() {
        return message;
    }
}
