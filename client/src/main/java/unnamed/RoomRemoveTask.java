/*
 * Wraps a room so that running the task deletes it through RoomManager.deleteRoomSync.
 */
package unnamed;

import com.meltatra.im.net.Room;

class RoomRemoveTask implements Runnable
{
  private Room room;

  public RoomRemoveTask( Room room )
  {
    this.room = room;
  }

  public final void run()
  {
    RoomManager.deleteRoomSync( room );
  }
}
