/*
 * Starts alice's client, makes the groups Friends (with bob) and Old, and then deletes Old after
 * the settings dialog has been confirmed. bob listens for alice's status while the main window is
 * closed and its question is answered. A SecurityManager catches System.exit, so the exit code can
 * be checked while the JVM keeps running. The test then expects an offline status event, then exit
 * code 0, and finally stored settings that keep Friends and its member but not Old.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.UserEvent;
import com.meltatra.im.net.UserStatusListener;
import com.meltatra.im.net.iIMQueue;

import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Closing the last window, answered Yes, sends the offline status before the client exits, and the server
 * keeps the contact groups and their members, without the deleted ones, for the next login.
 */
public class ExitTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
    }

    /**
     * The manager installed by the test throws on every exit, so it is removed after each test.
     */
    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    @Test
    public void closingTheWindowSendsOfflineAndExitsKeepingTheGroups() throws Exception {
        ClientTestSupport.startClient("alice");
        final Communicator window = (Communicator) ClientTestSupport.showing(Communicator.class);
        final ConnectionFactory bob = ClientTestSupport.login("bob");
        ContactGroupsTest.newGroup("Friends");
        ContactsTestSupport.addById("Friends", "bob");
        // a group deleted after the settings dialog has read the stored ones stays deleted
        ContactGroupsTest.newGroup("Old");
        // Waits until the server holds custom.Old: the call returns the stored string, which is
        // null until then.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return bob.getUserSettings(bob.getiIMUserFromUID("alice@example.com")).getProperty("custom.Old");
            }
        }, 10000);
        UiSupport.click(UiSupport.button(UiSupport.openSettings(), "OK"));
        ContactsTestSupport.select("Old");
        ContactsTestSupport.menu("File", "Delete");
        ContactsTestSupport.answer(null, "Yes");

        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        // The listener is added before the status request, so an event that follows it is not
        // missed.
        bob.addUserStatusListener(new UserStatusListener() {
            public void userStatusChange(UserEvent e) {
                events.add(e);
            }
        });
        bob.getUserStatus(new iIMQueue("alice", "example.com"), true);

        final LinkedBlockingQueue exits = new LinkedBlockingQueue();
        // checkPermission is empty, so everything else is allowed. checkExit records the code and
        // throws, which keeps the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                exits.add(Integer.valueOf(status));
                throw new SecurityException("no exit in the test");
            }
        });
        // Posted later because closing the window opens a modal question that would block a
        // waiting call.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
        });
        final JOptionPane question = (JOptionPane) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return LoginTest.optionPane();
            }
        }, 10000);
        // invokeAndWait, so the click has been made on the event thread before polling starts.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                LoginTest.button(question).doClick();
            }
        });

        // Waits up to 10 seconds. The expected status value is 2, with the reason "Offline".
        UserEvent e = (UserEvent) events.poll(10, TimeUnit.SECONDS);
        assertEquals(2, e.getStatus().getStatus());
        assertEquals("Offline", e.getStatus().getReason());
        // Exit code 0 was recorded by checkExit before it threw.
        assertEquals(Integer.valueOf(0), exits.poll(10, TimeUnit.SECONDS));
        // what the next login loads
        Properties stored = bob.getUserSettings(bob.getiIMUserFromUID("alice@example.com"));
        // Groups are stored as custom.<name>, and members as custusr.<name><index> counted from 0.
        assertEquals("Friends", stored.getProperty("custom.Friends"));
        assertEquals("bob@example.com", stored.getProperty("custusr.Friends0"));
        assertNull(stored.getProperty("custom.Old"));
        bob.close();
    }
}
