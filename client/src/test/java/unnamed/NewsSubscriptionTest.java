package unnamed;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMUser;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * carol, who may not manage news channels, subscribes to sports and unsubscribes from news in the
 * subscription dialog; her next login gets the changed subscriptions from the server.
 */
public class NewsSubscriptionTest extends ClientTestSupport {
    static ConnectionFactory bob;

    /** A modal error dialog would block the event thread: the test then fails instead of hanging. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        bob = ClientTestSupport.login("bob");
        iIMUser carol = bob.getiIMUserFromUID("carol@" + NewsTest.DOMAIN);
        bob.addTopic(new Topic("news", NewsTest.DOMAIN));
        bob.addTopic(new Topic("sports", NewsTest.DOMAIN));
        // Only news is subscribed here, so carol starts with a news tab and no sports tab.
        bob.subscribe(new Topic("news", NewsTest.DOMAIN), carol);
        ClientTestSupport.startClient("carol");
        // The NewsTest helpers (tab, showMessage) read NewsTest.view, so the view has to be stored
        // there.
        NewsTest.view = NewsTest.openNews();
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    @Test
    public void subscribeAndUnsubscribeInTheSubscriptionDialog() throws Exception {
        final TopicView view = NewsTest.view;
        // carol has no manage rights, so the manage button must stay hidden.
        assertFalse(view.manageButton.isShowing());
        assertTrue(NewsTest.tab("news") >= 0);

        NewsTest.click(view.subscribeButton);
        final TopicSubscriptionDialog dialog =
                (TopicSubscriptionDialog) NewsTest.waitFor(NewsTest.showing(TopicSubscriptionDialog.class));
        final TopicTreePanel panel = (TopicTreePanel) NewsTest.find(dialog, TopicTreePanel.class, null);
        // The topic list fills after the dialog shows. Selecting a value that is not yet in the
        // list has no effect, and the add would then act on nothing.
        NewsTest.waitFor(new Callable() {
            public Object call() {
                return Boolean.valueOf(NewsTest.contains(panel.topicsList, "sports@example.com"));
            }
        });
        // All steps run in one event-thread call, so the add, the remove and the close happen in
        // this order.
        NewsTest.onEdt(new Runnable() {
            public void run() {
                panel.topicsList.setSelectedValue("sports@example.com", false);
                panel.addButton.doClick();
                panel.subscribedList.setSelectedValue("news@example.com", false);
                panel.removeButton.doClick();
                dialog.close();
            }
        });
        assertTrue(NewsTest.tab("sports") >= 0);
        assertTrue(NewsTest.tab("news") < 0);

        // a new login ends the client's session: the last check
        Topic[] topics = ClientTestSupport.login("carol").login().topics;
        // Exactly one topic: sports was added and news was removed.
        assertEquals(1, topics.length);
        assertEquals("sports@example.com", topics[0].getUID());
    }
}
