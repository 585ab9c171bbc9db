/*
 * Checks the "Alert if user status changes" watch. Clicking the Tools item with bob selected
 * starts watching him and marks his row "(watched)", and his next status change appears as an
 * alert window in alice's client. Clicking the item again stops the watch, and a later change
 * updates his entry without adding an alert. alerts() collects the text of the alert windows
 * showing, and tickWatchItem selects bob before each click.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * alice watches bob ("Alert if user status changes"); his next change comes to her as an alert,
 * and none comes once she stops watching.
 */
public class WatchTest extends ClientTestSupport {
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        ClientTestSupport.startClient("alice");
        ContactsTestSupport.addById("My contacts", "bob");
        ContactsTestSupport.waitForRow("  Bob Baker", true);
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    /** The texts of the alert windows showing. */
    static List alerts() {
        List texts = new ArrayList();
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            if (ws[i] instanceof InstantMessageBar && ws[i].isShowing()) {
                String html = ((JEditorPane) UiSupport.find(ws[i], JEditorPane.class)).getText();
                // (?s) lets . match line breaks, so the body text is taken with its surrounding
                // whitespace trimmed: "<html><body>\n Bob Baker: status is now Gone
                // fishing\n</body></html>" becomes "Bob Baker: status is now Gone fishing"; text
                // without a body element is kept whole.
                texts.add(html.replaceAll("(?s).*<body>\\s*(.*?)\\s*</body>.*", "$1"));
            }
        }
        return texts;
    }

    /** Selects bob and clicks the Tools item, which ticks or unticks it. */
    static void tickWatchItem() throws Exception {
        // Selects bob first, then clicks the item, which ticks or unticks the watch each time.
        ContactsTestSupport.select("Bob Baker");
        UiSupport.click(ContactsTestSupport.item(ContactsTestSupport.comm(), "Tools", "Alert if user status changes"));
    }

    @Test
    public void aWatchedContactsChangeComesAsAnAlertUntilTheWatchEnds() throws Exception {
        tickWatchItem();
        assertTrue(UserStatusManager.isWatched("bob@example.com"));
        ContactsTestSupport.waitForRow("  Bob Baker (watched)", true);

        bob.setUserStatus(3, "Gone fishing");
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(alerts().contains("Bob Baker: status is now Gone fishing"));
            }
        }, 10000);

        tickWatchItem();
        assertFalse(UserStatusManager.isWatched("bob@example.com"));
        // The wait for reason "Back" proves the change has reached the client. The extra second
        // gives any alert time to show before the count is compared with the earlier one.
        int shown = alerts().size();
        bob.setUserStatus(1, "Back");
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf("Back".equals(UserStatusManager.getEntry("bob@example.com").reason));
            }
        }, 10000);
        Thread.sleep(1000);
        assertEquals(shown, alerts().size());
    }
}
