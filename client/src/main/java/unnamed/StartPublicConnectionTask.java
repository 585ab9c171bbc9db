/*
 * Captures a connection, a threadsafe flag and a room listener, so that the public connection
 * starts on whatever thread runs the task; run passes all three unchanged to
 * ConnectionHandler.startPublicConnectionNow.
 */
package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.RoomListener;

final class StartPublicConnectionTask implements Runnable
{
    private Connection connection;
    private boolean threadsafe;
    private RoomListener roomListener;

    public StartPublicConnectionTask(Connection c, boolean threadsafe, RoomListener roomListener)
    {
        this.connection = c;
        this.threadsafe = threadsafe;
        this.roomListener = roomListener;
    }

    public final void run()
    {
        ConnectionHandler.startPublicConnectionNow(connection, threadsafe,roomListener);
    }
}
