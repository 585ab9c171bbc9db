package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;

/**
 * Runnable that enters a start-up room (autojoin) or starts a start-up chat (autoinvite) on the event thread, as the
 * user's own joins do.
 */
final class AutoJoinTask implements Runnable {
    private Room room;
    private iIMPrincipal[] principals;

    public AutoJoinTask(Room room, iIMPrincipal[] principals) {
        this.room = room;
        this.principals = principals;
    }

    public final void run() {
        // A non-null room wins, and principals are then ignored. The principals are used only when
        // room is null, and are passed on as given.
        if (room != null) {
            iIM.updateChatRoom(room);
        } else {
            iIM.updateChatPrincipals(principals);
        }
    }
}
