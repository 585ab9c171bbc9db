package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMUser;

/**
 * Sends the user's new status to the server, on the worker.
 */
class StatusUpdateTask implements Runnable {
    private iIMUser user;
    private UserStatus status;

    StatusUpdateTask(iIMUser user, UserStatus status) {
        this.user = user;
        this.status = status;
    }

    public final void run() {
        // Only forwards the user and status given at construction. The call runs on whichever
        // thread runs this task.
        UserStatusManager.setServerStatus(user, status);
    }
}
