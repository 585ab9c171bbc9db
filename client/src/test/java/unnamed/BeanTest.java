/*
 * Starts the client once for the class, with two bean classes named in its mbean argument and
 * calendar reminders switched off. The tests then check what each bean adds: a toggle in a chat
 * window's compose area, a button in the contact list's side bar, and an Archive settings tab
 * whose choices mark sent alerts as archived. bob logs on through the library, and the reminder
 * test uses him to send alice an event.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UiSupport.button;
import static unnamed.UiSupport.click;
import static unnamed.UiSupport.find;
import static unnamed.UiSupport.onEdt;

/**
 * The client started with mbean=unnamed.ArchiveBean (and calendar_alert=false) shows the bean's
 * archive toggle in a chat window and its Archive tab in the settings; a side-bar bean's button reaches its bean.
 */
public class BeanTest extends ClientTestSupport {
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        // The mbean value lists the bean classes separated by a comma and a space; the side-bar
        // bean is named in binary form with $ because it is a nested class.
        iIM.main(new String[] {"server=localhost:" + ClientTestSupport.server.getPort(), "uid=alice", "token=alice",
                "mbean=unnamed.ArchiveBean, unnamed.BeanTest$SideBarBean", "calendar_alert=false"});
        UiSupport.waitShowing(Communicator.class);
        bob = ClientTestSupport.login("bob");
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    @Test
    public void archiveBeanToggleIsInTheChatWindow() throws Exception {
        // The user object comes from alice's own client connection and opens a chat the way the
        // contact list's Chat does.
        final iIMPrincipal to = ImManager.connectionFactory.getiIMUserFromUID("bob@example.com");
        onEdt(new Runnable() {
            public void run() {
                iIM.updateChatPrincipals(new iIMPrincipal[] {to}); // the contact list's Chat
            }
        });
        RoomFrame chat = (RoomFrame) UiSupport.waitShowing(RoomFrame.class);
        final ChatInputPanel compose = (ChatInputPanel) find((RoomView) find(chat, RoomView.class), ChatInputPanel.class);
        // The toggle may be added after the frame shows, so the test waits for a JToggleButton in
        // extraPanel whose icon description ends with the archive icon's path.
        JToggleButton archive = (JToggleButton) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Component[] cs = compose.extraPanel.getComponents();
                for (int i = 0; i < cs.length; i++) {
                    if (cs[i] instanceof JToggleButton && ((ImageIcon) ((JToggleButton) cs[i]).getIcon()).getDescription()
                            .endsWith(ArchiveBean.ARCHIVE_ICON_PATH)) {
                        return cs[i];
                    }
                }
                return null;
            }
        }, 10000);
        assertTrue(archive.isShowing());
    }

    /** A bean with a button in the contact list's side bar; a click on it counts down. */
    public static class SideBarBean extends MessengerBeanFactory {
        /**
         * The latch counts one: the first click brings it to zero and later clicks change nothing.
         * Because it is static, the test can read it without holding the bean instance the client
         * made.
         */
        static final CountDownLatch clicked = new CountDownLatch(1);

        public int getLocations() {
            return MBEAN_LOCATION_COMMUNICATOR;
        }

        public MessengerEventListener getEventListener(MessengerContainer container) {
            return new MessengerActionListener() {
                public void actionPerformed(ActionEvent e) {
                    clicked.countDown();
                }

                // This tooltip text is how the test tells this bean's button apart from the side
                // bar's other buttons.
                public String getToolTipText() {
                    return "Side bean";
                }
            };
        }
    }

    @Test
    public void sideBarBeanButtonReachesItsBean() throws Exception {
        // The side bar's buttons sit in the first child of the BuddyButtonPanel. Every button with
        // the bean's tooltip is clicked; if none is found, the latch stays unset and the await
        // fails after 5 seconds.
        Container side = (Container) find(ClientTestSupport.showing(Communicator.class), BuddyButtonPanel.class);
        Component[] cs = ((Container) side.getComponent(0)).getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JButton && "Side bean".equals(((JButton) cs[i]).getToolTipText())) {
                click((JButton) cs[i]);
            }
        }
        assertTrue(SideBarBean.clicked.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void archiveTabEnablingAlertsMarksSentAlertsArchived() throws Exception {
        Settings settings = UiSupport.openSettings();
        JTabbedPane tabs = (JTabbedPane) find(settings, JTabbedPane.class);
        // The Archive tab is found by its title and must be an ArchiveSettingsPanel.
        ArchiveSettingsPanel panel = (ArchiveSettingsPanel) tabs.getComponentAt(tabs.indexOfTab("Archive"));
        click(button(panel, "Enable archive"));
        click(button(panel, "Alerts"));
        click(button(settings, "OK"));
        // After OK, a queue message made by MessageFactory must report isArchive, which shows that
        // the Alerts choice took effect.
        assertTrue(MessageFactory.createQueueMessage("x", "net/htmlex", "s", true, 0L).isArchive());
    }

    @Test
    public void calendarAlertFalseShowsNoReminder() throws Exception {
        // calendar_alert=false among the start arguments must keep the event's summary out of the
        // alert text shown.
        String shown = CalendarTest.sendEventThenAlert(bob, CalendarTest.EVENT);
        assertFalse(shown, shown.contains("Team meeting"));
    }
}
