/*
 * Callback interface for text notices and for rooms being added or removed.
 */
package unnamed;

public interface RoomEventListener extends DialogView
{
    public void notifyText(String text);

    public void onRoomAdded(RoomEvent evt);

    public void onRoomRemoved(RoomEvent evt);
}
