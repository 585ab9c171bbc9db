/*
 * Drives a logged-in Swing client as alice against a test server, with a second library connection
 * as bob acting as the other party. setUp builds the channels and their access lists through bob,
 * then starts alice's client and opens one news view that every test shares through the static
 * field. Tests touch Swing components only through onEdt, click or invokeLater, and poll for
 * results with waitFor, because server replies and view updates arrive asynchronously. Posts and
 * deletions made in the GUI are checked from bob's side through a listener queue, and channel
 * creation and deletion through bob's server queries.
 */
package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMUser;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * alice's client reads, posts to and manages news channels; bob is a library client on the same
 * server (subscribing is in NewsSubscriptionTest). Before alice logs in, bob makes the channels dev (alice may manage it), news
 * and readonly (default access read) and subscribes alice to them; her stored tab placement is Left.
 */
public class NewsTest {
    static final String DOMAIN = "example.com";
    /**
     * bob's connection sets up the channels and is also used to observe server state; it is closed
     * in tearDown.
     */
    static ConnectionFactory bob;
    /**
     * The single news view opened in setUp; tests change its selected tab, so each test that
     * depends on a tab selects it first.
     */
    static TopicView view;

    /** A modal error dialog would block the event thread: the test then fails instead of hanging. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Runs once for the class in a fixed order: the server first, then bob, then the channels, and
     * only then alice's client.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        // Looked up before alice's client starts; the handle is only needed to name her in the
        // access list and the subscription.
        iIMUser alice = bob.getiIMUserFromUID("alice@" + DOMAIN);
        String[] names = {"dev", "news", "readonly"};
        for (int i = 0; i < names.length; i++) {
            Topic t = new Topic(names[i], DOMAIN);
            bob.addTopic(t);
            DestinationAccessControlList acl = bob.getDestinationACL(t);
            // readonly gets default 2 and the other two get default 6;
            // postAndDeleteFollowTheChannelsAccessList depends on these values.
            acl.setDefault(names[i].equals("readonly") ? 2 : 6);
            if (names[i].equals("dev")) {
                // Only dev gives alice an entry of her own, 14, on top of the default.
                acl.add(alice, 14);
            }
            // The list fetched above is edited locally and then written back for the same topic.
            bob.setDestinationACL(acl, t);
            bob.subscribe(t, alice);
        }
        ClientTestSupport.startClient("alice");
        // Stored before openNews, so the placement is already in the settings when the view opens;
        // storedLeftTabPlacementIsShownAndChecked checks the result.
        ConfigStore.setTopicTabPos(ClientPolicy.getUserSettings(), "Left");
        view = openNews();
    }

    @AfterClass
    public static void tearDown() {
        // bob's connection is closed before the server it talks to.
        bob.close();
        ClientTestSupport.server.close();
    }

    @Test
    public void bobsPostIsShownInTheNewsTab() throws Exception {
        Topic news = new Topic("news", DOMAIN);
        TopicMsg msg = new TopicMsg();
        msg.setSubject("Lunch");
        msg.setContentType("net/text");
        msg.setBody("Pizza at noon");
        msg.addTo(news);
        bob.addMsg(msg);

        // Tabs are looked up by title each time rather than assuming their order.
        final int tab = tab("news");
        // Waits for the still unselected news tab to show an alert, which shows that bob's post
        // reached the client before the tab is opened.
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(view.tabbedPane.hasAlertAt(tab));
            }
        });
        onEdt(new Runnable() {
            public void run() {
                view.tabbedPane.setSelectedIndex(tab);
            }
        });
        // Steps to bob's message, since the tab may open on another one.
        showMessage(msg.getMsgid());
        assertTrue(view.messagePane.getText().contains("Pizza at noon"));
        assertTrue(view.getTitle().contains("Lunch"));
    }

    @Test
    public void postEditAndDeleteReachTheOtherSubscriber() throws Exception {
        // bob's own connection to dev puts both kinds of change into one queue, so the order of
        // added messages and deleted ids can be asserted.
        Connection dev = bob.createConnection(new Topic("dev", DOMAIN));
        final LinkedBlockingQueue events = new LinkedBlockingQueue();
        dev.addChangeListener(new MessageListener() {
            public void messageAdded(MessageEvent e) {
                events.add(e.getMsg());
            }

            public void messageDeleted(MessageEvent e) {
                events.add(e.getMsgId());
            }
        });
        // Started before alice posts, so the event for her post is captured.
        dev.start();
        final int tab = tab("dev");
        onEdt(new Runnable() {
            public void run() {
                view.tabbedPane.setSelectedIndex(tab);
            }
        });

        // a topic post has no delivery-status box and leaves the user's choice for alerts alone
        ConfigStore.setAlertRequestDeliveryStatus(ClientPolicy.getUserSettings(), true);
        // Post opens the compose dialog that compose then fills in and confirms.
        click(view.postButton);
        compose("Release", "Version two");
        // Blocks up to ten seconds for the post as bob receives it.
        Message posted = (Message) next(events);
        onEdt(new Runnable() {
            public void run() { // the send's OK has finished
            }
        });
        // The setting turned on above must still be on after the post.
        assertTrue(ConfigStore.isAlertRequestDeliveryStatus(ClientPolicy.getUserSettings()));
        assertEquals("Release", posted.getSubject());
        assertEquals("alice@" + DOMAIN, posted.getFrom().getUID());
        assertTrue(body(posted).contains("Version two"));

        // Edit acts on the message the view shows, so the post is shown first.
        showMessage(posted.getMsgid());
        click(TopicView.getEditItem(view));
        compose(null, "Version three");
        // bob receives an edit as the old id deleted, followed by a new message; the subject stays
        // the same because compose got null.
        assertEquals(posted.getMsgid(), next(events));
        Message edited = (Message) next(events);
        assertEquals("Release", edited.getSubject());
        assertTrue(body(edited).contains("Version three"));

        showMessage(edited.getMsgid());
        // Delete also acts on the shown message.
        click(view.deleteButton);
        assertEquals(edited.getMsgid(), next(events));
        final String devId = "dev@" + DOMAIN;
        // Waits until alice's local store holds no message ids for dev at all.
        waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(MessageStore.getTopicMessageIds(devId).length == 0);
            }
        });
        dev.stop();
    }

    /**
     * Walks from the manage dialog to the admin dialog to the create dialog, finding each one by
     * waiting until it shows.
     */
    @Test
    public void channelCreatedAndDeletedInTheAdminDialog() throws Exception {
        click(view.manageButton);
        final TopicManagementDialog manage = (TopicManagementDialog) waitFor(showing(TopicManagementDialog.class));
        click(manage.adminButton);
        final DestinationAdmin admin = (DestinationAdmin) waitFor(showing(DestinationAdmin.class));
        final AbstractButton create = button(admin, DestinationAdmin.bundle.getString("DestinationAdmin_createChannel"));
        // Clicked with invokeLater so the test thread is free to wait for the create dialog even
        // if opening it blocks the click's handler.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                create.doClick();
            }
        });
        final AddDestinationDialog add = (AddDestinationDialog) waitFor(showing(AddDestinationDialog.class));
        onEdt(new Runnable() {
            public void run() {
                add.nameField.setText("release");
                add.accessCombo.setSelectedIndex(2); // Read
                // OK is sent as an action command straight to the dialog instead of through its
                // button.
                add.actionPerformed(new ActionEvent(add, 0, "ok"));
            }
        });
        final Topic release = new Topic("release", DOMAIN);
        // Done only when the channel exists on the server and the check for 6 is false; the next
        // assertion then expects the check for 2 to pass.
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(onServer(release)
                        && !bob.checkDestinationACL(DOMAIN, new Topic[] {release}, 6)[0]);
            }
        });
        assertTrue(bob.checkDestinationACL(DOMAIN, new Topic[] {release}, 2)[0]);

        onEdt(new Runnable() {
            public void run() {
                ((JList) find(admin, JList.class, null)).setSelectedValue(release, false);
                button(admin, DestinationAdmin.bundle.getString("DestinationAdmin_deleteChannel")).doClick();
            }
        });
        // The deletion is confirmed from bob's list of topics.
        waitFor(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!onServer(release));
            }
        });
        // Both dialogs are closed so they do not stay open over the news view.
        onEdt(new Runnable() {
            public void run() {
                admin.actionPerformed(new ActionEvent(admin, 0, "cancel"));
                manage.close();
            }
        });
    }

    @Test
    public void postAndDeleteFollowTheChannelsAccessList() throws Exception {
        int[] tabs = {tab("readonly"), tab("news"), tab("dev")};
        // Rows follow the order of the tabs above, as post then delete: readonly allows neither,
        // news allows only posting, dev allows both.
        boolean[][] enabled = {{false, false}, {true, false}, {true, true}};
        for (int i = 0; i < tabs.length; i++) {
            final int tab = tabs[i];
            onEdt(new Runnable() {
                public void run() {
                    view.tabbedPane.setSelectedIndex(tab);
                }
            });
            assertEquals(enabled[i][0], view.postButton.isEnabled());
            assertEquals(enabled[i][1], view.deleteButton.isEnabled());
        }
    }

    @Test
    public void storedLeftTabPlacementIsShownAndChecked() {
        // The stored Left placement from setUp must reach both the tab pane and the checked menu
        // item.
        assertEquals(SwingConstants.LEFT, view.tabbedPane.getTabPlacement());
        assertTrue(TopicView.getTabLeftItem(view).isSelected());
        assertFalse(TopicView.getTabRightItem(view).isSelected());
    }

    @Test
    public void rotationTurnedOnInTheSettingsEnablesPlayAndOffDisablesIt() throws Exception {
        // Each round flips the box from its current state, so the two rounds check both states
        // whatever the starting value and leave the setting as it was.
        for (int round = 0; round < 2; round++) {
            Settings settings = UiSupport.openSettings();
            TopicSettingsPanel news = (TopicSettingsPanel) UiSupport.find(settings, TopicSettingsPanel.class);
            final boolean rotate = !news.rotateTopicBox.isSelected();
            click(news.rotateTopicBox);
            UiSupport.press(settings, KeyEvent.VK_ENTER); // the default button, OK
            // Waits until whether play/pause is enabled matches the new rotation setting.
            waitFor(new Callable() {
                public Object call() {
                    return Boolean.valueOf(view.playPauseButton.isEnabled() == rotate);
                }
            });
        }
    }

    /** Opens the news view from the main window's Tools menu. */
    static TopicView openNews() throws Exception {
        // The main window is found once it shows; the News button is located by its localized
        // text.
        final Container main = (Container) ClientTestSupport.showing(Communicator.class);
        click(button(main, Communicator.communicatorBundle.getString("News")));
        return (TopicView) waitFor(showing(TopicView.class));
    }

    /** Fills the compose dialog that opens (subject null: kept) and presses its OK. */
    static void compose(final String subject, final String text) throws Exception {
        // Waits for the dialog opened by the click that came before this call.
        final MessageComposeDialog dialog = (MessageComposeDialog) waitFor(showing(MessageComposeDialog.class));
        onEdt(new Runnable() {
            public void run() {
                if (subject != null) {
                    dialog.subjectField.setText(subject);
                }
                // The text is wrapped as an HTML body before it is set in the editor.
                dialog.editor.setText("<html><body>" + text + "</body></html>");
            }
        });
        // OK is queued with invokeLater and not awaited, so a dialog shown while sending cannot
        // block the test thread; callers learn the outcome from events or from later event-thread
        // calls.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.actionPerformed(new ActionEvent(dialog, 0, "ok"));
            }
        });
    }

    /** Presses Next until the view shows the message. */
    static void showMessage(final String msgId) throws Exception {
        waitFor(new Callable() {
            public Object call() throws Exception {
                // Each poll clicks Next once, so the view moves forward until the id matches or
                // waitFor gives up.
                click(view.nextButton);
                return Boolean.valueOf(msgId.equals(TopicView.getCurrentMsgId(view)));
            }
        });
    }

    /** The index of the view's tab with that title, or -1. */
    static int tab(final String title) throws Exception {
        // A one-element array carries the index out of the anonymous Runnable, which can only
        // capture final locals; invokeAndWait has finished before the array is read.
        final int[] index = new int[1];
        onEdt(new Runnable() {
            public void run() {
                index[0] = view.tabbedPane.indexOfTab(title);
            }
        });
        return index[0];
    }

    /**
     * True if bob's topic list for the domain contains an equal Topic; a null list counts as
     * absent.
     */
    static boolean onServer(Topic t) throws Exception {
        Topic[] topics = bob.getTopics(DOMAIN);
        return topics != null && Arrays.asList(topics).contains(t);
    }

    static boolean contains(JList list, Object value) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (value.equals(list.getModel().getElementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A message body is read as a Hashtable whose text is stored under MessageFactory.KEY_BODY.
     */
    static String body(Message m) {
        return (String) ((Hashtable) m.getBody()).get(MessageFactory.KEY_BODY);
    }

    /**
     * Waits up to ten seconds for the next event and fails the test with "no message event" if
     * none arrives.
     */
    static Object next(LinkedBlockingQueue events) throws InterruptedException {
        Object o = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no message event", o);
        return o;
    }

    /**
     * doClick runs on the event thread, and this call returns only after the click's handlers have
     * finished.
     */
    static void click(final AbstractButton b) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Finds the first button or menu item whose text equals the given string exactly.
     */
    static AbstractButton button(Container c, String text) {
        return (AbstractButton) find(c, AbstractButton.class, text);
    }

    /** The first component of the type (with that text, for buttons and menu items) inside c, menus included. */
    static Component find(Container c, Class type, String text) {
        // A JMenu's items are not among its child components, so they are taken from
        // getMenuComponents; this lets the search reach items in the main window's menus.
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            // With text null, any component of the type matches; when text is given, only
            // AbstractButton instances with equal text match.
            if (type.isInstance(child)
                    && (text == null || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())))) {
                return child;
            }
            // Depth-first: a match inside a child is returned before later siblings are checked.
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing matches; button then returns null as well.
        return null;
    }

    /**
     * Wraps ClientTestSupport.showing in a Callable so waitFor can poll it.
     */
    static Callable showing(final Class type) {
        return new Callable() {
            public Object call() {
                return ClientTestSupport.showing(type);
            }
        };
    }

    /**
     * Every wait in this class passes the same limit, 15000, to ClientTestSupport.waitFor.
     */
    static Object waitFor(Callable condition) throws Exception {
        return ClientTestSupport.waitFor(condition, 15000);
    }

    /**
     * invokeAndWait blocks until r has run on the event thread and wraps any exception r throws in
     * an InvocationTargetException; it cannot be called from the event thread itself.
     */
    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }
}
