package com.meltatra.im.server;

import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.iIMQueue;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSTodo;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;

class CalendarMessageListener implements MessageListener {

	String _subject = "calendar.alarm";

	iIMQueue _originator = new iIMQueue("calendar_server", NMS.getName());

	Topic _topic;

	boolean _isTodo = false;

	JMSCalendarMessageListener fac;

	public CalendarMessageListener(JMSCalendarMessageListener factory,
			String topic, String filter) {

		fac = factory;

		StringTokenizer st = new StringTokenizer(filter, "&");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int i = token.indexOf('=');
			if (i > 0) {
				String key = token.substring(0, i);
				if (key.equals("originator")) {
					_originator = new iIMQueue(token.substring(i + 1), NMS
							.getName());
				}
				if (key.equals("eventtype")) {
					_subject = token.substring(i + 1);
					if (_subject.endsWith(".todo")) {
						_isTodo = true;
					}
				}
			}
		}
	}

	/**
	 * Message received callback.
	 */
	public void onMessage(Message msg) {

		if (msg == null) {
			fac.connectionClosed();
			return;
		}

		TextMessage tMsg = (TextMessage) msg;
		try {

			boolean isTodo = _isTodo;

			if (!isTodo) {
				String type = msg.getStringProperty("comptype");
				if (type != null && type.equalsIgnoreCase("todo")) {
					isTodo = true;
				}
			}

			String calid = msg.getStringProperty("calid");
			if (calid != null) {
				String uid = calid;
				int colon = calid.indexOf(':');
				if (colon > 0) {
					uid = calid.substring(0, colon);
				}

				String domain = NMS.getName();
				int at = uid.lastIndexOf('@');
				if (at > 0) {
					domain = uid.substring(at + 1);
					uid = uid.substring(0, at);
				}

				iIMQueue queue = new iIMQueue(uid, domain);

				NMSUser user = null;

				try {
					user = NMS.getRealm().getUser(queue.getUID());
				} catch (Exception ee) {
					user = null;
				}
				// A failed lookup and an unknown user both drop the message with a warning.
				if (user == null) {
					Log.out
							.warning("CalendarReminder: User "
									+ queue.getUID()
									+ " Does not exist.");
					return;
				}

				QueueMsg queueMsg = new QueueMsg();
				queueMsg.addTo(queue);
				queueMsg.setFrom(_originator);

				String subject = _subject;
				if (isTodo) {
					if (!subject.endsWith(".todo")) {
						subject += ".todo";
					}
				} else {
					if (!subject.endsWith(".event")) {
						subject += ".event";
					}
				}
				queueMsg.setSubject(subject);

				String content = getTextCalendarContent(tMsg.getText(), isTodo);

				queueMsg.setBody(content);
				queueMsg.setContentType("text/calendar");

				user.send(queueMsg);

				Log.out.debug("CalendarReminder: message sent to "
						+ queue.getUID());
			}

		} catch (JMSException e) {
			Log.out.printStackTrace(e);
		}

	}

	private String getTextCalendarContent(String text, boolean todo) {
		try {
			int i = text.indexOf("<?xml");
			// The XML marker must start within the first 12 characters; other text, a null parse
			// result or a parse exception returns the body unchanged.
			if (i >= 0 && i < 12) { // XML
				StringReader strReader = new StringReader(text);
				TimeZone tz = TimeZone.getDefault();

				if (todo) {
					VTodo vTodo = SOCSTodo.parse(strReader, tz);
					if (vTodo != null) {
						return vTodo.toRFC2445();
					}
				} else {
					VEvent vEvent = SOCSEvent.parse(strReader, tz);
					if (vEvent != null) {
						return vEvent.toRFC2445();
					}
				}
			}
		} catch (Exception iee) {
			Log.out.printStackTrace(iee);
		}
		return text;
	}

}
