/*
 * Drives alice's poll windows end to end against a running server, with bob and carol as library
 * connections whose received messages the tests read from bobInbox and carolInbox. The first test
 * composes a poll in alice's client, checks what bob and carol receive, then answers as both and
 * reads alice's tally dialog. The second test sends alice a poll from bob and reads her reply from
 * bob's queue. setUp starts the server before the client and the two connections, and tearDown
 * closes both connections.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * alice's client sends a poll to bob and carol (library clients), whose answers are tallied in her
 * poll window; and alice answers bob's poll.
 */
public class PollTest extends ClientTestSupport {
    /**
     * Library connections shared by both tests; they are opened once in setUp and closed in
     * tearDown.
     */
    static ConnectionFactory bob, carol;
    /**
     * Filled through AlertTest.inbox with what bob and carol receive; each read uses a 10 second
     * poll, so a missing message returns null and fails an assertion instead of blocking the test.
     */
    static final LinkedBlockingQueue bobInbox = new LinkedBlockingQueue(), carolInbox = new LinkedBlockingQueue();

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
        bob = AlertTest.inbox("bob", bobInbox);
        carol = AlertTest.inbox("carol", carolInbox);
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
        carol.close();
    }

    /**
     * Builds a net/pollreply message whose body is the answer text, with the poll's subject,
     * addressed to the poll's sender. The correlation id ties the reply to a poll: the first test
     * shows that a reply correlated with anything but the poll's msgid is left out of the tally.
     */
    static void answer(ConnectionFactory from, Message poll, String answer, String correlation) throws Exception {
        QueueMsg reply = new QueueMsg();
        reply.setContentType("net/pollreply");
        reply.setBody(answer);
        reply.setSubject(poll.getSubject());
        reply.addTo(poll.getFrom());
        reply.setCorrelationMsgId(correlation);
        from.addMsg(reply);
    }

    @Test
    public void pollIsSentAnsweredAndTallied() throws Exception {
        final Vector to = new Vector();
        to.add(AlertTest.user("bob"));
        to.add(AlertTest.user("carol"));
        // invokeLater leaves this thread free to wait for the compose dialog; invokeAndWait would
        // not return while a modal dialog opened by updatePoll stays open.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // as the contact list's Poll does with bob and carol selected
                iIM.updatePoll(new Vector(), to);
            }
        });
        final PollComposeDialog d = (PollComposeDialog) ClientTestSupport.waitFor(AlertTest.showing(PollComposeDialog.class), 5000);
        // Both fields are set on the event thread and finished before OK is clicked; with the
        // check box ticked, the sent poll is expected to carry a CUSTOM entry.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JTextField) AlertTest.find(d.getContentPane(), SearchTextField.class)).setText("Friday?");
                ((JCheckBox) AlertTest.find(d.getContentPane(), JCheckBox.class)).setSelected(true);
            }
        });
        AlertTest.click(AlertTest.button(d.getContentPane(), "ok"));

        Message poll = (Message) bobInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull(poll);
        assertEquals("net/poll", poll.getContentType());
        assertEquals("Friday?", poll.getSubject());
        // The poll body is a Hashtable: BODY holds the offered answers, printed as "[Yes, No]",
        // and CUSTOM must be present.
        Hashtable body = (Hashtable) poll.getBody();
        assertEquals("[Yes, No]", body.get("BODY").toString());
        assertNotNull(body.get("CUSTOM"));
        assertNotNull(carolInbox.poll(10, TimeUnit.SECONDS));

        final MessageStatusDialog tally = (MessageStatusDialog) ClientTestSupport.waitFor(
                AlertTest.showing(MessageStatusDialog.class), 5000);
        // Worked tally: bob's "No" names another poll and is skipped, bob's "Yes" counts for Yes,
        // and carol's "After lunch" matches no offered answer and counts as Other, giving Yes 1,
        // No 0, Other 1.
        answer(bob, poll, "No", "another poll");
        answer(bob, poll, "Yes", poll.getMsgid());
        answer(carol, poll, "After lunch", poll.getMsgid());
        // Carol's reply is sent last, so once row 1 shows it the earlier replies have been
        // handled; the callable returns null until then.
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return "After lunch".equals(tally.table.getValueAt(1, 1)) ? Boolean.TRUE : null;
            }
        }, 5000);
        // the answer to another poll is not counted; one that offers none of the answers is "other"
        assertEquals("Yes", tally.table.getValueAt(0, 1));
        // Line separators are turned into "\n" so the expected text matches on every platform.
        assertEquals("Yes: 1\nNo: 0\nOther: 1", tally.responseText.getText().replace(System.getProperty("line.separator"), "\n"));
        tally.closeDialog();
    }

    @Test
    public void receivedPollIsAnsweredToItsSender() throws Exception {
        // Mirrors the poll body the client sends: a BODY vector holding the offered answers.
        Hashtable body = new Hashtable();
        Vector answers = new Vector();
        answers.add("Pizza");
        answers.add("Salad");
        body.put("BODY", answers);
        QueueMsg poll = MessageFactory.createQueueMessage(body, "net/poll", "Lunch?", true, 0L);
        poll.addTo(new iIMQueue(AlertTest.user("alice")));
        bob.addMsg(poll);
        final PollDialog d = (PollDialog) ClientTestSupport.waitFor(AlertTest.showing(PollDialog.class), 5000);
        // Index 1 is "Salad", the second offered answer, chosen before OK is clicked.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JList) AlertTest.find(d.getContentPane(), JList.class)).setSelectedIndex(1);
            }
        });
        AlertTest.click(AlertTest.button(d.getContentPane(), "OK"));
        Message reply;
        // Skips any other message bob receives until a poll reply arrives; every wait is bounded
        // by 10 seconds.
        do {
            reply = (Message) bobInbox.poll(10, TimeUnit.SECONDS);
            assertNotNull(reply);
        } while (!reply.getContentType().equals("net/pollreply"));
        // The reply carries the chosen answer as its body and the poll's msgid as its correlation
        // id.
        assertEquals("Salad", reply.getBody());
        assertEquals(poll.getMsgid(), reply.getCorrelationMsgId());
    }
}
