package unnamed;

/**
 * Follows a room for a plug-in: what its members write and who joins or leaves. Registered with
 * RoomEventListener.onRoomAdded.
 */
public interface RoomEvent {
    /**
     * Called for each message written in the room, with the writer's id.
     */
    void onMessageWritten(String fromId, String text);

    /**
     * joined is true when the user joined, false when the user left.
     */
    void onJoinLeave(String userId, boolean joined);
}
