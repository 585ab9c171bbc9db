package unnamed;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.SafeResourceBundle;

/**
 * Stores the chat connection information. This class provides a wrapper around
 * the status needed for chat connection views.
 */

public class ConnectionInfo {
    // resource bundle
    static SafeResourceBundle bundle = new SafeResourceBundle(
            "com.meltatra.im.client.manager.manager");

    // configurable status flags
    public int status = 2;

    /**
     * Placeholder until update supplies a reason.
     */
    public String reason = bundle.getString("unknown");

    /**
     * Like status, this starts at 2, so a fresh instance counts as unavailable until update gets a
     * non-null status.
     */
    private int previousStatus = 2;

    /** User name is the primary key for the connection */
    private String userName = "";

    /**
     * User mode to accept messages like chat, alert etc
     */
    private int mode = -1;

    /**
     * mode starts at -1, so isChatMode, isAlertMode and isNoneMode are all false until setMode is
     * called.
     */
    public int unreadCount = 0;

    /**
     * Refresh ticks left before the contact's transit state ends; UserStatusManager counts it down.
     */
    public int countdown = 0;

    /**
     * Cache for custom status string; set to null upon update() call
     */
    private String customStatus = null;

    /**
     * Constructor
     * 
     * @param userName
     * @param status
     */
    public ConnectionInfo(String userName, UserStatus status) {

        this.userName = userName;
        // A null status leaves every field at its default.
        update(status);
    }

    /**
     * Update the connection with new information.
     * 
     * @param status
     */
    public final void update(UserStatus status) {
        if (status == null)
            return;
        // Any non-null update drops a custom status set earlier through setCustomStatus.
        customStatus = null;
        // Get a formatted string if reason is empty
        if (status.getReason().equals(""))
            reason = UserStatusManager.getStatusLabel(status);
        else {
            // A non-empty reason is used as given. Only "notfound", in any case, is swapped for
            // the localized text. An empty reason gets a label derived from the status.
            reason = status.getReason();
            if (reason.equalsIgnoreCase("notfound") == true)
                reason = bundle.getString("notfound");
        }
        // Both status values are copied straight from the UserStatus.
        this.status = status.getStatus();
        previousStatus = status.getPreviousStatus();
    }

    /**
     * Gets the principal object for this connection
     * 
     * @return iIMPrincipal associated with this conversation.
     */
    public final iIMPrincipal getPrincipal() {
        // The principal is looked up by user name on every call. Nothing is cached here.
        return UserCache.getPrincipalFromUid(userName);
    }

    /**
     * @return true if on busy status
     */
    public final boolean isBusy() {
        return (status == 3);
    }

    /**
     * @return true if on available status
     */
    public final boolean isAvailable() {
        return (status == 1);
    }

    /**
     * @return true if on idle status
     */
    public final boolean isIdle() {
        return (status == 4);
    }

    /**
     * @return true if on unavailable status
     */
    public final boolean isUnavailable() {
        // Away (6) also counts as unavailable, so for 6 both isAway and isUnavailable are true.
        return ((status == 2) || (status == 6));
    }

    /**
     * @return true if on away status
     */
    public final boolean isAway() {
        return (status == 6);
    }

    /**
     * 
     * @return true if the connection accepts messages in chat mode
     */
    public final boolean isChatMode() {
        return mode == 1;
    }

    /**
     * @return true if the connection accepts messages in alert mode
     */
    public final boolean isAlertMode() {
        return mode == 2;
    }

    /**
     * 
     * @return true if the connection does not accept new incoming messages
     */
    public final boolean isNoneMode() {
        return mode == 0;
    }

    /**
     * Set the conversation mode
     * 
     * @param mode
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return the custom status string
     * 
     */
    public final String getCustomStatus() {
        return customStatus;
    }

    /**
     * @param string
     */
    public final void setCustomStatus(String string) {
        customStatus = string;
    }
}
