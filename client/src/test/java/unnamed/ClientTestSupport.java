package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.server.NMS;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;

import static org.junit.Assert.fail;

/**
 * The client tests' part of the host: the server stand-in with the sample users (alice, bob, carol, admin; password =
 * name), a fresh home folder, the client started through iIM.main, and a second user through the messaging library.
 * The client keeps its state in statics, so each test class runs in a JVM of its own (see the module's pom).
 */
public class ClientTestSupport {
    static NMS server;

    /** Starts the server on a free port and points user.home at a new empty folder. */
    static NMS startServer() throws Exception {
        Properties users = new Properties();
        // Relative path: tests must run with the module folder as working directory.
        FileInputStream in = new FileInputStream(new File("../stubs/users.properties"));
        users.load(in);
        in.close();
        // Port 0 picks a free port. getPort gives the one chosen, which the client and login use.
        server = new NMS(0, users);
        // Set before the client starts, so each class begins with no saved settings.
        System.setProperty("user.home", Files.createTempDirectory("iim-home").toString());
        return server;
    }

    /** Each test class that extends this stops its server when it ends. */
    @AfterClass
    public static void stopServer() {
        // Runs after the subclasses' @AfterClass, so their library connections close before the
        // server does.
        server.close();
    }

    /** Starts the client the way a user does with uid, server and token (auto-logon) and waits for its main window. */
    static void startClient(String user) throws Exception {
        iIM.main(new String[] {"server=localhost:" + server.getPort(), "uid=" + user, "token=" + user});
        // Client start waits 20 seconds, twice the other waits.
        waitFor(new Callable() {
            public Object call() {
                return showing(Communicator.class);
            }
        }, 20000);
    }

    /** Logs a second user in through the messaging library, as another client would. */
    static ConnectionFactory login(String user) throws Exception {
        Properties p = new Properties();
        p.put("net.nms", "localhost:" + server.getPort());
        p.put("net.user", user);
        p.put("net.password", user);
        p.put("net.login", "1");
        ConnectionFactory factory = new ConnectionFactory(p);
        factory.connect();
        factory.login();
        return factory;
    }

    /** The first showing window of that class, or null. */
    static Window showing(Class type) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (type.isInstance(windows[i]) && windows[i].isShowing()) {
                return windows[i];
            }
        }
        return null;
    }

    /** Polls until the condition gives a non-null, non-false value, and returns it; fails after the timeout. */
    static Object waitFor(Callable condition, long millis) throws Exception {
        // Polls every 100 ms. A timeout of 0 or less never calls the condition and fails at once.
        // Exceptions from call end the wait immediately.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Object v = condition.call();
            // Boolean.FALSE counts as not yet; any other non-null value is returned to the caller,
            // e.g. a window.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + condition);
        // fail always throws; this return is only there because the method must return a value.
        return null;
    }
}
