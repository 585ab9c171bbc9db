/*
 * Checks presence in both directions between alice's client and bob's library connection, and the
 * "Show only online contacts" filter. setUp adds bob to alice's "My contacts" group and waits
 * until the tree lists alice and bob under it. Each test changes a status on one side and then
 * uses waitFor to poll the other side's view until it matches, because updates arrive
 * asynchronously. aliceAsBobSeesIt reads alice's published status through bob's connection, and
 * entry reads bob's status from the client's UserStatusManager.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JRadioButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * alice's contact list shows bob's presence as he changes it, and bob sees the status alice
 * picks in her client (presets, a custom text, the remembered custom text).
 */
public class PresenceTest extends ClientTestSupport {
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        ClientTestSupport.startClient("alice");
        ContactsTestSupport.addById("My contacts", "bob");
        ContactsTestSupport.waitForRows(Arrays.asList(new String[] {"My contacts", "  Alice Archer", "  Bob Baker"}));
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    /**
     * May be null until bob's status reaches the client, which is why the first wait checks for
     * null.
     */
    static ConnectionInfo entry(String uid) {
        return UserStatusManager.getEntry(uid);
    }

    /** The status alice's session publishes, as bob reads it. */
    static String aliceAsBobSeesIt() {
        // Gives "status reason", for example "3 Away - In a meeting" after the first menu choice
        // in the second test.
        UserStatus s = bob.getUserStatus(new iIMQueue("alice", "example.com"), false);
        return s.getStatus() + " " + s.getReason();
    }

    /**
     * Waits up to 10 seconds; toString shows the expected status next to what bob currently reads.
     */
    static void waitForAlice(final String status) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(aliceAsBobSeesIt().equals(status));
            }

            public String toString() {
                return "alice " + status + ", bob sees " + aliceAsBobSeesIt();
            }
        }, 10000);
    }

    @Test
    public void bobsStatusChangeShowsInAlicesList() throws Exception {
        // Status 3 with a reason: the entry must hold both, and the window title joins bob's name
        // and reason with a hyphen.
        bob.setUserStatus(3, "At lunch");
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                ConnectionInfo bobs = entry("bob@example.com");
                return Boolean.valueOf(bobs != null && bobs.status == 3 && "At lunch".equals(bobs.reason));
            }
        }, 10000);
        assertEquals("Bob Baker-At lunch", ContactsTestSupport.comm().getTitle());
        // the tree draws bob's row from his new entry (the away icon)
        assertTrue(ContactsTestSupport.node("Bob Baker").getInfo().isBusy());

        // Status 1 with an empty reason: the entry then reads "Online" as its reason.
        bob.setUserStatus(1, "");
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(entry("bob@example.com").isAvailable());
            }
        }, 10000);
        assertEquals("Online", entry("bob@example.com").reason);
    }

    @Test
    public void aliceChangesHerStatusAndBobSeesIt() throws Exception {
        // This preset publishes status 3 with the item's text as its reason.
        ContactsTestSupport.menu("File", "Away - In a meeting");
        waitForAlice("3 Away - In a meeting");

        // a custom text, remembered as an item of the status menu
        ContactsTestSupport.menu("File", "Custom status...");
        // The custom dialog takes a state from the radio buttons and a text. The result is
        // published as "1 Writing tests" and stored as custom status 0 in the form "1:Writing
        // tests".
        final JDialog box = (JDialog) UiSupport.waitShowing(StatusDialog.class);
        UiSupport.click((JRadioButton) UiSupport.button(box, "Online"));
        UiSupport.onEdt(new Runnable() {
            public void run() {
                ((SearchTextField) UiSupport.find(box, SearchTextField.class)).setText("Writing tests");
            }
        });
        UiSupport.click(UiSupport.button(box, "OK"));
        waitForAlice("1 Writing tests");
        assertEquals("1:Writing tests", ConfigStore.getCustomStatus(ClientPolicy.getUserSettings(), 0));

        // Invisible appears to bob as status 2 with reason "Offline". Picking the remembered
        // "Writing tests" item then restores both its state and its text.
        ContactsTestSupport.menu("File", "Invisible");
        waitForAlice("2 Offline");
        ContactsTestSupport.menu("File", "Writing tests");
        waitForAlice("1 Writing tests");
        assertEquals("1 Writing tests", ContactsTestSupport.comm().getCurrentState() + " "
                + ContactsTestSupport.comm().getCurrentStatusText());
    }

    @Test
    public void showOnlyOnlineHidesOfflineContacts() throws Exception {
        // carol's row is hidden while the filter is ticked and comes back when it is unticked;
        // each click of the View item toggles the filter.
        ContactsTestSupport.addById("My contacts", "carol");
        ContactsTestSupport.waitForRows(Arrays.asList(new String[] {"My contacts", "  Alice Archer", "  Bob Baker",
                "  Carol Cooper"}));
        UiSupport.click(ContactsTestSupport.item(ContactsTestSupport.comm(), "View", "Show only online contacts"));
        ContactsTestSupport.waitForRows(Arrays.asList(new String[] {"My contacts", "  Alice Archer", "  Bob Baker"}));
        UiSupport.click(ContactsTestSupport.item(ContactsTestSupport.comm(), "View", "Show only online contacts"));
        ContactsTestSupport.waitForRows(Arrays.asList(new String[] {"My contacts", "  Alice Archer", "  Bob Baker",
                "  Carol Cooper"}));
    }
}
