package com.meltatra.im.server;

import java.util.StringTokenizer;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * The calendar alarm plug-in: subscribes a CalendarMessageListener for each configured filter to the calendar
 * server's JMS topic, and connects again when the connection is lost. Settings:
 * iim_calendar.jms.factory (class of the javax.jms.ConnectionFactory, made with the broker URL),
 * iim_calendar.jms.url (the broker URL), iim_calendar.jms.topic (the topic name),
 * iim_calendar.filters (filters "originator=..&eventtype=..", separated by ','),
 * iim_calendar.jms.retry (seconds between attempts to connect again).
 */
public class JMSCalendarMessageListener implements ExceptionListener {

	private Connection connection;

	private boolean stopped = false;

	private Thread reconnector;

	/**
	 * Connects to the topic and starts the listeners.
	 */
	public synchronized void open() throws JMSException {
		// Clearing the flag lets a closed plug-in be opened again.
		stopped = false;
		connect();
	}

	/**
	 * Stops the listeners and disconnects.
	 */
	public synchronized void close() {
		stopped = true;
		disconnect();
	}

	private synchronized void connect() throws JMSException {
		ServerConfig sc = ServerConfig.getServerConfig();
		String factoryClass = sc.getSetting("iim_calendar.jms.factory",
				"org.apache.activemq.ActiveMQConnectionFactory");
		String url = sc.getSetting("iim_calendar.jms.url", "tcp://localhost:61616");
		String topicName = sc.getSetting("iim_calendar.jms.topic", "calendar.alarm");
		String filters = sc.getSetting("iim_calendar.filters", "");

		ConnectionFactory cf;
		try {
			// The factory class needs a public constructor that takes the URL string.
			cf = (ConnectionFactory) Class.forName(factoryClass)
					.getConstructor(String.class).newInstance(url);
		} catch (Exception e) {
			JMSException je = new JMSException("Cannot create " + factoryClass + ": " + e);
			je.setLinkedException(e);
			throw je;
		}
		Connection c = cf.createConnection();
		try {
			c.setExceptionListener(this);
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic(topicName);
			StringTokenizer st = new StringTokenizer(filters, ",");
			if (!st.hasMoreTokens()) {
				// With no filters configured, the single token " " trims to "", so exactly one
				// consumer is still created, with an empty filter.
				st = new StringTokenizer(" ", ",");
			}
			while (st.hasMoreTokens()) {
				String filter = st.nextToken().trim();
				MessageConsumer consumer = session.createConsumer(topic);
				consumer.setMessageListener(new CalendarMessageListener(this,
						topicName, filter));
				Log.out.info("CalendarReminder: listening on " + topicName
						+ " with filter '" + filter + "'");
			}
			c.start();
		} catch (JMSException e) {
			// Closing on failure releases the half-built connection; the field is set only once
			// everything has started.
			c.close();
			throw e;
		}
		connection = c;
	}

	private synchronized void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
				Log.out.printStackTrace(e);
			}
			connection = null;
		}
	}

	/**
	 * The connection is gone: drops it and connects again from another thread, retrying until it works or the
	 * plug-in is closed.
	 */
	void connectionClosed() {
		synchronized (this) {
			// This keeps at most one reconnect thread at a time and never starts one after
			// close().
			if (stopped || reconnector != null) {
				return;
			}
			reconnector = new Thread("CalendarReminder reconnect") {
				public void run() {
					reconnect();
				}
			};
			reconnector.setDaemon(true);
		}
		Log.out.warning("CalendarReminder: connection closed, connecting again");
		reconnector.start();
	}

	private void reconnect() {
		// The setting is in seconds, e.g. "30" gives 30000 ms.
		long retry = Long.parseLong(ServerConfig.getServerConfig().getSetting(
				"iim_calendar.jms.retry", "30")) * 1000;
		disconnect();
		while (true) {
			// The stopped check and connect() run under the lock, so close() cannot slip in
			// between them. The sleep runs outside it, so close() is not held up for a whole retry
			// interval.
			synchronized (this) {
				if (stopped) {
					reconnector = null;
					return;
				}
				try {
					connect();
					reconnector = null;
					Log.out.info("CalendarReminder: connected again");
					return;
				} catch (JMSException e) {
					Log.out.warning("CalendarReminder: cannot connect: " + e);
				}
			}
			try {
				Thread.sleep(retry);
			} catch (InterruptedException e) {
				// An interrupt ends the retrying.
				return;
			}
		}
	}

	/**
	 * Called by the JMS provider when the connection fails.
	 */
	public void onException(JMSException e) {
		Log.out.warning("CalendarReminder: " + e);
		connectionClosed();
	}
}
