/*
 * Turns received messages into display text, pulls embedded images out of message bodies, and
 * hands messages to a background worker for display. getMessageText uses the content type to
 * decide how to read the body: as a plain string, as the BODY entry of a Hashtable, as a URL, as
 * the first element of an Object array, or as a fixed localized label. saveImages reads the IMAGES
 * table from a Hashtable body and puts each image's bytes into the HTMLDocumentLoader map under a
 * file URL built from the save directory; it writes no files itself. displayMessage only queues a
 * MessageDeliveryTask on ImManager.worker, so the display work runs there and not in the caller.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.HTMLDocumentLoader;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/***************************************************************************
 * Helpers for message text and message images
 **************************************************************************/
public final class MessageSender {
	// For UNKNOWN_MESSAGE_RECEIVED
	static SafeResourceBundle utilBundle = new SafeResourceBundle(
			"com.meltatra.im.client.util.util");
	// Show a message if we don't understand what was received
	private static final String unknownMessageText = utilBundle
			.getString("UNKNOWN_MESSAGE_RECEIVED_FROM");

	/**
	 * The upper-case constants name keys inside Hashtable message bodies; of them, only BODY and
	 * IMAGES are read in this class.
	 */
	public static final String AUTO_LAUNCH = "AUTO_LAUNCH";

	public static final String SOUND = "SOUND";

	public static final String SOUND_BYTES = "SOUND_BYTES";

	public static final String BODY = "BODY";

	public static final String PATH = "PATH";

	public static final String BACKCOLOR = "BACKCOLOR";

	public static final String FILES = "FILES";

	public static final String TYPE = "TYPE";

	public static final String LOCATION = "LOCATION";

	public static final String IMAGES = "IMAGES";

	public static final String POSX = "POSX";

	public static final String POSY = "POSY";

	public static final String WIDTH = "WIDTH";

	public static final String HEIGHT = "HEIGHT";

	public static final String OBJECT = "OBJECT";

	public static final String URL = "URL";

	public static final String CUSTOM = "CUSTOM";

	public static final String POLLTYPE = "POLLTYPE";

	public static final String POLLACCESS = "POLLACCESS";

	public static final String STORAGE = "storage";

	public static final String GETURL = "geturl";

	public static final String STATUS = "status";

	public static final String WB_MSG = "wb_msg";

	public static final String CLEAR = "clear";

	public static final String BACKCOLOR_CMD = "backcolor";

	public static final String LOADURL = "loadurl";

	public static final String LOCK = "lock";

	public static final String UNLOCK = "unlock";

	public static final String SLIDE = "slide";

	public static final String GOTOSLIDE = "gotoslide";

	public static final String SHAREDOC = "sharedoc";

	/***************************************************************************
	 * getMessageText Takes a message and generates a string based on the type
	 * of message received. This handles making the string readable for the
	 * user.
	 * 
	 * @param Message
	 *            msg The message to convert to the string.
	 * @return return The result string of the message parsed. A message is
	 *         returned if the message passed in is null.
	 **************************************************************************/
	public static final String getMessageText(Message msg) {
		// A null message gives a localized notice instead of an exception, so callers can pass
		// whatever they received.
		if (msg == null) {
			return utilBundle.getString("Null_Message_Received");
		}

		String dataType = msg.getContentType();

		// Each content type fixes the Java type of the body, and the casts below throw
		// ClassCastException if a body does not match; for example, "net/url" needs a java.net.URL
		// body.
		if (dataType.equals("net/html")) {
			return (String) msg.getBody();
		} else if (dataType.equals("net/htmlex")) {
			// For net/htmlex the text sits under the BODY key, so a table without that key gives
			// null.
			Hashtable htmlex = (Hashtable) msg.getBody();
			return (String) htmlex.get(BODY);
		} else if (dataType.equals("net/text")) {
			return (String) msg.getBody();
		} else if (dataType.equals("net/url")) {
			URL url = (URL) msg.getBody();
			return url.toString();
		} else if (dataType.equals("net/urlex")) {
			Hashtable urlex = (Hashtable) msg.getBody();
			URL url = (URL) urlex.get(BODY);
			return url.toString();
		} else if (dataType.equals("net/reply")) {
			// The localized Reply label is followed directly by the body, and no separator is
			// added here.
			return (new StringBuffer()).append(utilBundle.getString("Reply"))
					.append((String) msg.getBody()).toString(); // Reply: xxx
		} else if (dataType.equals("net/chat")) {
			return (String) msg.getBody();
		} else if (dataType.equals("net/chatex")) {
			// For net/chatex (and net/invite below) the body is an Object array whose first
			// element is the text; an empty array would throw.
			Object[] objs = (Object[]) msg.getBody();
			return (String) objs[0];
		} else if (dataType.equals("net/typing")) {
			return utilBundle.getString("Typing");
		} else if (dataType.equals("net/typing_off")) {
			return utilBundle.getString("Typing_Off");
		} else if (dataType.equals("net/wb")) {
			return utilBundle.getString("WhiteBoard");
		} else if (dataType.equals("net/wb")) {
			return utilBundle.getString("WhiteBoard_Invite");
		} else if (dataType.equals("net/invite")) {
			Object[] objs = (Object[]) msg.getBody();
			return (String) objs[0];
		} else if (dataType.equals("net/poll")) {

			// For a poll with subject "Lunch" and a BODY vector ["Pizza", "Soup"], the result is
			// the Poll label, then "Lunch\nPizza\nSoup\n", with each option on its own line and a
			// trailing newline.
			StringBuffer sb = new StringBuffer((new StringBuffer()).append(
					utilBundle.getString("Poll")).append(msg.getSubject())
					.toString());

			Hashtable htmlex = (Hashtable) msg.getBody();
			Vector vBody = (Vector) htmlex.get(BODY);
			for (int i = 0; i < vBody.size(); i++) {
				sb.append("\n");
				sb.append((String) vBody.elementAt(i));
			}
			sb.append("\n");
			return sb.toString();
		} else if (dataType.equals("net/pollreply")) {
			return (String) msg.getBody();
		} else {
			// Any unlisted content type falls back to treating the body as a String.
			return (String) msg.getBody();
		} // end tree of object message testing statement

	} // end getMessageText( msg Message )

	public static final void saveImages(Message msg, String saveDir) {
		// Plain-text and URL bodies cannot carry an IMAGES table, so they return at once.
		if (!(msg.getBody() instanceof Hashtable)) {
			return;
		}

		Hashtable envoys = (Hashtable) msg.getBody();
		Hashtable images = (Hashtable) envoys.get(IMAGES);

		// A message with no images, or an empty table, leaves nothing to store.
		if (images == null) {
			return;
		}

		if (images.size() == 0) {
			return;
		}

		String key;
		for (Enumeration keys = images.keys(); keys.hasMoreElements();) {
			key = (String) keys.nextElement();
			byte[] imgBytes = (byte[]) images.get(key);

			// The decoded Image serves only as a null check; the raw bytes are what get stored.
			Image imgObj = Toolkit.getDefaultToolkit().createImage(imgBytes);

			if (imgObj != null) {
				try {
					File imageFile = new File(saveDir, key);
					URL imageURL = new URL("file:///" + imageFile.toString());
					System.out.println("PUT " + imageURL + "  " + imgBytes);
					HTMLDocumentLoader._dic.put(imageURL, imgBytes);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}

	/***************************************************************************
	 * Hands the message to the worker for display.
	 * 
	 * @param msg
	 *            Message to handle.
	 * @param savedir
	 *            Base directory to save files sent in the message to.
	 **************************************************************************/
	public final static void displayMessage(Message msg, String savedir) {
		// The call returns as soon as the task is queued, so the message shows later, on the
		// worker's schedule.
		ImManager
				.worker
				.addRunnable(new MessageDeliveryTask(msg, savedir));
	} // end displayMessage( msg Message )
} // end MessageSender()
