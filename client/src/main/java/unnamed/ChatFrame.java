package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionEvent;
import com.meltatra.im.net.ConnectionStatusListener;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.desktop.util.MNamingContext;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This class extends the MessengerAppContext. It gives access to the Client
 * Application context to the MBean. Client functions are invoked through this
 * class by the MBean and other such entities.<br>
 * 
 */

public class ChatFrame extends MessengerAppContext implements
		ConnectionStatusListener, MessageListener {

	static SafeResourceBundle swingBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.swing");
	static SafeResourceBundle clientBundle = new SafeResourceBundle(
			"com.meltatra.im.client.client");
	// Indicates whether services are initialized
	public static boolean initialized = false;
	// The parent frame from which all other frames will open
	private AbstractLoginDialog mainFrame;
	// The following is set true if we are going through the
	// process of starting up again after a logout. In this case, we
	// re-run all the initialization and re-load scripts if necessary.
	// It is set false at the end of initialization.
	public static boolean startupPending = false;
	// If true then we are in the process of exiting the Client. Loops
	// should test this frequently and exit if it is true.
	public static boolean exiting = false;
	// The following is true only if this launch was initiated by the user
	// through the logout option.
	private boolean loggedOut = false;
	// If exiting is true, the following indicates how long we
	// should wait for the interruption to take place.
	public static int exitDelay = 0;
	// Max wait before terminating loops
	private static final int MAX_WAIT = 12;
	// Keep track of the Settings Window as a single instance
	private static Settings settingsWindow = null;
	static SafeResourceBundle communicatorBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.communicator.communicator");
	// State of the running ConnectionRetryTask
	static int retryCount = 0;
	static boolean running = false;
	static boolean connected = false;

	/**
	 * Constructs a Client Application Context, given a login box from which it
	 * was launched.
	 */
	public ChatFrame(AbstractLoginDialog mainFrame) {
		// The login dialog is kept so hideWindow, showWindow and the static getWindow accessor all
		// work on the same frame.
		this.mainFrame = mainFrame;
		ImManager.debugLog("DEBUG: Client.<init>: Client Loaded");

		// This context is bound under "mbean.appcontext" so MBeans can look it up. A failure is
		// only printed, so the object is still built even if the bind or the lookup throws.
		try {
			// Bind with the messenger naming context,
			// the client Application context object.
			MNamingContext.bind("mbean.appcontext", this);
			MessengerAppContext.getAppContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// end ChatFrame(AbstractLoginDialog mainFrame)

	/***************************************************************************
	 * For initializing the client application context.
	 ***************************************************************************/

	public final void init() {
		ImManager.debugLog("DEBUG: Client.init()");
		ImManager.debugLog("## CURRENT NMS SERVER VERSION "
				+ ImManager.connectionFactory.getServerVersionDisplayString());
		// This context is registered here and removed again in shutdownConnections before the
		// factory is closed.
		ImManager.connectionFactory.addConnectionStatusListener(this);

		// clean up if re-starting after a log out and re-read the appropriate
		// scripts. We do this now, before starting any of the services so the
		// scripts will be ready for them.
		if (startupPending) {
			// On a restart after logout, services are stopped before the scripts are reloaded, so
			// the services started below pick up the fresh scripts. The scripts are always
			// reloaded on this path, even if they were loaded before.
			ImManager.stopServices();
			if (ImManager.scriptsDisabled == false) {
				File startDir = new File(PathConfig.messageDirCopy,
						"scripts");
				File propFile = new File(startDir, "scripts.txt");
				PropertyReplacer.load(propFile);
			}
			// This is cleared so a later init in the same run takes the first-start branch, which
			// loads the scripts only if they are not loaded yet.
			startupPending = false;
		} else {
			if ((PropertyReplacer.loaded == false)
					&& (ImManager.scriptsDisabled == false)) {
				File startDir = new File(PathConfig.messageDirCopy,
						"scripts");
				File propFile = new File(startDir, "scripts.txt");
				PropertyReplacer.load(propFile);
			}
		}

		// Start Core Services
		ImManager.startServices();

		ImManager.debugLog("\n\n" + ClientPolicy.getUserSettings());

		SoundManager.loadSounds();

		MessengerBeanRegistry.loadBeans();

		// False means the cached queue list is used without asking the server again.
		this.loadQueueConnections(false);

		// The first-time flag is only cleared after services, sounds, beans and queue connections
		// have all been set up.
		ConfigStore
				.setFirstTimeIn(ClientPolicy.getUserSettings(), false);
		PathConfig.shutdownServices();
	} // end init

	/**
	 * Hides the main frame and joins rooms and chats automatically.
	 * 
	 * @param outWindow
	 *            passed on to joinAutoRooms
	 */
	public final void hideWindow(int outWindow) {
		// hide the main frame
		mainFrame.setVisible(false);
		// join rooms and chats automatically
		this.joinAutoRooms(outWindow);

	}// end hideWindow()

	/**
	 * Set a flag indicating that we are logging out rather than exiting the
	 * client altogether.
	 */
	public final void markLoggedOut() {
		// Clearing exiting lets loops that poll canContinue keep running through a logout, since
		// the client is not shutting down.
		this.loggedOut = true;
		exiting = false;
	}// end markLoggedOut();

	/**
	 * Called by the underlying connection of the client when it loses the
	 * connection. Here the client application context object starts a
	 * ConnectionRetryTask.
	 * 
	 * @param ce
	 *            : Connection Event
	 */
	public final void connectionLost(ConnectionEvent ce) {
		ImManager.debugLogWithTime(
				"\n\n\n\n.... Connection Lost .... ", true);

		iIM.onConnectionLost();

		// The retry runs on its own thread, so this callback returns at once instead of blocking
		// whoever reported the loss.
		new Thread(new ConnectionRetryTask(this, ce)).start();

	}// end connectionLost()

	/**
	 * Returns the main frame
	 */
	public final AbstractLoginDialog getMainFrame() {
		return mainFrame;
	}// end getMainFrame()

	/**
	 * Shuts down all connections and logs on again.
	 */
	public final void reconnect() {
		// Everything is torn down before logging on again. The restricted-mode flag is passed
		// straight to startLogon.
		shutdownConnections();
		if (ImManager.restrictedMode) {
			iIM.startLogon(true);
		} else {
			iIM.startLogon(false);
		}
	}// end reconnect()

	/**
	 * Shutdown all connections
	 */
	public final void shutdownConnections() {
		// A negative cache-delete setting makes the user directories be re-created for the current
		// UID before anything is saved into them.
		if (ConfigStore
				.getCacheDelete(ImManager.config.userSettings) < 0) {
			PathConfig
					.initUserDirs(((iIMPrincipal) ImManager.config.me)
							.getUID());
		}

		// The buddy list and user settings are saved before closeWindows, because the settings
		// hold window coordinates that must be read while the windows still exist.
		if (iIM.buddyListManager != null) {
			iIM.buddyListManager.shutdown();
		}

		// save the usersetting including the previous window coordinates
		ImManager.saveUserSettings(false, true);
		WindowRegistry.closeWindows();

		// terminate and delete all connections
		Connection[] connections = ConnectionHandler.getConnections();
		for (int ii = 0; ii < connections.length; ii++) {
			ConnectionHandler.stopConnectionNow(connections[ii]);
		}
		iIMQueue[] queues = ClientPolicy.getCachedQueues();
		for (int ii = 0; ii < queues.length; ii++) {
			ConnectionHandler.stopConnectionNow(ImManager.connectionFactory
					.findConnection(queues[ii]));
		}

		// Close the connectionFactory that we created.
		if (ImManager.connectionFactory != null) {
			ImManager.connectionFactory.removeConnectionStatusListener(this);
			ImManager.connectionFactory.close();
		}

		// This is reset so the next init does not take the restart branch unless it is set again.
		startupPending = false;
		ImManager.shutdownServices();

	}// end shutdownConnections

	/**
	 * Called when the client learns that an update is available; does
	 * nothing.
	 * 
	 * @param ce
	 *            : connection event
	 */
	public final void updateAvailable(ConnectionEvent ce) {
	}

	/**
	 * Load the Connections
	 * 
	 * @param forceReload
	 *            If set, reload all queues else use cached ones.
	 */
	public final void loadQueueConnections(boolean forceReload) {
		ImManager.debugLog("   DEBUG: getQueueConnections()");
		// With forceReload the queue list is refreshed from the server; otherwise the cached list
		// is used as it is.
		if (forceReload) {
			ClientPolicy.refreshAllQueues();
		}

		iIMQueue[] queues = ClientPolicy.getCachedQueues();
		for (int ii = 0; ii < queues.length; ii++) {
			Connection connection = ConnectionHandler
					.getOrCreateConnection(queues[ii]);
			// Connections that are already started are skipped, so only the others are started
			// by this call. The change listener is added before the start, so
			// no early change is missed.
			if (connection.isStarted()) {
				continue;
			}
			connection.addChangeListener(this);
			ConnectionHandler.startConnectionNow(connection, false);
		} // end for
	}// end loadQueueConnections()

	/**
	 * used for auto joining of rooms and chats
	 */
	private final void joinAutoRooms(int outWindow) {
		Properties userSettings = ClientPolicy.getUserSettings();

		// The buddy list is hidden only when buddy features or the comm window are enabled and the
		// startup-show-comm setting is on.
		if ((ImManager.buddyFeaturesEnabled || ImManager.commWindowEnabled)
				&& (ConfigStore
						.isStartupShowComm(userSettings))) {
			iIM.setBuddyListVisible(false);
		}

		if (ImManager.autoJoinRooms) {
			// The server is only asked for a refresh when there are pending room names. Each name
			// is looked up with a "room-" prefix, and rooms that are not found are logged and
			// skipped.
			if (RoomManager.getPendingNames().size() > 0) {
				RoomManager.refreshFromServer();
			}
			List<String> v = RoomManager.getPendingNames();
			Iterator<String> it = v.iterator();
			Room nRoom;
			iIMPrincipal[] principalsArray;
			while (it.hasNext()) {
				String roomName = it.next();
				nRoom = RoomManager.findRoom("room-"
						+ roomName);
				if (nRoom != null) {
					SwingUtilities.invokeLater(new AutoJoinTask(nRoom, null));
				} else {
					System.out.println("Room " + roomName
							+ " cannot be auto-joined - not found");
				}
			}
			List<List<String>> pendingLists = RoomManager.getPendingLists();
			Iterator<List<String>> lstIt = pendingLists.iterator();
			while (lstIt.hasNext()) {
				List<String> uids = lstIt.next();
				// One principal array is built per pending list, with the same length as its uid
				// list, and each array is passed on as a single chat.
				principalsArray = new iIMPrincipal[uids.size()];
				Iterator<String> uidsIt = uids.iterator();
				int ii = 0;
				while (uidsIt.hasNext()) {
					principalsArray[ii++] = UserCache
							.getPrincipalFromUid(uidsIt
									.next());
				}
				SwingUtilities.invokeLater(new AutoJoinTask(null, principalsArray));
			}
			// Pending lists are cleared once all of them have been handled, so a later call does
			// not join them again. Pending room names are not cleared here.
			RoomManager.getPendingLists().clear();
		}// end if shallAutoJoinRoom

		if ((ImManager.topicStartupEnabled)
				&& (ConfigStore.isStartupShowTopic(
						userSettings))) {
			iIM.refreshNews();
		}

	}// end joinAutoRooms

	/**
	 * @return false if we are in the process of exiting the client (and sets
	 *         the exit delay), else true.
	 */
	public static final boolean canContinue() {
		// While exiting, every call also sets exitDelay to 1000 as a side effect.
		if (exiting) {
			exitDelay = 1000;
			return false;
		}
		return true;
	}// canContinue

	/**
	 * Does nothing.
	 */
	public final void doNothing() {
	}

	/**
	 * Shows the destination window.
	 * 
	 * @param actionState
	 */
	public final void showWindow(int actionState) {
		new DestinationAdmin(mainFrame, ServerGroupManager
				.getServerNames(), actionState).setVisible(true);
	}// end showWindow()

	/**
	 * Shows the destination window for the selected room.
	 */
	public final void showRoomWindow(int actionState, Room selectedRoom) {
		new DestinationAdmin(mainFrame, ServerGroupManager
				.getServerNames(), actionState, selectedRoom)
				.setVisible(true);
	}// end showRoomWindow

	/**
	 * Shows the settings of the current user.
	 */
	public static final void showMySettings() {
		showSettings(ClientPolicy.getCurrentUser());
	}// end showMySettings()

	/**
	 * Shows the settings of the given user.
	 */
	public static final void showSettings(iIMUser user) /* Can be both user,room */
	{
		ImManager.debugLogWithTime(
				"DEBUG: Client.showSettings()", true);

		// Only one settings window is allowed. If it is open and known, it is brought to the
		// front. A stale reference to a closed window is closed and dropped. In every other case,
		// including open with no known reference, a new window is created.
		if (Settings.isOpen()) {
			if (settingsWindow != null) {
				settingsWindow.toFront();
				return;
			}

		} else {
			if (settingsWindow != null) {
				settingsWindow.closeSettings();
				settingsWindow = null;
			}
		}

		// OK to create ...
		settingsWindow = new Settings(user);
		settingsWindow.setLocation(ConfigStore
				.getConfPos(ClientPolicy.getUserSettings()));
		WindowRegistry.showWindow(settingsWindow, false, true);

	}// end showSettings()

	/***************************************************************************
	 * Indicates that a message has arrived.
	 * 
	 * @param Message
	 *            msg The message to display.
	 **************************************************************************/
	public final static void handleMessage(Message msg)
	{
		NotificationHelper.showAlertMessage(msg); // shows the popup message

		TopicManager.postMessage(msg);
	}// end handleMessage(Message msg)

	/**
	 * @param msg
	 *            : Message (queue message)
	 */
	private final static void handleReloadMessage(Message msg) {
		ImManager.debugLog("   DEBUG: ****Getting Reload Msg");
	}// handle

	/***************************************************************************
	 * Interface method implementation for queues. This method is called to
	 * indicate that a message has been pushed into a queue.
	 * 
	 * @param MessageEvent
	 *            me - The Message Event that has arrived.
	 **************************************************************************/
	public final void messageAdded(MessageEvent me) {
		String msgid = me.getMsgId();
		ImManager.debugLogWithTime(
				"\n   DEBUG: @@@@@ Queue Message Received " + msgid, true);
		// Handling moves to the Swing event thread, so messages are processed in the order they
		// were posted.
		SwingUtilities.invokeLater(new MessageDispatcher(this, me));
	}// end messageAdded()

	/***************************************************************************
	 * messageDeleted Interface method implementation to showMessageDeleted
	 * Event.
	 * 
	 * @param me
	 *            - MessageEvent object
	 **************************************************************************/
	public final void messageDeleted(MessageEvent me) {
		ImManager.debugLog("\n   DEBUG: #### Got Msg Deleted Event");
		// Deletions go through the same event queue as additions, so they stay ordered with them.
		SwingUtilities.invokeLater(new TopicMessageRemover(this, me));
	}// end messageDeleted()

	/**
	 * @see com.sun.im.desktop.MessengerAppContext#getUserId()
	 */
	public final String getUserId() {
		return ClientPolicy.getCurrentUid();
	}// end getUserId()

	/**
	 * @see com.sun.im.desktop.MessengerAppContext#getProperty(java.lang.String)
	 */
	public final String getProperty(String key) {
		ImManager.debugLog("\n   DEBUG:query parameter "
				+ key);
		// Lookup order is user attribute, then client parameter, then user settings. The first
		// non-null value wins, and null is returned if none has the key.
		String value = ClientPolicy.getUserAttribute(key);
		if (value != null) {
			return value;
		}
		String param = ImManager.getParameterOrDefault(key, null);
		if (param != null) {
			return param;
		}

		value = ClientPolicy.getUserSettings().getProperty(key);
		return value;
	}// end getProperty

	/**
	 * @param userId
	 *            the user id
	 * @return the display name of the specified user id
	 */
	public final String getDisplayName(String userId) {
		iIMPrincipal iimPrincipal = UserCache
				.getPrincipalFromUid(userId);
		// The uid must resolve to a principal, because the result is used without a null check.
		return iimPrincipal.getDisplayName();
	}// end getDisplayName

	/**
	 * @see com.sun.im.desktop.MessengerAppContext#showURL(java.lang.String,
	 *      java.lang.String)
	 */
	public final void showURL(String url, String pollId) {
		ImManager.openLinkInTarget(url, pollId);
	}// end showUrl

	/**
	 * Sets User Preferences external calling.
	 */
	public final void setUserPreference(String appname, String profilename,
			String place) {
		// The key is "appname.profilename"; for example "poll" and "size" give "poll.size".
		// getUserPreference builds the same key. The value is only put into the in-memory
		// settings.
		ClientPolicy.getUserSettings().put(appname + "." + profilename, place);
	}// end set place

	/**
	 * Gets a User Preference, or the given default if it is not set.
	 */
	public final String getUserPreference(String appname, String profilename,
			String defaultValue) {
		String property = ClientPolicy.getUserSettings().getProperty(
				appname + "." + profilename);
		if (property == null) {
			return defaultValue;
		}
		return property;
	}// end getUserPreference

	/**
	 * Arranges for this Messenger Message Listener to be invoked from MBean ,
	 * if the Messages are destined to this specific document type.
	 * 
	 * @param docType
	 *            Destination document type.
	 * @param msgListener
	 *            MessengerMessageListener
	 */
	public final void addMessageListener(String docType,
			MessengerMessageListener msgListener) {
		MessengerBeanRegistry.addMessageListener(docType, msgListener);
	}// end addMessageListener

	/**
	 * Arranges for this Messenger Message Listener to be invoked from MBean.
	 * 
	 * @param msgListener
	 *            MessengerMessageListener.
	 */
	public final void addMessageListener(MessengerMessageListener msgListener) {
		MessengerBeanRegistry.addGenericListener(msgListener);
	}// end addMessageListener()

	/**
	 * Displays the message Route all alerts here so that the display of the
	 * alert can be evaluated.
	 * 
	 * @param from
	 *            java.lang.String contains the address of the sender.
	 * @param subject
	 *            java.lang.String Subject of the message.
	 * @param body
	 *            java.lang.String body of the message
	 */
	public final void displayAlert(String from, String subject, String body) {
		Message msg = new QueueMsg();
		// A null sender leaves the message with no from. Otherwise the server domain is appended
		// to the address before it is wrapped as a queue.
		if (from != null) {
			from = StringUtility.appendDomainToAddress(from,
					ClientPolicy.getServerName());
			msg.setFrom(new iIMQueue(from));
		}
		msg.setSubject(subject);
		msg.setBody(body);
		msg.setContentType("net/html");
		NotificationHelper.showAlertMessage(msg);
	}// end displayAlert ()

	/**
	 * These package-level static accessors let helper tasks read this instance's private state and
	 * reach private handlers.
	 */
	static final boolean isLoggedOut(ChatFrame requester) {
		return requester.loggedOut;
	}// end isLoggedOut()

	static final AbstractLoginDialog getWindow(ChatFrame requester) {
		return requester.mainFrame;
	}// end getWindow()

	static final void handleReloadMsg(Message topicMsg) {
		handleReloadMessage(topicMsg);
	}// end handleReloadMsg()

	static final void handleQueuedMsg(Message queuedMsg) {
		queueMessage(queuedMsg);
	}// end handleQueuedMsg()

	private static final void queueMessage(Message qmsg) {
		// The message must be a QueueMsg at runtime, or the cast throws ClassCastException.
		iIM.chatManager.handleModeratedMsg((QueueMsg) qmsg);
	}

}
