/*
 * Runnable that asks UserStatusManager to fetch the status of the given user names from the
 * server, passing the online flag through. A null or empty name array logs an abort message and
 * returns without contacting the server.
 */
package unnamed;

class UserStatusUpdateTask implements Runnable {

    private String[] userNames;
    private boolean online;
    private final Communicator owner;

    public UserStatusUpdateTask(Communicator owner, String[] userNames, boolean online) {
        this.owner = owner;
        this.userNames = userNames;
        this.online = online;
    }

        public final void run() {
        ImManager.debugLog("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread starting");
        if (userNames == null || userNames.length == 0) {
            ImManager.debugLog("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread aborting");
            return;
        }
        UserStatusManager.getUsersStatusFromServer(userNames, online);
        ImManager.debugLog("DEBUG Communicator.UpdateUserStatusRunnable.run(): Thread terminating");
    }
}
