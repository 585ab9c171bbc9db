/*
 * alice runs the full client UI, while bob and carol log in as library clients whose queue
 * connections put each arriving message into an inbox queue; bob's delivery status events go to
 * bobStatus. Tests open alice's windows through the client's own entry points, fill fields on the
 * event thread and click with queued tasks so that modal windows do not block the test thread.
 * They then check what bob or carol received, or what alice's status dialog shows. button and find
 * search a component tree depth-first for a button by command or text, or for the first component
 * of a type.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.MessageStatusEvent;
import com.meltatra.im.net.MsgStatusListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * alice's client sends an alert, follows its delivery status, receives an alert and forwards it;
 * bob and carol are library clients listening on their own queues.
 */
public class AlertTest {
    static ConnectionFactory bob, carol;
    /**
     * Messages received by bob's and carol's own queues; tests take them with a timed poll.
     */
    static final LinkedBlockingQueue bobInbox = new LinkedBlockingQueue(), carolInbox = new LinkedBlockingQueue();
    /**
     * Status events for messages bob sent, read by the viewed-alert test to see that alice's
     * client marked bob's alert as read.
     */
    static final LinkedBlockingQueue bobStatus = new LinkedBlockingQueue();

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
        bob = inbox("bob", bobInbox);
        carol = inbox("carol", carolInbox);
        bob.addMsgStatusListener(new MsgStatusListener() {
            public void msgStatusChange(MessageStatusEvent e) {
                bobStatus.add(e);
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
        carol.close();
        ClientTestSupport.server.close();
    }

    /**
     * Logs the user in and opens a connection on that user's own queue. The listener is added
     * before start, and added messages go to the given inbox while deletions are ignored.
     */
    static ConnectionFactory inbox(String user, final LinkedBlockingQueue inbox) throws Exception {
        ConnectionFactory f = ClientTestSupport.login(user);
        Connection q = f.createConnection(new iIMQueue(f.getCurrentUser()));
        q.addChangeListener(new MessageListener() {
            public void messageAdded(MessageEvent e) {
                inbox.add(e.getMsg());
            }

            public void messageDeleted(MessageEvent e) {
            }
        });
        q.start();
        return f;
    }

    /**
     * Looks up a user of the test domain by UID through alice's client connection.
     */
    static iIMUser user(String name) throws Exception {
        return ImManager.connectionFactory.getiIMUserFromUID(name + "@example.com");
    }

    /** Opens the alert composer as the contact list's Alert does for the selected contacts. */
    static MessageComposeDialog compose(final iIMUser to) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                iIM.deliverPrincipalUpdate(new iIMPrincipal[] {to}, new iIMPrincipal[] {to}, 1);
            }
        });
        return (MessageComposeDialog) ClientTestSupport.waitFor(showing(MessageComposeDialog.class), 5000);
    }

    static Callable showing(final Class type) {
        return new Callable() {
            public Object call() {
                return ClientTestSupport.showing(type);
            }
        };
    }

    /**
     * Queues the click and returns at once, so a modal window opened by the button does not block
     * the test thread.
     */
    static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /** The first button or menu item in the window (or its menu bar) with that command or text. */
    static AbstractButton button(Container c, String name) {
        Component[] cs = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof AbstractButton && (name.equals(((AbstractButton) cs[i]).getActionCommand())
                    || name.equals(((AbstractButton) cs[i]).getText()))) {
                return (AbstractButton) cs[i];
            }
            if (cs[i] instanceof Container) {
                AbstractButton b = button((Container) cs[i], name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** An alert from bob to alice with a text attachment, as bob's client builds it. */
    static QueueMsg alertFromBob(String subject) throws Exception {
        Hashtable files = new Hashtable();
        files.put("report.txt", "42 units".getBytes());
        QueueMsg m = MessageFactory.createQueueMessage(MessageFactory.createWindowProperties(
                "<html><body>The <b>report</b></body></html>", 0, 0, 0, 0, java.awt.Color.white, "/tmp/",
                new Hashtable(), files), "net/htmlex", subject, true, 0L);
        m.addTo(new iIMQueue(user("alice")));
        bob.addMsg(m);
        return m;
    }

    @Test
    public void alertWithAttachmentIsReceivedAndItsReadStatusShown() throws Exception {
        final MessageComposeDialog d = compose(user("bob"));
        // A temporary file holding "soup", first offered to the image dialog and then attached.
        final File file = File.createTempFile("menu", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("soup".getBytes());
        out.close();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.subjectField.setText("Lunch");
                d.editor.setText("<html><body>At <b>noon</b></body></html>");
                // Asking for delivery status makes the client open a status window after sending,
                // which the test reads below.
                d.statusCheck.setSelected(true);
            }
        });
        click(d.addImageButton);
        final ImageDialog image = (ImageDialog) ClientTestSupport.waitFor(showing(ImageDialog.class), 5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                image.imagePath = file.getPath(); // as Browse leaves it; then Cancel inserts nothing
                button(image.okcancelBar, "cancel").doClick();
            }
        });
        click(d.attachButton);
        // The file chooser is found as a showing dialog whose first content component is a
        // JFileChooser, and is returned once it appears.
        final Window chooser = (Window) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i].isShowing() && ws[i] instanceof javax.swing.JDialog
                            && ((javax.swing.JDialog) ws[i]).getContentPane().getComponent(0) instanceof JFileChooser) {
                        return ws[i];
                    }
                }
                return null;
            }
        }, 5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFileChooser fc = (JFileChooser) ((javax.swing.JDialog) chooser).getContentPane().getComponent(0);
                fc.setSelectedFile(file);
                // Approving the selection is what attaches the file to the alert.
                fc.approveSelection();
            }
        });
        click(button(d.buttonBar, "ok"));

        Message m = (Message) bobInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull(m);
        assertEquals("net/htmlex", m.getContentType());
        assertEquals("Lunch", m.getSubject());
        Hashtable body = (Hashtable) m.getBody();
        assertTrue((String) body.get("BODY"), ((String) body.get("BODY")).indexOf("<b>noon</b>") >= 0);
        // The image dialog was cancelled, so no image tag may appear in the sent body.
        assertFalse((String) body.get("BODY"), ((String) body.get("BODY")).contains("<img"));
        // Attachments are keyed by file name and carry the file's bytes.
        assertEquals("soup", new String((byte[]) ((Hashtable) body.get("FILES")).get(file.getName())));

        final MessageStatusDialog status = (MessageStatusDialog) ClientTestSupport.waitFor(
                showing(MessageStatusDialog.class), 5000);
        // bob marking the message read must turn row 0, column 1 of alice's status table into
        // "Read"; column 0 holds the recipient's display name.
        bob.markRead(m);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return "Read".equals(status.table.getValueAt(0, 1)) ? Boolean.TRUE : null;
            }
        }, 5000);
        assertEquals("Bob Baker", status.table.getValueAt(0, 0));
        status.closeDialog();
    }

    @Test
    public void statusSharedWithoutResponseCountsCloses() throws Exception {
        Hashtable body = new Hashtable();
        // A shared status message carrying only the users and status vectors, without response
        // counts; the dialog it opens must still close cleanly.
        body.put(MessageStatusDialog.usersKey, new java.util.Vector(java.util.Arrays.asList(new Object[] {user("carol")})));
        body.put(MessageStatusDialog.statusKey, new java.util.Vector(java.util.Arrays.asList(new Object[] {"Read"})));
        QueueMsg m = new QueueMsg();
        m.setSubject("Shared");
        m.setContentType("net/status");
        m.setBody(body);
        m.addTo(new iIMQueue(user("alice")));
        bob.addMsg(m);
        final MessageStatusDialog status = (MessageStatusDialog) ClientTestSupport.waitFor(
                showing(MessageStatusDialog.class), 5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                status.closeDialog();
            }
        });
        // After closeDialog the window is no longer displayable, that is, it has been disposed.
        assertFalse(status.isDisplayable());
    }

    @Test
    public void alertToAnOfflineRecipientShowsItStored() throws Exception {
        // No client is logged in as admin in this class, so the status table is expected to report
        // the alert as stored rather than delivered.
        final MessageComposeDialog d = compose(user("admin"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.editor.setText("<html><body>Later</body></html>");
                d.statusCheck.setSelected(true);
            }
        });
        click(button(d.buttonBar, "ok"));
        final MessageStatusDialog status = (MessageStatusDialog) ClientTestSupport.waitFor(
                showing(MessageStatusDialog.class), 5000);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return "Stored (user offline)".equals(status.table.getValueAt(0, 1)) ? Boolean.TRUE : null;
            }
        }, 5000);
        status.closeDialog();
    }

    @Test
    public void urlAlertCarriesTheAddressAndNoTypedText() throws Exception {
        final MessageComposeDialog d = compose(user("bob"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.subjectField.setText("Page");
                d.urlField.setText("localhost/page.html");
                d.statusCheck.setSelected(false);
            }
        });
        click(button(d.buttonBar, "ok"));
        Message m = (Message) bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("net/urlex", m.getContentType());
        assertEquals("http://localhost/page.html", ((Hashtable) m.getBody()).get("BODY").toString());
    }

    @Test
    public void viewedAlertShowsItsAttachmentAndTellsTheSenderItWasRead() throws Exception {
        QueueMsg sent = alertFromBob("Report");
        InstantMessageBar bar = (InstantMessageBar) ClientTestSupport.waitFor(showing(InstantMessageBar.class), 5000);
        JList files = (JList) find(bar.getContentPane(), JList.class);
        // The viewed alert lists its attachment's file name first in its file list.
        assertEquals("report.txt", files.getModel().getElementAt(0));
        click(button(bar.getJMenuBar(), "Close"));
        MessageStatusEvent e;
        // Skips events for other messages and other status values until bob hears status 1 for
        // this alert; each poll waits up to 5 seconds and a timeout fails the test.
        do {
            e = (MessageStatusEvent) bobStatus.poll(5, TimeUnit.SECONDS);
            assertNotNull("no read status", e);
        } while (e.getStatus() != 1 || !e.getMsgid().equals(sent.getMsgid()));
        assertEquals("alice@example.com", e.getDestination().getUID());
        // Gives the client half a second, then checks that the alert it just closed did not open
        // again.
        Thread.sleep(500);
        assertFalse("the viewed alert came back", ClientTestSupport.showing(InstantMessageBar.class) != null);
    }

    @Test
    public void forwardCopiesTextAndAttachmentsToTheChosenRecipient() throws Exception {
        alertFromBob("Figures");
        Message m = forwardToCarol(null);
        // Forwarding prefixes the subject with "Fwd: ".
        assertEquals("Fwd: Figures", m.getSubject());
        Hashtable body = (Hashtable) m.getBody();
        assertTrue(((String) body.get("BODY")).indexOf("<b>report</b>") >= 0);
        assertEquals("42 units", new String((byte[]) ((Hashtable) body.get("FILES")).get("report.txt")));
    }

    @Test
    public void forwardedUrlAlertKeepsItsAddress() throws Exception {
        java.net.URL page = File.createTempFile("page", ".html").toURI().toURL();
        // A URL alert pointing at a temporary page; forwarding must keep the URL object itself as
        // the body.
        QueueMsg url = MessageFactory.createQueueMessage(MessageFactory.createUrlWindowProperties(page, 0, 0, 0, 0),
                "net/urlex", "Page", true, 1000L);
        url.addTo(new iIMQueue(user("alice")));
        bob.addMsg(url);
        Message m = forwardToCarol(null);
        assertEquals("net/urlex", m.getContentType());
        assertEquals(page, ((Hashtable) m.getBody()).get("BODY"));
    }

    @Test
    public void alertWithoutAttachmentsOrInPlainTextIsShownAndForwardedWithItsText() throws Exception {
        // An alert with no attachment or image tables at all; forwarding it with a file attached
        // in the composer must carry both the text and the new file.
        QueueMsg bare = MessageFactory.createQueueMessage(MessageFactory.createWindowProperties(
                "<html><body>No <b>files</b></body></html>", 0, 0, 0, 0, java.awt.Color.white, "/tmp/", null, null),
                "net/htmlex", "Bare", true, 0L);
        bare.addTo(new iIMQueue(user("alice")));
        bob.addMsg(bare);
        File notes = File.createTempFile("notes", ".txt");
        Hashtable body = (Hashtable) forwardToCarol(notes).getBody();
        assertTrue(((String) body.get("BODY")).indexOf("<b>files</b>") >= 0);
        assertTrue(((Hashtable) body.get("FILES")).containsKey(notes.getName()));
        // A plain-text message; the test waits until the viewer shows its text, then checks that
        // the forward carries it too.
        UiSupport.sendToAlice(bob, "net/text", "Note", "sent as plain text");
        final InstantMessageBar bar = (InstantMessageBar) ClientTestSupport.waitFor(showing(InstantMessageBar.class), 5000);
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(((javax.swing.JEditorPane) find(bar.getContentPane(), javax.swing.JEditorPane.class))
                        .getText().indexOf("sent as plain text") >= 0);
            }
        }, 5000);
        assertTrue(((String) ((Hashtable) forwardToCarol(null).getBody()).get("BODY")).indexOf("sent as plain text") >= 0);
    }

    /**
     * Forwards the alert that alice's client shows to carol, as its Tools, Forward does, with the file (if any)
     * attached in the composer, and returns what carol gets.
     */
    static Message forwardToCarol(File attachment) throws Exception {
        InstantMessageBar bar = (InstantMessageBar) ClientTestSupport.waitFor(showing(InstantMessageBar.class), 5000);
        click(button(bar.getJMenuBar(), "Forward"));
        final InviteUsersDialog pick = (InviteUsersDialog) ClientTestSupport.waitFor(showing(InviteUsersDialog.class), 5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pick.searchField.setText("carol");
                pick.addButton.doClick();
                button(pick.buttonBar, "ok").doClick();
            }
        });
        final MessageComposeDialog d = (MessageComposeDialog) ClientTestSupport.waitFor(showing(MessageComposeDialog.class), 5000);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.statusCheck.setSelected(false); // no status window left open for the tests that follow
            }
        });
        if (attachment != null) {
            click(d.attachButton);
            UiSupport.choose(attachment);
        }
        click(button(d.buttonBar, "ok"));
        Message m = (Message) carolInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull(m);
        bar.dispose();
        return m;
    }

    /** Archiving: bit 1 turns it on, then bit 4 covers alerts and bit 8 polls. */
    @Test
    public void archiveOptionsSelectAlertsAndPollsApart() {
        java.util.Properties settings = ClientPolicy.getUserSettings();
        // With bits 1 and 4 set, alerts (net/htmlex) are marked for archive but polls (net/poll)
        // are not.
        ConfigStore.setArchiveOption(settings, 1 | 4, true);
        assertTrue(MessageFactory.createQueueMessage("x", "net/htmlex", "s", true, 0L).isArchive());
        assertFalse(MessageFactory.createQueueMessage("x", "net/poll", "s", true, 0L).isArchive());
        // Clearing bit 1 alone switches archiving off for alerts even while bit 4 is still set;
        // the next line clears bit 4 as well.
        ConfigStore.setArchiveOption(settings, 1, false);
        assertFalse(MessageFactory.createQueueMessage("x", "net/htmlex", "s", true, 0L).isArchive());
        ConfigStore.setArchiveOption(settings, 4, false);
    }

    /**
     * Depth-first search returning the first component that is an instance of type, or null.
     */
    static Component find(Container c, Class type) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i])) {
                return cs[i];
            }
            if (cs[i] instanceof Container) {
                Component x = find((Container) cs[i], type);
                if (x != null) {
                    return x;
                }
            }
        }
        return null;
    }
}
