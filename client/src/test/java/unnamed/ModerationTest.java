/*
 * alice first uses the library to make the room forum, set its default access to read, and
 * subscribe herself. She then logs out, and her client starts with modchat_enable. bob joins as a
 * library client. He sends questions to alice's queue as net/moderated messages holding the text
 * and the room uid, and he gets back an ack or nack string. The room is opened by a two-click
 * event on the room list. Each test turns moderation on and back off again; bob sees every change
 * as alice joining again.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMQueue;

import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * alice's client (started with modchat_enable) moderates her room, where bob, a library client, may only
 * read: his questions come to her queue and reach the room only when she accepts them.
 */
public class ModerationTest extends ChatTestSupport {
    /**
     * The full uid is used to address alice's queue and to match the events bob receives.
     */
    static final String ALICE = "alice@example.com";
    static final Room forum = new Room("forum", "example.com");
    static ConnectionFactory bob;
    static Inbox bobQueue, bobInForum;
    static RoomView view;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        // The room is made and its access set through a library login that is closed before her
        // client logs in.
        ConnectionFactory alice = ClientTestSupport.login("alice");
        alice.addRoom(forum, false);
        DestinationAccessControlList acl = alice.getDestinationACL(forum);
        acl.setDefault(2); // read
        alice.setDestinationACL(acl, forum);
        alice.subscribe(forum, alice.getCurrentUser());
        alice.close();
        startClient("alice", new String[] {"modchat_enable", "true"});
        bob = ClientTestSupport.login("bob");
        bobQueue = queue(bob);
        bobInForum = listen(bob, forum, null);

        final RoomListPanel rooms = Communicator.getRoomPanel();
        // Selects the first room and sends a MOUSE_CLICKED event with a click count of 2, as a
        // double click does.
        onEdt(new Runnable() {
            public void run() {
                rooms.roomList.setSelectedIndex(0);
                rooms.roomList.dispatchEvent(new MouseEvent(rooms.roomList, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            }
        });
        view = room(forum.getUID());
        // Takes alice's join event off bob's listener, so the next one that moderate reads is the
        // rejoin.
        bobInForum.nextUser(ALICE); // she is in
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    /** Presses Moderate (or Unmoderate); bob sees alice join again with the note, or without it. */
    static void moderate(boolean on) throws Exception {
        // The button turns moderation on or off, and bob then sees alice with status "on" and the
        // note MODERATED, or with no note.
        click(view.moderateButton);
        RoomUserEvent e = bobInForum.nextUser(ALICE);
        assertEquals("on", e.getStatus());
        if (on) {
            assertEquals("MODERATED", e.getNote());
        } else {
            assertNull(e.getNote());
        }
    }

    static void ask(String question) throws Exception {
        // The body is {question, room uid}, sent to alice's own queue, not to the room.
        send(bob, new iIMQueue(ALICE), "net/moderated", new Object[] {question, forum.getUID()});
    }

    static String reply() throws Exception {
        // The reply's body is an Object[] whose first element is the bundle text.
        return (String) ((Object[]) bobQueue.next("net/moderated").getBody())[0];
    }

    static QuestionPanel questions() throws Exception {
        // Waits because the question panel is found in the room view only once it appears there.
        return (QuestionPanel) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return find(view, QuestionPanel.class);
            }
        }, 10000);
    }

    @Test
    public void acceptedQuestionReachesTheRoom() throws Exception {
        assertTrue(view.moderateButton.isVisible());
        moderate(true);
        ask("what is the plan?");

        assertEquals(ChatManager.chatBundle.getString("ChatPanel_ackBody"), reply());
        final QuestionPanel panel = questions();
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(panel.getQuestionCount() == 1);
            }
        }, 10000);
        onEdt(new Runnable() {
            public void run() {
                // The question is selected before Accept is pressed.
                panel.questionTable.setRowSelectionInterval(0, 0);
            }
        });
        click(panel.acceptButton);
        // An accepted question reaches the room as net/chat from alice, with the text inside it.
        assertTrue(((String) bobInForum.next("net/chat", ALICE).getBody()).indexOf("what is the plan?") >= 0);
        assertEquals(0, panel.getQuestionCount());
        // Moderation is turned off so the next test starts from the same state; moderate itself
        // checks the change.
        moderate(false);
    }

    @Test
    public void questionsBeyondTheTableLimitAreRefused() throws Exception {
        moderate(true);
        final QuestionPanel panel = questions();
        int limit = ImManager.moderatedChatMaxTableItems;
        // The limit is set one above the current count: with 0 questions it becomes 1, so "first"
        // is acked and "second" is nacked. The finally block restores the limit even when an
        // assertion fails.
        ImManager.moderatedChatMaxTableItems = panel.getQuestionCount() + 1;
        try {
            ask("first");
            assertEquals(ChatManager.chatBundle.getString("ChatPanel_ackBody"), reply());
            ask("second");
            assertEquals(ChatManager.chatBundle.getString("ChatPanel_nackBody"), reply());
            assertEquals(ImManager.moderatedChatMaxTableItems, panel.getQuestionCount());
        } finally {
            ImManager.moderatedChatMaxTableItems = limit;
        }
        onEdt(new Runnable() {
            public void run() {
                // Selecting all the rows lets one Reject empty the table.
                panel.questionTable.selectAll();
            }
        });
        click(panel.rejectButton);
        assertEquals(0, panel.getQuestionCount());
        moderate(false);
    }
}
