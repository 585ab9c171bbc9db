/*
 * Makes two checks on alice's client, which both tests share with the server from setUp. The first
 * shows that a setting changed in the settings dialog is back after main starts the client again,
 * both in the stored settings and in the reopened panel. The second shows that alerts from bob are
 * stored in the local alerts channel, saved as HTML through the alert bar, and deleted from the
 * channel management dialog, first one and then two at a time. bob's connection is opened and
 * closed around each batch of alerts.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionFactory;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.UiSupport.button;
import static unnamed.UiSupport.click;
import static unnamed.UiSupport.find;
import static unnamed.UiSupport.onEdt;
import static unnamed.UiSupport.waitShowing;

/** alice's settings kept on the server; alerts kept in the local Alerts channel. */
public class SettingsTest extends ClientTestSupport {
    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
    }

    @Test
    public void settingSavedIsBackAfterTheClientStartsAgain() throws Exception {
        Settings settings = UiSupport.openSettings();
        CommunicatorSettingsPanel general = (CommunicatorSettingsPanel) find(settings, CommunicatorSettingsPanel.class);
        // The check box is flipped, so the test works whatever its starting value is.
        boolean before = general.offlineStatusBox.isSelected();
        click(general.offlineStatusBox);
        UiSupport.press(settings, KeyEvent.VK_ENTER); // the default button, OK

        final Communicator old = (Communicator) ClientTestSupport.showing(Communicator.class);
        // Starts the client again with the same server and user; the wait returns null until a
        // Communicator other than the old one shows.
        iIM.main(new String[] {"server=localhost:" + ClientTestSupport.server.getPort(), "uid=alice", "token=alice"});
        Communicator again = (Communicator) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                Communicator c = (Communicator) ClientTestSupport.showing(Communicator.class);
                return c == old ? null : c;
            }
        }, 20000);
        assertNotSame(old, again);
        // The flipped value must come back through the stored settings and through the reopened
        // panel; Cancel then closes the settings without a change.
        assertEquals(!before, ConfigStore.isOffSetstat(ClientPolicy.getUserSettings()));
        settings = UiSupport.openSettings();
        assertEquals(!before, ((CommunicatorSettingsPanel) find(settings, CommunicatorSettingsPanel.class)).offlineStatusBox.isSelected());
        click(button(settings, "Cancel"));
    }

    @Test
    public void alertIsKeptInTheAlertsChannelSavedAsHtmlAndDeleted() throws Exception {
        ConnectionFactory bob = ClientTestSupport.login("bob");
        UiSupport.sendToAlice(bob, "net/html", "Lunch", "<html><body>Lunch at <b>noon</b></body></html>");
        UiSupport.sendToAlice(bob, "net/html", "Coffee", "<html><body>Coffee at three</body></html>");
        bob.close();
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                // The ids may be null until the alerts channel holds messages; the wait ends at
                // exactly two alerts.
                String[] ids = MessageStore.getTopicMessageIds(MessageStore.alertsTopicId);
                return Boolean.valueOf(ids != null && ids.length == 2);
            }
        }, 10000);

        InstantMessageBar bar = (InstantMessageBar) waitShowing(InstantMessageBar.class);
        // The temp file is deleted so that its length stays 0 until the save writes it; length
        // returns 0 for a missing file.
        File file = File.createTempFile("alert", ".html");
        file.delete();
        UiSupport.saveAs(button(bar, "Save"), file);
        final File saved = file;
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(saved.length() > 0);
            }
        }, 10000);
        // Only the Lunch alert contains "at <b>", so the save wrote that alert's HTML markup and
        // not just its text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("at <b>"));

        onEdt(new Runnable() {
            public void run() {
                iIM.clearNews(); // the news window's Manage
            }
        });
        // Once the alerts channel is selected, the message list is expected to show its alerts;
        // row 0 is then deleted, leaving 1 of the 2.
        final TopicManagementDialog manage = (TopicManagementDialog) waitShowing(TopicManagementDialog.class);
        onEdt(new Runnable() {
            public void run() {
                manage.channelList.setSelectedValue(MessageStore.alertsTopicId, true);
            }
        });
        onEdt(new Runnable() {
            public void run() {
                manage.messageList.setSelectedIndex(0);
            }
        });
        click(manage.deleteButton);
        assertEquals(1, MessageStore.getTopicMessageIds(MessageStore.alertsTopicId).length);

        // two alerts selected together are both deleted
        bob = ClientTestSupport.login("bob");
        UiSupport.sendToAlice(bob, "net/html", "Tea", "<html><body>Tea at five</body></html>");
        bob.close();
        ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(MessageStore.getTopicMessageIds(MessageStore.alertsTopicId).length == 2);
            }
        }, 10000);
        onEdt(new Runnable() {
            public void run() {
                // The channel is deselected first because setSelectedValue on a value that is
                // already selected fires no selection change, and the message list would not show
                // the new alert. Rows 0 to 1 select both alerts, so one delete leaves 0.
                manage.channelList.clearSelection();
                manage.channelList.setSelectedValue(MessageStore.alertsTopicId, true);
                manage.messageList.setSelectionInterval(0, 1);
            }
        });
        click(manage.deleteButton);
        assertEquals(0, MessageStore.getTopicMessageIds(MessageStore.alertsTopicId).length);
    }
}
