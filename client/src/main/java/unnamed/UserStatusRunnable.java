/*
 * Defers one UserEvent to its CommunicatorFrame: run passes the stored event to handleUserEvent on
 * whatever thread executes it.
 */
package unnamed;

import com.meltatra.im.net.UserEvent;

class UserStatusRunnable implements Runnable
{

    private final CommunicatorFrame owner;

    private UserEvent event;

    public UserStatusRunnable(CommunicatorFrame frame, UserEvent event)
    {
        owner = frame;
        this.event = event;
    }

    public final void run()
    {
        owner.handleUserEvent(event);
    }
}
