/*
 * Runnable that passes its stored connection to ConnectionHandler.stopConnectionNow when run.
 */
package unnamed;

import com.meltatra.im.net.Connection;

final class ConnectionTask implements Runnable {
    private Connection connection;
    
    public ConnectionTask(Connection conn) {
        connection = conn;
    }
    
    public final void run() {
        ConnectionHandler.stopConnectionNow(connection);
    }
}
