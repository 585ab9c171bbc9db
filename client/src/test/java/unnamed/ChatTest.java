/*
 * Drives alice's running client through chats with bob and carol, who are connected by library
 * ConnectionFactory sessions rather than through windows. setUp logs alice in once to save a
 * contact group holding bob, closes that session, and only then starts her client; bob and carol
 * then log in and each gets an Inbox the tests read. Each test acts through Swing components
 * (menus, buttons, the contact tree, dialogs) and checks what bob or carol receive, or acts as bob
 * with send and waits for alice's window to show it. The sessions and inboxes are static and
 * shared by all tests.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMQueue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTree;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * alice's client chats with bob, a library client on his own queue, who has her contact list's only
 * contact.
 */
public class ChatTest extends ChatTestSupport {
    /**
     * Full user IDs the assertions compare against; the logins themselves use the bare names
     * "alice", "bob" and "carol".
     */
    static final String ALICE = "alice@example.com", BOB = "bob@example.com";
    /**
     * Opened in setUp and shared by every test until tearDown closes them.
     */
    static ConnectionFactory bob, carol;
    /**
     * Read with next(type), which returns a Message; the tests take invitations from these.
     */
    static Inbox bobQueue, carolQueue;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ConnectionFactory alice = ClientTestSupport.login("alice");
        // Settings keys as written: custom.0 names the group Friends, cust.usr.num.Friends gives
        // its member count 1, custusr.Friends0 is that member, bob.
        Properties contacts = new Properties();
        contacts.setProperty("custom.0", "Friends");
        contacts.setProperty("cust.usr.num.Friends", "1");
        contacts.setProperty("custusr.Friends0", BOB);
        // Saved before the client starts, so the contact tree it shows has the Bob row that
        // chatWithBob looks for.
        alice.saveUserSettings(null, contacts, true);
        // alice's library session is closed before her client logs in as the same user.
        alice.close();
        ClientTestSupport.startClient("alice");
        bob = ClientTestSupport.login("bob");
        bobQueue = queue(bob);
        carol = ClientTestSupport.login("carol");
        carolQueue = queue(carol);
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
        carol.close();
    }

    /** Selects bob in the contact list, picks Tools, Chat and says the text; bob joins from the invitation. */
    static RoomView chatWithBob(String text) throws Exception {
        Communicator c = (Communicator) ClientTestSupport.showing(Communicator.class);
        final JTree tree = (JTree) find(c, BuddyListTree.class);
        // Selection runs on the event thread; every row whose path text contains "Bob" is selected
        // in turn, so the last match wins.
        onEdt(new Runnable() {
            public void run() {
                for (int i = 0; i < tree.getRowCount(); i++) {
                    if (tree.getPathForRow(i).toString().indexOf("Bob") >= 0) {
                        tree.setSelectionRow(i);
                    }
                }
            }
        });
        // Chat acts on the tree selection made above, so this click has to follow the onEdt step.
        click(menuItem(c.getJMenuBar(), Communicator.communicatorBundle.getString("Chat")));
        // room(null) gives the chat window the click opened; the text said there reaches bob
        // inside the invitation, as element 0 of its body.
        RoomView v = room(null);
        say(v, text);
        return v;
    }

    /**
     * Searches only the items directly under each top-level menu, matching the text exactly;
     * getItem gives null for separators, hence the null check, and no match fails the test with
     * AssertionError.
     */
    static AbstractButton menuItem(JMenuBar bar, String text) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu m = bar.getMenu(i);
            for (int j = 0; j < m.getItemCount(); j++) {
                if (m.getItem(j) != null && text.equals(m.getItem(j).getText())) {
                    return m.getItem(j);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Right-clicks the user in the room's participant list, as the user does for its menu. */
    static void rightClick(RoomView v, String uid) throws Exception {
        // The JList and the user's row both come from the same participant panel.
        final JList list = (JList) find(RoomView.getUserListPanelOf(v), JList.class);
        // The row index comes from getAllUsers, which relies on the JList showing users in that
        // same order.
        final int row = java.util.Arrays.asList(RoomView.getUserListPanelOf(v).getAllUsers()).indexOf(uid);
        onEdt(new Runnable() {
            public void run() {
                list.setSelectedIndex(row);
                java.awt.Rectangle r = list.getCellBounds(row, row);
                // A MOUSE_RELEASED with popupTrigger true and button 3, two pixels inside the
                // cell, acts as the right click that opens the participant menu.
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
            }
        });
    }

    @Test
    public void privateChatCarriesMessagesBothWays() throws Exception {
        RoomView v = chatWithBob("hello bob");
        // The invitation body is an Object[]: element 0 is the invite text, element 1 the Room.
        Message invite = bobQueue.next("net/invite");
        Object[] body = (Object[]) invite.getBody();
        assertTrue((String) body[0], ((String) body[0]).indexOf("hello bob") >= 0);
        Room room = (Room) body[1];
        // The room bob is invited to must be the one alice's window shows.
        assertEquals(v.getRoom().getUID(), room.getUID());

        // Bob listens in the room before sending, so the room traffic that follows reaches his
        // inbox.
        Inbox bobRoom = listen(bob, room, null);
        // A net/typing with no body; the wait below needs bob both added to alice's list and
        // marked with the keyboard type.
        send(bob, room, "net/typing", null);
        final ContactListPanel people = RoomView.getUserListPanelOf(v);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(people.containsUser(BOB) && people.getModel().getType(BOB) == BuddyListModel.TYPE_KEYBOARD);
            }
        }, 10000);
        send(bob, room, "net/chat", "hi alice");
        waitForText(v, "hi alice");
        // Taken off his inbox so that the next net/chat read below is alice's reply.
        bobRoom.next("net/chat"); // his own, back from the room

        // Bold is switched on before saying, so the reply must carry a <b> tag as well as the
        // text.
        click(v.getComposePanel().boldButton);
        say(v, "see you");
        String reply = (String) bobRoom.next("net/chat").getBody();
        assertTrue(reply, reply.indexOf("see you") >= 0 && reply.indexOf("<b>") >= 0);

        clickLater(v.exitButton);
        // Exiting the window shows up for bob as alice's status off.
        assertEquals("off", bobRoom.nextUser(ALICE).getStatus());
    }

    @Test
    public void invitationIsAcceptedAndPassedOn() throws Exception {
        // A room bob creates himself; its UID ties the invitation to alice's session below.
        Room room = new Room(".4711", "example.com");
        bob.addRoom(room, true);
        Inbox bobRoom = listen(bob, room, null);
        // Sent straight to alice's queue with body {text, room, null, null}, the same shape the
        // first test reads back.
        send(bob, new iIMQueue(ALICE), "net/invite", new Object[] {"join me", room, null, null});

        final String uid = room.getUID();
        // Polls for up to 10 s until the client holds a session for the room, with no click from
        // alice.
        RoomView v = (RoomView) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return iIM.getChatSession(uid);
            }
        }, 10000);
        waitForText(v, "join me");
        // Joining shows up for bob as alice's status on.
        assertEquals("on", bobRoom.nextUser(ALICE).getStatus());
        say(v, "I'm in");
        assertTrue(((String) bobRoom.next("net/chat").getBody()).indexOf("I'm in") >= 0);

        // alice passes the invitation on to carol, found by name in the invite dialog
        clickLater(v.inviteButton);
        final InviteUsersDialog d = (InviteUsersDialog) waitShowing(InviteUsersDialog.class);
        onEdt(new Runnable() {
            public void run() {
                // The search text is set before Add, so Add picks carol.
                d.searchField.setText("carol");
            }
        });
        clickLater(d.addButton);
        // Clicked later, as OK opens a modal prompt for the invitation text, found next by
        // scanning the showing windows for a JOptionPane.
        clickLater(buttonIn(d, ButtonBar.resources.getString("OK")));
        final javax.swing.JOptionPane prompt = (javax.swing.JOptionPane) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                java.awt.Window[] ws = java.awt.Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && find(ws[i], javax.swing.JOptionPane.class) != null) {
                        return find(ws[i], javax.swing.JOptionPane.class);
                    }
                }
                return null;
            }
        }, 10000);
        onEdt(new Runnable() {
            public void run() {
                ((javax.swing.JTextField) find(prompt, javax.swing.JTextField.class)).setText("come along");
            }
        });
        // The text typed into the prompt must arrive as element 0 of carol's invitation, with the
        // same room as element 1.
        click(buttonIn(prompt, "OK"));
        Object[] body = (Object[]) carolQueue.next("net/invite").getBody();
        assertEquals("come along", body[0]);
        assertEquals(uid, ((Room) body[1]).getUID());
    }

    @Test
    public void filesAndTheTranscriptAreSavedWhereTheUserChooses() throws Exception {
        RoomView v = chatWithBob("a file follows");
        Room room = (Room) ((Object[]) bobQueue.next("net/invite").getBody())[1];
        Inbox bobRoom = listen(bob, room, null);

        // A temp file with known UTF-8 content, whose bytes are compared with what bob receives.
        File sent = File.createTempFile("notes", ".txt");
        Files.write(sent.toPath(), "meeting notes".getBytes("UTF-8"));
        clickLater(v.getComposePanel().attachButton);
        // A first file is chosen, then the menu replaces it; the list size of 1 checks replacement
        // rather than addition.
        choose(File.createTempFile("draft", ".txt"));
        // the Attach file menu item replaces the attached file
        clickLater(menuItem(((RoomFrame) ClientTestSupport.showing(RoomFrame.class)).getJMenuBar(),
                ChatManager.chatBundle.getString("Attach_File")));
        choose(sent);
        assertEquals(1, v.getComposePanel().attachmentList.getModel().getSize());
        say(v, "herewith");
        // With an attachment the message arrives as net/chatex: element 2 is the file name,
        // element 3 its bytes.
        Object[] chatex = (Object[]) bobRoom.next("net/chatex").getBody();
        assertEquals(sent.getName(), chatex[2]);
        assertArrayEquals("meeting notes".getBytes("UTF-8"), (byte[]) chatex[3]);

        // bob sends a file in the same shape with empty text, which gives alice's window a Save
        // button.
        send(bob, room, "net/chatex", new Object[] {"", null, "plan.txt", "the plan".getBytes("UTF-8")});
        // Written next to the temp file under a saved- prefix, so the path differs from the file
        // sent.
        final File saved = new File(sent.getParentFile(), "saved-" + sent.getName());
        clickLater(button(ChatManager.chatBundle.getString("Save")));
        choose(saved);
        // The file may be written after the chooser closes, so the test waits until it has content
        // before reading it.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(saved.length() > 0);
            }
        }, 10000);
        assertEquals("the plan", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        final File transcript = new File(sent.getParentFile(), "transcript-" + sent.getName() + ".html");
        // The room frame's menu has its own Save item, for the transcript, found by menuItem
        // rather than button.
        clickLater(menuItem(((RoomFrame) ClientTestSupport.showing(RoomFrame.class)).getJMenuBar(),
                ChatManager.chatBundle.getString("Save")));
        choose(transcript);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(transcript.length() > 0);
            }
        }, 10000);
        // The transcript must include alice's own message sent earlier in the test.
        assertTrue(new String(Files.readAllBytes(transcript.toPath()), "UTF-8").indexOf("herewith") >= 0);
    }

    @Test
    public void sideChatAndAlertGoToTheChosenParticipant() throws Exception {
        RoomView v = chatWithBob("side test");
        Room room = (Room) ((Object[]) bobQueue.next("net/invite").getBody())[1];
        listen(bob, room, null);
        final ContactListPanel people = RoomView.getUserListPanelOf(v);
        // Bob must be in the list before rightClick can find his row.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(people.containsUser(BOB));
            }
        }, 10000);

        rightClick(v, BOB);
        click(button(ChatManager.chatBundle.getString("Send_Alert")));
        MessageComposeDialog alert = (MessageComposeDialog) waitShowing(MessageComposeDialog.class);
        // Send Alert from the popup opens a compose dialog addressed to bob alone.
        assertEquals(1, alert.recipientList.getModel().getSize());
        assertEquals(BOB, String.valueOf(alert.recipientList.getModel().getElementAt(0)));
        alert.dispose();

        // A second right click opens the popup again for the next action.
        rightClick(v, BOB);
        click(button(ChatManager.chatBundle.getString("Side_Chat")));
        RoomView side = room(null);
        // Side chat must open a new room window that holds bob, not reuse v.
        assertTrue(side != v);
        assertTrue(RoomView.getUserListPanelOf(side).containsUser(BOB));
    }
}
