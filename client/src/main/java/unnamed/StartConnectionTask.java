/*
 * Runnable that starts the given connection through ConnectionHandler.startConnectionNow, passing
 * the force flag along.
 */
package unnamed;

import com.meltatra.im.net.Connection;

final class StartConnectionTask implements Runnable {
    private Connection connection;
    private boolean force;

    public StartConnectionTask(Connection con, boolean f) {
        connection = con;
        force = f;
    }

    public final void run() {
        ConnectionHandler.startConnectionNow(connection, force);
    }
}
