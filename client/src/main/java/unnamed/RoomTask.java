/*
 * Adds a room through RoomManager, subscribes the user to it on the server unless the room is
 * local only, and, when a callback panel is given, reloads rooms from the server before refreshing
 * that panel's list.
 */
package unnamed;

import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

class RoomTask implements Runnable {

	private Room room;

	private boolean localOnly;

	private iIMUser user;

	private int roomType;

	private RoomListPanel callback;

	public RoomTask(iIMUser user, Room room, boolean localOnly, int type,
			RoomListPanel callback) {

		this.user = user;
		this.room = room;
		this.localOnly = localOnly;
		this.roomType = type;
		this.callback = callback;
	}

	public final void run() {
		RoomManager.addRoomSync(room, localOnly, roomType);

		if (!localOnly) {
			try {
				RoomManager.subscribe(user, room);
			} catch (CollaborationException ce) {
				System.out.println("[RooomManager] AddRoomThread / run():"
						+ ce.getMessage());
			}
		}

		if (callback != null) {
			RoomManager.refreshFromServer();
			callback.refreshRoomList();
		}

	}

}
