/*
 * Has bob send alice's running client an iCalendar event followed by an ordinary alert, then reads
 * the alert windows' text to see whether a reminder for the event appeared. The tests run in name
 * order, so the settings test, which switches reminders off for the rest of the run, comes last.
 * BeanTest reuses sendEventThenAlert and EVENT.
 */
package unnamed;

import com.meltatra.im.net.ConnectionFactory;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.UiSupport.button;
import static unnamed.UiSupport.click;
import static unnamed.UiSupport.find;

/** A text/calendar message to alice shows a reminder, unless her settings turn reminders off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarTest extends ClientTestSupport {
    /**
     * This is a minimal VCALENDAR with one VEVENT, with lines ending in CRLF as iCalendar
     * requires; the tests look for its SUMMARY and LOCATION values in the shown text.
     */
    static final String EVENT = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:20300105T100000Z\r\n"
            + "DTEND:20300105T110000Z\r\nSUMMARY:Team meeting\r\nLOCATION:Room 7\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    static ConnectionFactory bob;

    @BeforeClass
    public static void setUp() throws Exception {
        ClientTestSupport.startServer();
        ClientTestSupport.startClient("alice");
        bob = ClientTestSupport.login("bob"); // plays the calendar server's sender
    }

    @AfterClass
    public static void tearDown() {
        bob.close();
    }

    @Test
    public void calendarMessageIsShownAsAReminder() throws Exception {
        String shown = sendEventThenAlert(bob, EVENT);
        assertTrue(shown, shown.contains("Team meeting") && shown.contains("Room 7"));
    }

    @Test
    public void eventWithoutAnEndIsShownAsAReminder() throws Exception {
        // The DTEND line is removed exactly as it appears in EVENT, leaving an event with a start
        // and no end.
        String shown = sendEventThenAlert(bob, EVENT.replace("DTEND:20300105T110000Z\r\n", ""));
        assertTrue(shown, shown.contains("Team meeting") && shown.contains("Room 7"));
    }

    @Test
    public void reminderBoxOffInTheSettingsShowsNone() throws Exception {
        Settings settings = UiSupport.openSettings();
        AlertSettingsPanel alerts = (AlertSettingsPanel) find(settings, AlertSettingsPanel.class);
        // Reminders must start switched on, so that one click turns them off.
        assertTrue(alerts.reminderBox.isSelected());
        click(alerts.reminderBox);
        click(button(settings, "OK"));
        String shown = sendEventThenAlert(bob, EVENT);
        assertFalse(shown, shown.contains("Team meeting"));
    }

    /**
     * Closes the open alerts, sends alice the event text and then an ordinary alert, and waits for that alert:
     * messages are handled in order, so the event has been handled by then. Returns the texts shown.
     */
    static String sendEventThenAlert(ConnectionFactory from, String event) throws Exception {
        // Alert windows from earlier tests are disposed first, so their text cannot satisfy this
        // wait.
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            if (ws[i] instanceof InstantMessageBar) {
                ws[i].dispose();
            }
        }
        UiSupport.sendToAlice(from, "text/calendar", "calendar.alarm.event", event);
        UiSupport.sendToAlice(from, "net/html", "after", "<html><body>sent after</body></html>");
        // The check returns null, which keeps the wait going, until a showing alert holds the
        // second message's text. It then returns the joined text of all showing alerts, which
        // includes the event's reminder if one was shown.
        return (String) ClientTestSupport.waitFor(new Callable() {
            public Object call() {
                StringBuffer texts = new StringBuffer();
                Window[] ws = Window.getWindows();
                for (int i = 0; i < ws.length; i++) {
                    if (ws[i] instanceof InstantMessageBar && ws[i].isShowing()) {
                        texts.append(((JTextComponent) find((InstantMessageBar) ws[i], JTextComponent.class)).getText());
                    }
                }
                return texts.indexOf("sent after") >= 0 ? texts.toString() : null;
            }
        }, 10000);
    }
}
