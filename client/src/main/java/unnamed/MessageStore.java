package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.text.Collator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Static registry of topics. topicsById holds every known topic, orderedTopics only the subscribed
 * ones, and topicStores the message history of each topic, all keyed or matched by topic UID.
 */
public final class MessageStore extends ImManager {
   private static boolean alertsEnabled = true;
   
   /**
    * Subscribed topics. The alerts topic is at index 0 and the rest are sorted by collator order
    * of their UIDs (see insertIntoOrder).
    */
   private static LinkedList orderedTopics = new LinkedList();
   
   /**
    * Maps a UID to its TopicHistory. Its messages and messageIds vectors are parallel, so index i
    * of one matches index i of the other.
    */
   private static Hashtable topicStores = new Hashtable(10);
   
    /** Stores Topic objects, keyed by topicId */
    private static Hashtable topicsById = new Hashtable(10);
    
    /**
     * Replaced by the UID of the local alerts topic when setAlertsEnabled creates it.
     * shutdownServices does not reset it.
     */
    public static String alertsTopicId = "";
    
    static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");
    
    public static final String alertsLabel = resourceBundle.getString("Alerts");
    public static final String localTopicType = "local";

    /** Id under which configuration changes are announced to the topic views. */
    public static final String DEFAULT_CHANNEL = "default";
    
    
    private static final Collator collator = Collator.getInstance();
   
   static {
      // Runs at class load. With no config nothing is loaded until loadTopics or reinitialize runs
      // again.
      loadTopics();
   }
   
    public static final void reinitialize() {
        // Clearing first drops all message history; loadTopics then rebuilds the tables from
        // config.
        shutdownServices();
        loadTopics();
    }
    

    /** Load subscribed topics into this service. */
    public static final void loadTopics() {
        if (config==null) return;
            
        // just store the topics
        try {
            // Any exception here is only printed. Topics loaded before the failure stay, and
            // alerts are then not set up.
            loadOrderedTopics(config.topics);
            
            // enable alerts if necessary
            setAlertsEnabled(ConfigStore.isTopicAlertChannel(ClientPolicy.getUserSettings()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void addTopics(Topic[] topics) {
      if (topics == null) return;
      
      for (int i = 0; i < topics.length; i++) {
         addTopic(topics[i]);
      }
    }
      
    /** The topics that this user is subscribed to, in order.  The topics
          are stored within their own hashtable, byId. */
    private static final void loadOrderedTopics(Topic[] cachedTopics) {
        if (cachedTopics == null) return;
        
        for (int i = 0; i < cachedTopics.length; i++) {
            // Cached topics are registered and placed in the order without any server subscribe
            // call.
            addTopic(cachedTopics[i]);
            insertIntoOrder(cachedTopics[i]);
        }
    }

   public static final int getTopicCount() {
      return topicsById.size();
   }
   
   public static final void addTopic(Topic topic) {
      putTopic(topic, false);
   }
   
    public static final void forceAddTopics(Topic[] ts) {
        if (ts==null) return;
        for (int i=0;i<ts.length;i++) { forceAddTopic(ts[i]); }
    }
    
     public static final void forceAddTopic(Topic topic) {
        if (topic==null) return;
        putTopic(topic, true);
    }

    public static final void putTopic(Topic topic, boolean force) {
        // Without force, an already registered UID is left as is. With force, the topic is
        // replaced and gets a new, empty TopicHistory, so its earlier messages are discarded.
        // topic must not be null.
        if (!force && topicsById.containsKey(topic.getUID())) { return; } // already added
        
        topicsById.put(topic.getUID(), topic);
        TopicHistory store = new TopicHistory();
        
        // set up storage space for its messages
        topicStores.put(topic.getUID(), store);
    }
   
   /** fetch all site topics */
   public static final void fetchAllTopics() {
      String name = "";
      // fetchTopics already registers what it returns, so this second pass changes nothing for
      // those UIDs. A failed fetch returns null, which addTopics ignores.
      addTopics(fetchTopics(name));
      name = null;
   }
   
   /**
    * Removes a single topic
    */
   public static final void removeTopicById(String topicId) {
      // Only forgets the topic by id. It stays in orderedTopics and keeps its message store;
      // removeTopic drops it everywhere.
      topicsById.remove(topicId);
   }
   
   /**
    * @param topicId topicId
    *
    * @return true if this is a known topicId
    */
   public static final boolean isKnownTopic(String topicId) {
      return topicsById.containsKey(topicId);
   }
   
    /**
     *  Insert this topic at the correct location in the linked list of topics
     *  The alertsChannel is always first.
     */
    private static final void insertIntoOrder(Topic t) {
        String topicId = t.getUID();
        
        // alerts always go first
        if (topicId.equals(alertsTopicId)) { 
            orderedTopics.add(0, t);
            return;
        }
        
        // find the first item it precedes, then insert it right before that item
        Topic firstFollow = null;
        String otherId;
        for (Iterator it = orderedTopics.iterator();it.hasNext();) {
            otherId = ((Topic)it.next()).getUID();
            
            // skip alerts
            if (otherId.equals(MessageStore.alertsTopicId)) { continue; }

            // Ties go before the existing topic. Example: with "a" and "c" in the order, inserting
            // "b" skips "a" (compare < 0) and stops at "c" (compare >= 0), giving a, b, c.
            if (collator.compare(otherId, topicId)>=0) {
                firstFollow = getTopic(otherId);
                break;
            }
        }
            
        // if it comes after them all, then append it.  Otherwise, insert it!
        if (firstFollow != null) {
            int index = orderedTopics.indexOf(firstFollow);
            orderedTopics.add(index, t);
        } else {
            orderedTopics.add(t); 
        }
    }
    
    public static final void subscribeTopic(Topic topic) throws CollaborationException {
        // A topic already in the order is neither subscribed again nor inserted twice.
        if (orderedTopics.contains(topic)) { return; }
        
        // don't subscribe with server for the alerts channel
        if (!topic.getUID().equals(alertsTopicId)) {
            // The topic enters the order only after the server call returns.
            connectionFactory.subscribe(topic, ClientPolicy.getCurrentUser());
        }
         
        // put it in its place
        insertIntoOrder(topic);
    }
    
    public static final void unsubscribeTopic(String topicId) throws CollaborationException {
        Topic topic = getTopic(topicId);
        if (topic==null || !orderedTopics.contains(topic)) { return; }

        // The topic is removed from the order first, then unsubscribed on the server, then its
        // history is cleared. It stays in topicsById.
        orderedTopics.remove(topic);
         
        // don't unsubscribe server for the alerts channel
        if (!topic.getUID().equals(alertsTopicId)) {
            connectionFactory.unsubscribe(topic, ClientPolicy.getCurrentUser());
        }

        clearTopicMessages(topicId);
    }

    public static final boolean isSubscribed(String topicId) {
        // Unknown ids give false.
        return orderedTopics.contains(getTopic(topicId));
    }
      
    public static final String[] getSubscribedIds() {
        String[] result = new String[orderedTopics.size()];
        int i=0;
        for (Iterator it=orderedTopics.iterator();it.hasNext();) {
            result[i++] = ((Topic)it.next()).getUID();
        }
        return result;
    }
    
    public static final Topic[] getSubscribedTopics() {
        Topic[] result = new Topic[orderedTopics.size()];
        int i=0;
        for (Iterator it=orderedTopics.iterator();it.hasNext();) {
            result[i++] = (Topic)it.next();
        }
        return result;
    }
    
    public static final Topic[] getAllTopics() {
        // Includes unsubscribed topics, in Hashtable order, which is unspecified.
        Vector allTopics = toVector(topicsById.elements());
        Topic[] result = new Topic[allTopics.size()];
        
        allTopics.copyInto(result);
        return result;
    }

   public static final Topic getTopic(String topicId) {
     return (Topic) topicsById.get(topicId);
   }
    
    public static final String[] getAllTopicIds() {
        Vector allTopics = toVector(topicsById.keys());
        String[] result = new String[allTopics.size()];
        
        allTopics.copyInto(result);
        return result;
    }
    
    /**
     * Clean up the (few) internal objects.
     */
    public static final void shutdownServices() {
        // alertsTopicId and alertsEnabled keep their values. The next setAlertsEnabled(true)
        // creates a fresh alerts topic because the old id is no longer registered.
        topicStores.clear();
        orderedTopics.clear();
        
        topicsById.clear();
    }

   /**
    * Create a new topic
    */
   public static final boolean createTopic(Topic topic) {
      try {
         // The topic is registered locally only if the server accepts it. It is not subscribed
         // here.
         connectionFactory.addTopic(topic);
    
            addTopic(topic);
             return true;
      } catch (CollaborationException ce) {
          System.out.println(ce);
          return false;
      }
   }
   
   public static final Topic[] fetchTopics(String name) {
      try {
         // On failure the error is printed, null is returned and nothing is registered.
         Topic[] topics = connectionFactory.getTopics(name);

         addTopics(topics);
      
         return topics;
      } catch (CollaborationException ce) {
         System.out.println(ce.getMessage());
         return null;
      }
   }
   
   public static final boolean containsTopic(String topicId) {
      return topicsById.containsKey(topicId);
   }
   
    /** 
     * Fetch the topicMessage associated with this message id.
     * Important: This will return a reference to the original
     * topicMessage in the vector-- not a copy!  Therefore, any
     * changes to such a message should be done with great care!
     */
    public static final Message getTopicMessage(String topicId, String msgId) {
        TopicHistory store = (TopicHistory)topicStores.get(topicId);
        if (store==null) return null;
        
        // messageIds mirrors messages, so this index addresses the matching Message. The first
        // equal id wins.
        int index = store.messageIds.indexOf(msgId);
        if (index<0) return null;
        
        return (Message)store.messages.elementAt(index);
    }
    
   /** 
    * a copy of the array message ids, in order.
    * Fetch the correct topicMessage using getTopicMessage(topicId, msgId).
    */
   public static final String[] getTopicMessageIds(String topicId) {
      TopicHistory store = (TopicHistory)topicStores.get(topicId);
      if (store==null) return null;
      
      // Returns an empty array for a topic with no messages, and null for an unknown topic.
      String[] result = new String[store.messageIds.size()];
      (store.messageIds).copyInto(result);
      
      return result;
   }

    /** 
     * A copy of the message history vector.
     */
    public static final Message[] getTopicMessages(String topicId) {
        TopicHistory store = (TopicHistory)topicStores.get(topicId);
        if (store==null) return null;

        ImManager.debugLog("TopicManager.getTopicMessages(): Topic ID: "+topicId+" - h.topicMessages.size(): "+store.messages.size());
        Message topicMessages[] = new Message[store.messages.size()];
        (store.messages).copyInto(topicMessages);

        return topicMessages;
    }

    public static final void addTopicMessage(String topicId, Message msg, boolean previous) {
        
        ImManager.debugLog("DEBUG: TopicManager.addTopicMessage(): s: "+topicId);

        TopicHistory store = (TopicHistory)topicStores.get(topicId);
        // Messages for an unknown topic are dropped silently.
        if (store==null) { return; }
        
        // previous prepends older history; otherwise the message is appended. Both vectors must
        // change together to keep their indices aligned.
        if (previous) {
            (store.messages).insertElementAt(msg, 0);
            (store.messageIds).insertElementAt(msg.getMsgid(), 0);
        } else {
            (store.messages).addElement(msg);  // append to message store
            (store.messageIds).addElement(msg.getMsgid());  // maintain ids in parallel list (for quicker searches)
        }
        (store.messages).trimToSize();
        (store.messageIds).trimToSize();
    }

    public static final void removeTopicMessage(String topicId, Message messageToRemove) {
        // The topic must have a store, or this throws NullPointerException. removeElement drops
        // only the first equal entry and does nothing if none matches.
        TopicHistory store = (TopicHistory)topicStores.get(topicId);
        (store.messages).removeElement(messageToRemove); // remove from message store
        (store.messageIds).removeElement(messageToRemove.getMsgid()); // maintain ids in parallel list (for quicker searches)
    }
    
    public static final void clearTopicMessages(String topicId) {
        // topicId must have a store, or this throws NullPointerException.
        TopicHistory store = (TopicHistory)topicStores.get(topicId);
        
        (store.messages).removeAllElements();
        (store.messageIds).removeAllElements();
    }

   private static final void deleteTopicOnServer(Topic topic) {
        try {
            // A failure is only printed. The caller has already changed local state.
            connectionFactory.delTopic(topic);
        } catch (CollaborationException ce) {
            System.out.println(ce);
        }
   }
    
    /**
     *
     * @param topic the topic to remove
     */
    public static final void removeTopic(Topic topic) {
        // remove this topic from history, ordered topics, and all topics
        orderedTopics.remove(topic);
        // Local removal happens first and is not undone if the server delete fails.
        topicsById.remove(topic.getUID());
        topicStores.remove(topic.getUID());
        
        // With a worker, the server side is left to a queued TopicTask; otherwise the delete runs
        // on this thread.
        if (worker != null) {
            worker.addRunnable(new TopicTask(topic));
        } else {
            deleteTopicOnServer(topic);
        }
    }
   
    public static final void setAlertsEnabled(boolean enable) {
        alertsEnabled = enable;
        if (alertsEnabled) {
            // create/subscribe to alerts channel
            if (!containsTopic(alertsTopicId)) {
                Topic alertsTopic = new Topic(alertsLabel, localTopicType);

                // add it everywhere
                addTopic(alertsTopic);
                // Must be set before subscribeTopic, so insertIntoOrder puts the topic first and
                // subscribeTopic skips the server call.
                alertsTopicId = alertsTopic.getUID();

                try {
                    subscribeTopic(alertsTopic);
                } catch (CollaborationException ce) {}
            }
        }

        else { // disable alerts (remove them from everywhere)
            // Only a subscribed alerts topic is removed. unsubscribeTopic makes no server call for
            // it and clears its history before removeTopic drops it.
            if (isSubscribed(alertsTopicId)) {
                try {
                    unsubscribeTopic(alertsTopicId);
                } catch (CollaborationException ce) {}
                
                // removing the alerts channel actually, fully removes it!
                removeTopic(getTopic(alertsTopicId));
            }
        }
    }
    
   public static final boolean isAlertsEnabled() {
      return alertsEnabled;
   }
   
   /** remove the topic remotely from the server */
   static final void removeTopicRemotely(Topic removeTopic) {
      deleteTopicOnServer(removeTopic);
   }
   
}
