/*
 * Drives alice's running client through its access dialogs while bob, logged on through the
 * library alone, checks from outside what the server now allows. Each test first makes rooms on
 * the event thread and opens a dialog with a queued click. It then waits, with 10 second limits,
 * for the dialog's widgets and for the server's answers, since both change asynchronously. All
 * three tests share one server, alice's client and bob's connection, which are set up once for the
 * class. Each test uses its own room names so that their rooms stay apart.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.UiSupport.button;
import static unnamed.UiSupport.click;
import static unnamed.UiSupport.clickLater;
import static unnamed.UiSupport.find;
import static unnamed.UiSupport.onEdt;
import static unnamed.UiSupport.waitShowing;

/** alice's client changes a room's access list and her own; bob is a library client. */
public class AccessControlTest extends ClientTestSupport {
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        // The order is needed: the server must be listening before alice's client and bob's
        // connection log on to it.
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
        bob = ClientTestSupport.login("bob");
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    @Test
    public void roomAccessSetToNoneRefusesBob() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                iIM.isBuddyPresent("team", "", 6, true); // the conference tab's new room, open to write
            }
        });
        final Room room = new Room("team", "example.com");
        // The room is created asynchronously, so the test waits until bob's check answers true for
        // it before editing its access; the first element of the result answers for the single
        // room passed.
        ClientTestSupport.waitFor(new Callable() { // made on a thread of its own
            public Object call() throws Exception {
                return Boolean.valueOf(bob.checkDestinationACL("example.com", new Destination[] {room}, 2)[0]);
            }
        }, 10000);

        // clickLater queues the click, which leaves this thread free to wait for the dialog with
        // waitShowing.
        clickLater(Communicator.getRoomPanel().manageButton);
        DestinationAdmin admin = (DestinationAdmin) waitShowing(DestinationAdmin.class);
        final JList rooms = (JList) find(admin, JList.class);
        final JComboBox access = (JComboBox) find(admin, JComboBox.class);
        ClientTestSupport.waitFor(new Callable() { // the new room may reach the list after the dialog
            public Object call() {
                for (int i = 0; i < rooms.getModel().getSize(); i++) {
                    if (room.equals(rooms.getModel().getElementAt(i))) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        }, 10000);
        // Both changes run together on the event thread, so the access choice applies to the room
        // just selected.
        onEdt(new Runnable() {
            public void run() {
                rooms.setSelectedValue(room, true);
                access.setSelectedIndex(access.getItemCount() - 1); // None
            }
        });
        click(button(admin, "OK"));

        // After OK the change reaches the server asynchronously, so the test waits for bob's check
        // to turn false before it tries to enter.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!bob.checkDestinationACL("example.com", new Destination[] {room}, 2)[0]);
            }
        }, 10000);
        // Refusal has to appear as a CollaborationException from start(); if start returns
        // normally, the test fails.
        try {
            bob.createConnection(room).start();
            fail("bob entered a room closed to him");
        } catch (CollaborationException e) {
            // refused
        }
    }

    /** The showing window that holds a JOptionPane, or null. */
    static Window prompt() {
        // Every window is scanned, and the first one that is showing and contains a JOptionPane is
        // returned; find gives null when a window holds none.
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            if (ws[i].isShowing() && find(ws[i], JOptionPane.class) != null) {
                return ws[i];
            }
        }
        return null;
    }

    /** Cancel on "save your changes first?" keeps the room and its edit, which OK then saves. */
    @Test
    public void cancelOnSavePromptKeepsTheEditedRoom() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                iIM.isBuddyPresent("club", "", 6, true);
                iIM.isBuddyPresent("guild", "", 6, true);
            }
        });
        final Room club = new Room("club", "example.com"), guild = new Room("guild", "example.com");
        clickLater(Communicator.getRoomPanel().manageButton);
        DestinationAdmin admin = (DestinationAdmin) waitShowing(DestinationAdmin.class);
        final JList rooms = (JList) find(admin, JList.class);
        final JComboBox access = (JComboBox) find(admin, JComboBox.class);
        // Both rooms must be listed: club gets the edit, and selecting guild is the step that
        // raises the prompt.
        ClientTestSupport.waitFor(new Callable() { // the new rooms may reach the list after the dialog
            public Object call() {
                int found = 0;
                for (int i = 0; i < rooms.getModel().getSize(); i++) {
                    Object r = rooms.getModel().getElementAt(i);
                    found += (club.equals(r) || guild.equals(r)) ? 1 : 0;
                }
                return Boolean.valueOf(found == 2);
            }
        }, 10000);
        onEdt(new Runnable() {
            public void run() {
                rooms.setSelectedValue(club, true);
                access.setSelectedIndex(access.getItemCount() - 1); // None
            }
        });
        // invokeLater queues the change without waiting for it, so this thread is free to find the
        // prompt it raises and answer it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                rooms.setSelectedValue(guild, true); // asks whether to save club first
            }
        });
        // waitFor keeps calling prompt() while it returns null, then hands back the prompt window,
        // whose Cancel button is clicked.
        click(button((Window) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return prompt();
            }
        }, 10000), "Cancel"));
        // The one second pause gives any second prompt time to appear before the test asserts that
        // none is showing.
        Thread.sleep(1000);
        assertTrue("asked again", prompt() == null);
        // After Cancel, club must still be selected with the last access entry chosen, which shows
        // that the unsaved edit survived.
        assertTrue(club.equals(rooms.getSelectedValue()) && access.getSelectedIndex() == access.getItemCount() - 1);
        click(button(admin, "OK"));
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!bob.checkDestinationACL("example.com", new Destination[] {club}, 2)[0]);
            }
        }, 10000);
    }

    @Test
    public void personalAccessListHidesAliceFromBob() throws Exception {
        // Before any change, bob's check must answer true for alice.
        final iIMUser alice = bob.getiIMUserFromUID("alice@example.com");
        assertTrue(bob.checkUserACL("example.com", new iIMUser[] {alice})[0]);

        Settings settings = UiSupport.openSettings();
        AccessSettingsPanel access = (AccessSettingsPanel) find(settings, AccessSettingsPanel.class);
        clickLater(access.addUsersButton);
        final ContactPickerDialog picker = (ContactPickerDialog) waitShowing(ContactPickerDialog.class);
        onEdt(new Runnable() {
            public void run() {
                picker.searchField.setText("bob");
                picker.searchButton.doClick();
            }
        });
        // Search results arrive later, so the test waits for exactly one result before selecting
        // and adding it.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(picker.resultsList.getModel().getSize() == 1);
            }
        }, 10000);
        onEdt(new Runnable() {
            public void run() {
                picker.resultsList.setSelectedIndex(0);
                picker.addButton.doClick();
            }
        });
        click(button(picker, "OK"));
        click(button(settings, "OK")); // the default stays ALL: the listed users may not see her

        // The saved list reaches the server asynchronously, and the test passes once bob's check
        // for alice turns false.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!bob.checkUserACL("example.com", new iIMUser[] {alice})[0]);
            }
        }, 10000);
    }
}
