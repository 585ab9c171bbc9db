/*
 * Drives the calendar alarm plug-in end to end. Alarms published on the broker topic must reach
 * alice's inbox as text/calendar messages, including after a forced reconnect.
 * CalendarMessageListener is also called directly to check how filters and comptype choose the
 * sender and subject. The login, broker connection and inbox queue are shared by all tests and
 * opened once for the class.
 */
package com.meltatra.im.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarMessageListenerTest {
    static final String EVENT = "<?xml version=\"1.0\"?><calendar><event><dtstart>20300105T100000</dtstart>"
            + "<summary>Design review</summary></event></calendar>";
    static final String TODO = "<?xml version=\"1.0\"?><calendar><todo><due>20300105T100000</due>"
            + "<summary>File the report</summary></todo></calendar>";

    /**
     * Every message delivered to alice lands here, so each test polls it for the next one.
     */
    static BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
    static ConnectionFactory alice;
    static TopicConnection broker;

    @BeforeClass
    public static void start() throws Exception {
        alice = Host.shared().login("alice", inbox);
        broker = new ActiveMQConnectionFactory(Host.BROKER).createTopicConnection();
    }

    @AfterClass
    public static void stop() throws Exception {
        broker.close();
        alice.close();
    }

    /**
     * Publishes a text alarm for alice's calendar with the given comptype, then waits up to the
     * given number of seconds for the forwarded message, returning null if none arrives.
     */
    static Message alarm(String text, String comptype, int seconds) throws Exception {
        TopicSession s = broker.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TextMessage m = s.createTextMessage(text);
        m.setStringProperty("calid", "alice@" + Host.DOMAIN + ":personal");
        m.setStringProperty("comptype", comptype);
        s.createPublisher(s.createTopic(Host.TOPIC)).publish(m);
        s.close();
        return inbox.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void alarmsOnTheTopicReachTheUserAlsoAfterAReconnect() throws Exception {
        JMSCalendarMessageListener cal = new JMSCalendarMessageListener();
        cal.open();
        try {
            Message m = alarm(EVENT, "event", 10);
            assertEquals("calendar_server@" + Host.DOMAIN, m.getFrom().getUID());
            assertEquals("text/calendar", m.getContentType());
            assertTrue(((String) m.getBody()).contains("BEGIN:VEVENT\r\nDTSTART:"));
            assertTrue(((String) m.getBody()).contains("SUMMARY:Design review"));

            // Forces the reconnect path. reconnect connects at once and sleeps the retry interval
            // only after a failure, so with a reachable broker the new consumers appear within the
            // loop's twenty one-second tries.
            cal.connectionClosed();
            Message again = null;
            for (int i = 0; i < 20 && again == null; i++) {
                again = alarm("BEGIN:VCALENDAR", "event", 1); // lost while the connection is down
            }
            // Text that is not calendar XML arrives with its body unchanged.
            assertEquals("BEGIN:VCALENDAR", again.getBody());
        } finally {
            cal.close();
        }
    }

    /** comptype todo, or a filter's subject ending in .todo, makes a todo; anything else an event. */
    @Test
    public void subjectsTellEventsFromTodos() throws Exception {
        // A null owner suffices when onMessage is called directly; the originator filter makes cal
        // the sender.
        CalendarMessageListener plain = new CalendarMessageListener(null, Host.TOPIC, "originator=cal");
        plain.onMessage(text(TODO, "todo"));
        Message m = inbox.poll(10, TimeUnit.SECONDS);
        assertEquals("calendar.alarm.todo", m.getSubject());
        assertEquals("cal@" + Host.DOMAIN, m.getFrom().getUID());
        assertTrue(((String) m.getBody()).contains("BEGIN:VTODO"));
        plain.onMessage(text(EVENT, "other"));
        assertEquals("calendar.alarm.event", inbox.poll(10, TimeUnit.SECONDS).getSubject());

        new CalendarMessageListener(null, Host.TOPIC, "eventtype=reminder.todo").onMessage(text(TODO, "event"));
        assertEquals("reminder.todo", inbox.poll(10, TimeUnit.SECONDS).getSubject());
    }

    /**
     * Builds the message without a broker, with a calid lacking the ':personal' suffix that alarm
     * adds.
     */
    static TextMessage text(String body, String comptype) throws Exception {
        ActiveMQTextMessage m = new ActiveMQTextMessage();
        m.setText(body);
        m.setStringProperty("calid", "alice@" + Host.DOMAIN);
        m.setStringProperty("comptype", comptype);
        return m;
    }
}
