/*
 * Runs the client as an applet through AppletExample with page parameters for alice and waits for
 * the main window. It then checks, through a separate library connection for bob, that stopping
 * the applet takes her offline.
 */
package unnamed;

import com.meltatra.im.client.AppletExample;
import com.meltatra.im.client.iIMApplet;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMQueue;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logon the applet way: the page's parameters log on and open the main window; stop goes offline. */
public class AppletTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
    }

    @Test
    public void appletStartOpensTheMainWindowAndStopSendsOffline() throws Exception {
        Properties page = new Properties();
        page.put("server", "localhost:" + ClientTestSupport.server.getPort());
        page.put("uid", "alice");
        page.put("token", "alice");
        // start calls init and then start, as a browser would; the 20 second limit covers logon
        // and the main window appearing.
        iIMApplet applet = AppletExample.start(page);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return ClientTestSupport.showing(Communicator.class);
            }
        }, 20000);
        assertTrue(ImManager.appletMode);
        assertEquals("alice@example.com", ClientPolicy.getCurrentUid());

        // The listener queues the status events that bob's connection reports, so the test thread
        // can wait up to 10 seconds for the first one.
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        ConnectionFactory bob = ClientTestSupport.login("bob");
        bob.addUserStatusListener(new UserStatusListener() {
            public void userStatusChange(UserEvent e) {
                events.add(e);
            }
        });
        bob.getUserStatus(new iIMQueue("alice", "example.com"), true);

        // The first event after stop must be alice's, with the expected status code and the reason
        // Offline, and the applet must no longer be visible.
        applet.stop();
        UserEvent e = (UserEvent) events.poll(10, TimeUnit.SECONDS);
        assertEquals("alice@example.com", e.getUID());
        assertEquals(2, e.getStatus().getStatus());
        assertEquals("Offline", e.getStatus().getReason());
        assertFalse(applet.isVisible());
        bob.close();
    }
}
