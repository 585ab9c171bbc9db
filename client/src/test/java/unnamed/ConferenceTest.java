/*
 * Exercises alice's Conference tab against rooms bob sets up through his library session. setUp
 * has bob create plaza and garden, set plaza's default access to 2 so others put questions to him
 * as moderator, and listen there as MODERATED before alice's client starts with autojoin plaza.
 * session polls for a room's chat window, listed and waitListed poll a list model for a room UID,
 * select picks its row on the event thread, and close cancels the admin dialog, answering No to
 * any save prompt. The tests go from UI clicks to what bob's inboxes receive, or from bob's sends
 * to what alice's windows show.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * alice's client joins bob's moderated room at start (autojoin), creates, enters and deletes a room, and subscribes
 * to a room and leaves it again from the Conference tab; bob is a library client.
 */
public class ConferenceTest extends ChatTestSupport {
    static final String ALICE = "alice@example.com";
    /**
     * Compared by UID against list entries and chat sessions.
     */
    static final Room plaza = new Room("plaza", "example.com"), garden = new Room("garden", "example.com");
    static ConnectionFactory bob;
    /**
     * bobQueue receives the questions alice puts to the moderated room; bobInPlaza is bob
     * listening in plaza itself.
     */
    static Inbox bobQueue, bobInPlaza;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        bob.addRoom(plaza, false);
        bob.addRoom(garden, false);
        // Read, changed and written back, so only the default entry changes.
        DestinationAccessControlList acl = bob.getDestinationACL(plaza);
        acl.setDefault(2); // others read, and ask bob, who moderates
        bob.setDestinationACL(acl, plaza);
        bobQueue = queue(bob);
        // Bob listens before alice's client starts, so her autojoin arrival reaches this inbox.
        bobInPlaza = listen(bob, plaza, "MODERATED");
        startClient("alice", new String[] {"autojoin", "plaza"});
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    /**
     * Polls for up to 10 s until the client holds a chat session for the room's UID.
     */
    static RoomView session(final Room room) throws Exception {
        return (RoomView) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return iIM.getChatSession(room.getUID());
            }
        }, 10000);
    }

    /**
     * Entries are matched by their string form against the room UID.
     */
    static boolean listed(ListModel model, Room room) {
        for (int i = 0; i < model.getSize(); i++) {
            if (room.getUID().equals(String.valueOf(model.getElementAt(i)))) {
                return true;
            }
        }
        return false;
    }

    static void waitListed(final JList list, final Room room, final boolean listed) throws Exception {
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                // True once presence matches the wanted state, so one helper waits for a room to
                // appear or to go.
                return Boolean.valueOf(listed(list.getModel(), room) == listed);
            }
        }, 10000);
    }

    /**
     * Every matching row is selected in turn on the event thread; nothing is selected if the room
     * is absent.
     */
    static void select(final JList list, final Room room) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (room.getUID().equals(String.valueOf(list.getModel().getElementAt(i)))) {
                        list.setSelectedIndex(i);
                    }
                }
            }
        });
    }

    /** Cancel, answering No if it asks whether to save changes. */
    static void close(final DestinationAdmin admin) throws Exception {
        // Clicked later, as Cancel may open a modal confirm box.
        clickLater(buttonIn(admin, ButtonBar.resources.getString("Cancel")));
        // Each poll clicks No on any showing option pane and keeps waiting; the wait ends only
        // once the admin dialog no longer shows.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                java.awt.Window[] ws = java.awt.Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && find(ws[i], javax.swing.JOptionPane.class) != null) {
                        clickLater(buttonIn(ws[i], "No"));
                        return null;
                    }
                }
                return admin.isShowing() ? null : Boolean.TRUE;
            }
        }, 10000);
    }

    @Test
    public void autojoinedModeratedRoomTakesQuestions() throws Exception {
        // Autojoin must open the session without any click from alice.
        final RoomView v = session(plaza);
        assertEquals("on", bobInPlaza.nextUser(ALICE).getStatus());
        send(bob, plaza, "net/chat", "morning");
        waitForText(v, "morning");
        // The client shows its moderated-room notice after entering.
        waitForText(v, ChatManager.chatBundle.getString("ChatPanel_roomhasbeenModerated"));
        say(v, "may I ask?");
        // In the moderated room alice's text goes to bob's own queue as net/moderated, body {text,
        // room UID}.
        Object[] question = (Object[]) bobQueue.next("net/moderated").getBody();
        assertTrue(((String) question[0]).indexOf("may I ask?") >= 0);
        assertEquals(plaza.getUID(), question[1]);

        // a file attached to a question stays behind: the text reaches bob once
        onEdt(new Runnable() {
            public void run() {
                // The attachment is set on the compose panel directly, on the event thread,
                // instead of through a file chooser.
                v.getComposePanel().attachedFileName = "notes.txt";
                v.getComposePanel().attachmentData = new byte[] {1};
            }
        });
        say(v, "with a file");
        assertTrue(((String) ((Object[]) bobQueue.next("net/moderated").getBody())[0]).indexOf("with a file") >= 0);
        // Reading the next question as this text shows "with a file" was not delivered a second
        // time.
        say(v, "and no more");
        assertTrue(((String) ((Object[]) bobQueue.next("net/moderated").getBody())[0]).indexOf("and no more") >= 0);
    }

    @Test
    public void roomCreatedSubscribedEnteredByBothAndDeleted() throws Exception {
        final RoomListPanel rooms = Communicator.getRoomPanel();
        clickLater(rooms.manageButton);
        DestinationAdmin admin = (DestinationAdmin) waitShowing(DestinationAdmin.class);
        // The create button opens AddDestinationDialog, filled in below.
        clickLater(buttonIn(admin, DestinationAdmin.bundle.getString("DestinationAdmin_createRoom")));
        final AddDestinationDialog add = (AddDestinationDialog) waitShowing(AddDestinationDialog.class);
        onEdt(new Runnable() {
            public void run() {
                add.nameField.setText("lobby");
                add.accessCombo.setSelectedIndex(1); // write
            }
        });
        clickLater(buttonIn(add, ButtonBar.resources.getString("OK")));
        // Built from the same name and domain, used only for its UID in the list checks.
        Room lobby = new Room("lobby", "example.com");
        waitListed(rooms.roomList, lobby, true);
        close(admin);

        // bob subscribes and listens so that he sees alice enter and chat.
        bob.subscribe(lobby, bob.getCurrentUser());
        Inbox bobInLobby = listen(bob, lobby, null);
        select(rooms.roomList, lobby);
        // A MOUSE_CLICKED with click count 2 at (5,5) acts as a double click on the selected row,
        // which enters the room.
        onEdt(new Runnable() {
            public void run() {
                rooms.roomList.dispatchEvent(new MouseEvent(rooms.roomList, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            }
        });
        RoomView v = session(lobby);
        assertEquals("on", bobInLobby.nextUser(ALICE).getStatus());
        send(bob, lobby, "net/chat", "hello lobby");
        waitForText(v, "hello lobby");
        say(v, "welcome");
        // Asks for a net/chat from ALICE, as bob's own "hello lobby" may also come back to him.
        assertTrue(((String) bobInLobby.next("net/chat", ALICE).getBody()).indexOf("welcome") >= 0);

        clickLater(rooms.manageButton);
        admin = (DestinationAdmin) waitShowing(DestinationAdmin.class);
        // The admin dialog's own list is used for the selection, not the Conference tab's.
        select((JList) find(admin, JList.class), lobby);
        clickLater(buttonIn(admin, DestinationAdmin.bundle.getString("DestinationAdmin_deleteRoom")));
        waitListed(rooms.roomList, lobby, false);
        // Once deleted, the server's search for lobby returns null.
        assertNull(bob.searchRooms("*", "lobby"));
        close(admin);
    }

    @Test
    public void roomSubscribedAndLeftFromTheConferenceTab() throws Exception {
        final RoomListPanel rooms = Communicator.getRoomPanel();
        clickLater(rooms.subscribeButton);
        final AddRoomDialog search = (AddRoomDialog) waitShowing(AddRoomDialog.class);
        onEdt(new Runnable() {
            public void run() {
                search.searchField.setText("garden");
            }
        });
        click(search.searchButton);
        // Exactly one match for garden is needed before OK, so OK subscribes to that room.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(AddRoomDialog.getRoomVector(search).size() == 1);
            }
        }, 10000);
        click(buttonIn(search, ButtonBar.resources.getString("OK")));
        waitListed(rooms.roomList, garden, true);
        // The subscription shows both in the tab and in the connection's getRooms list.
        assertTrue(Arrays.asList(ImManager.connectionFactory.getRooms("*")).contains(garden));

        select(rooms.roomList, garden);
        clickLater(rooms.deleteButton);
        waitListed(rooms.roomList, garden, false);
        // getRooms may give null when no rooms are left, hence the null check in the assertion.
        Room[] left = ImManager.connectionFactory.getRooms("*");
        assertFalse(left != null && Arrays.asList(left).contains(garden));
    }
}
