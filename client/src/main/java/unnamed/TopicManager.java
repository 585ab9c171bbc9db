/*
 * Manages topics for a chat frame: creates and removes topics in MessageStore, starts and stops
 * their connections through ConnectionHandler with the ChatFrame as change listener, and refreshes
 * the dialogs and topic view. The listener registry is static and shared by all instances;
 * notifyListeners takes a locked snapshot and calls each listener outside the lock. Incoming topic
 * messages are displayed, stored under the connection's destination UID, announced as event type 2
 * and followed by a view refresh; removals are announced as type 1.
 */
package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Frame;
import java.util.Vector;

/**
 * This class manages topic messages and structures in the localstore.
 */
public class TopicManager {

  static SafeResourceBundle messages = new SafeResourceBundle("com.meltatra.im.client.swing.swing");
  private ChatFrame controller;
  private AbstractLoginDialog settings;
  private TopicManagementDialog topicDialog;
  public static final String DUPLICATE_NAME_MESSAGE = "That name already exists";
  
  /**
   * Null until the first addListener or removeListener call; getListeners relies on it being
   * non-null.
   */
  private static Vector listeners = null;
  /**
   * Static, so the list opened by one instance is refreshed by updateViews on any instance.
   */
  private static TopicSubscriptionDialog topicList = null;
  private TopicView topicView = null;

  public TopicManager(ChatFrame controller, AbstractLoginDialog settings) {
    this.controller = controller;
    this.settings = settings;
  }

  public final void initialize() {
    initTopicConnections();
  }

  //close topic view  
  public final void closeTopicView () {
    if (topicView != null) { 
      topicView.dispose();
    }
    topicView = null;
  }

  /**
   * Register a listener for TopicEvents, unless already registered
   */
  private static final synchronized void addListener (TopicEventListener listener) {
    if (listeners == null) {
      listeners = new Vector(2);
    }
    if (listeners.contains(listener)) {
      return;
    }
    listeners.addElement(listener);
  }

  /**
   * Add a topic to the system
   * @return Whether the topic was added successfully
   */
  public final boolean addTopic(String name, String description, int accessDefault) {
    if (!ChatFrame.canContinue()) { 
      return false;
    }
    // The duplicate check uses the sanitized name, so two raw names that sanitize the same count
    // as duplicates.
    name = ImManager.sanitizeFileName(name);
    if (MessageStore.isKnownTopic(name)) { 
      WindowRegistry.showMessage(DUPLICATE_NAME_MESSAGE);
      return false;
    }

    Topic topic = new Topic(name, description);

    // The topic is stored and its connection queued before the ACL step; if that step throws, the
    // method returns false with the topic already stored and views not refreshed.
    MessageStore.createTopic(topic);
    this.connectIfRemote(topic);
    try {
      DestinationAccessControlList acl = 
	ImManager.connectionFactory.getDestinationACL(topic);
      // A null ACL skips the access default yet the method still returns true.
      if (acl != null) { 
	acl.setDefault(accessDefault);
	AccessControlUtil.queueDestinationACL(acl, topic);
      }
    } catch (Exception e) {
      System.out.println("addTopic:" + e);
      return false;
    }
    updateViews(true);
    return true;
  }
  

  /**
   * Retrieve a list of the listeners for TopicEvents
   * @return the vector of listeners
   */
  public static final synchronized Vector getListeners () {
    // The clone is a snapshot, so listeners may be added or removed during a callback without
    // disturbing the notify loop.
    return (Vector)listeners.clone();
  }

  /**
   * Remove a topic from the system
   */
  public final void removeTopic(Topic topic) {
    // Listeners hear of the removal before the connection is detached and the store entry removed.
    notifyListeners(topic.getUID(), 1, null);
    detachConnection(topic);
    MessageStore.removeTopic(topic);
    updateViews(true);
  }


  /**
   * Notify the attached TopicListeners of an event TopicId is the id of the
   * topic, and TYPE is an event type specified in TopicEvent.
   */
  public static final void notifyListeners (String topicId, int type, String msgId) {
    if (listeners == null) { 
      return;
    }
    Vector v = getListeners();
    int count = v.size();
    if (count == 0) { 
      return;
    }
    TopicEvent event = new TopicEvent(topicId, type, msgId);
    for (int i = 0; i < count; i++) {
      ((TopicEventListener)v.elementAt(i)).onTopicEvent(event);
    }
  }

  /**
   * Addes Message to alert Topic
   */
  public static final void postMessage (Message m) {
    if (MessageStore.isAlertsEnabled()) {
      MessageStore.addTopicMessage(MessageStore.alertsTopicId, m, true);
    }
  }

  public final void onMessage (MessageEvent event) {
    MessageSender.displayMessage(event.getMsg(), PathConfig.messageDirCopy);

    // The key is the connection's destination UID, i.e. the topic the message arrived on.
    String sender = event.getConnection().getDestination().getUID();
    MessageStore.addTopicMessage(sender, event.getMsg(), false);
    notifyListeners(sender, 2, event.getMsg().getMsgid());
    updateViews(false);
  }

  public final void initTopicConnections () {
    ImManager.debugLog("DEBUG: Topics.initTopicConnections()");
    MessageStore.fetchAllTopics();
  }

  public final void showTopicDialog () {
    // Reuses the held dialog while one is open; otherwise builds a new one bound to the login
    // settings.
    if (TopicManagementDialog.isOpen()) {
      topicDialog.setVisible(true);
    } else {
      topicDialog = new TopicManagementDialog(settings);
      topicDialog.setVisible(true);
    }
  }

  public static final void scheduleRefresh () {
    // The refresh runs later on the shared background worker, not on the caller's thread.
    ImManager.worker.addRunnable(new BackgroundTask());
  }

  public final void updateViews (boolean notify) {
    // A view is refreshed only if it was ever created; references are kept after the dialogs
    // close.
    if (topicDialog != null) {
      topicDialog.refresh(notify);
    }
    if (topicList != null) {
      topicList.refreshTopics();
    }
  }

  public static final synchronized void removeListener (TopicEventListener listener) {
    // Creating the empty vector here lets a later getListeners succeed even when only removals
    // happened.
    if (listeners == null) {
      listeners = new Vector(2);
    }
    listeners.removeElement(listener);
  }

  public final void showTopicList () {
    // Only one subscription list is shown at a time; a second call returns without refreshing it.
    if (TopicSubscriptionDialog.isOpen) { 
      return;
    }
    topicList = new TopicSubscriptionDialog();
    topicList.setVisible(true);
    topicList.refreshTopics();
  }

  /**
   * Adds ChatFrame as change listener and queues the connection start
   */
  public final void attachConnection (Connection connection) {
    // Null or already started connections are skipped, so the controller is not added as listener
    // twice.
    if (connection == null || connection.isStarted()) { 
      return;
    }
    connection.addChangeListener(controller);
    ConnectionHandler.queueStart(connection,false);
  }

  /**
   * Detaches ChatFrame from the destination's connection and queues its stop.
   */
  public final void detachConnection (Destination d) {
    // May create a connection only to stop it.
    Connection c = ConnectionHandler.getOrCreateConnection(d);
    c.removeChangeListener(controller);
    ConnectionHandler.queueStop(c);
  }

  public final void showTopicView () {
    ImManager.debugLog("DEBUG: Topics.showTopicView()");

    // With a view open it is restored and raised; otherwise a new view is registered as topic
    // listener and every subscribed remote topic is connected.
    if (TopicView.getOpenCount() > 0) {
      topicView.setVisible(true);
      topicView.setState(Frame.NORMAL);
      topicView.toFront();
    } else {
      topicView = new TopicView();
      addListener(topicView);
      connectAllTopics();
    }
  }

  public final void refreshTopicView () {
    if (topicView != null) {
      topicView.updatePauseButton();
    }
  }

  //local topics do not need a connection
  public final void connectIfRemote (Topic t) {
    // Topics whose location is "local" get no connection.
    if (((Destination)t).getLocation().equals("local")) {
      return;
    }
    attachConnection(ConnectionHandler.getOrCreateConnection(t));
  }

  private final void connectAllTopics () {
    Topic [] topics = MessageStore.getSubscribedTopics();
    // Null means no subscribed topics, so nothing is connected.
    if (topics == null) { 
      return;
    }
    for (int i = 0 ; i < topics.length; i++) {
      connectIfRemote(topics[i]);
    }
    topics = null;
  }

  /**
   * Detaches the connection of the given destination.
   */
  public final void removeDestination (Destination d) {
    this.detachConnection(d);
  }
}
