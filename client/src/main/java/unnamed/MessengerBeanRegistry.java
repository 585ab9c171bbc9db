/*
 * Holds static, process-wide registries of messenger bean factories, message listeners and
 * per-container event dispatchers. setBeanClassNames stores a comma-separated class list that
 * loadBeans later instantiates by reflection, registers and then initializes along with any
 * factories registered earlier. registerBean files each factory under every location key whose bit
 * is set in its location mask. dispatchMessage wraps an incoming message once and hands it first
 * to listeners for its content type, then to generic listeners. createComponent, updateComponents
 * and removeComponents track EventDispatchers per container.
 */
package unnamed;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.Message;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerMessageListener;

import java.awt.Component;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public final class MessengerBeanRegistry {
    /**
     * Location keys are built from this prefix, and sub-locations append segments, so
     * COMM_CONTACTS_TAB_LOCATION is "mbean.comm.tab.contacts".
     */
    public static final String BEAN_PREFIX = "mbean.";
    public static final String COMM_LOCATION = BEAN_PREFIX + "comm";
    public static final String COMM_CONTACTS_TAB_LOCATION = COMM_LOCATION + ".tab.contacts";
    public static final String COMM_CONFS_TAB_LOCATION = COMM_LOCATION + ".tab.confs";
    public static final String CHAT_LOCATION = BEAN_PREFIX + "chat";
    public static final String CONFERENCE_LOCATION = BEAN_PREFIX + "conference";
    public static final String POLL_LOCATION = BEAN_PREFIX + "poll";
    public static final String POLL_COMPOSE_LOCATION = POLL_LOCATION + ".compose";
    public static final String ALERT_LOCATION = BEAN_PREFIX + "alert";
    public static final String ALERT_COMPOSE_LOCATION = ALERT_LOCATION + ".compose";
    
    /**
     * Stays null until setBeanClassNames is called; loadBeans then skips reflective loading and
     * only initializes already registered factories.
     */
    private static String beanClassNames = null;
    /**
     * Maps a location key to a LinkedList of factories, with each factory at most once per
     * location.
     */
    private static HashMap factoriesByLocation = new HashMap();
    /**
     * Every registered factory in registration order; registerBean appends without a contains
     * check, so a factory registered twice is listed twice and loadBeans and closeBeans call it
     * twice.
     */
    private static LinkedList factories = new LinkedList();
    /**
     * Maps a container to the list of EventDispatchers created for it.
     */
    private static Hashtable componentsByContainer = new Hashtable();
    
    /**
     * These listeners receive every dispatched message, whatever its content type.
     */
    private static LinkedList genericListeners = new LinkedList();
    private static HashMap listenersByContentType = new HashMap(); // keyed by content type
    
    /**
     * A null factory is ignored; any exception is printed and swallowed, so callers never see a
     * failure.
     */
    public static final void addFactoryAt(String location, MessengerBeanFactory factory) {
        try {
            if (factory == null) return;
            List v = (List)factoriesByLocation.get(location);
            if (v != null) {
                // An existing list gains the factory only when it is not already present by
                // equals.
                if (!v.contains(factory)) {
                    v.add(factory);
                }
            }
            else {
                // The first factory for a location creates that location's list.
                v = new LinkedList();
                v.add(factory);
                factoriesByLocation.put(location, v);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * No null or duplicate check here, so a listener added twice is called twice per message.
     */
    public static final void addGenericListener(MessengerMessageListener l) {
        ImManager.debugLog("[Bean] adding generic message listener: " + l);
        genericListeners.add(l);
    }
    
    public static final void addMessageListener(String contentType, MessengerMessageListener l) {
        try {
            // Null listeners are ignored; a listener already in the content type's list is not
            // added again.
            if (l == null) return;
            
            List v = (List)listenersByContentType.get(contentType);
            if (v != null) {
                if (!v.contains(l)) {
                    v.add(l);
                }
                ImManager.debugLog("[Bean] Added new listener for " + contentType);
            }
            else {
                v = new LinkedList();
                v.add(l);
                listenersByContentType.put(contentType, v);
                ImManager.debugLog("[Bean] created new listener list for " + contentType);

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static final void dispatchMessage(Message msg) {
        // A single wrapper instance is passed to every listener, and its content type is the key
        // used for the lookup below.
        BaseMessageImpl baseMessage = new BaseMessageImpl(msg);
        String contentType = baseMessage.getContentType();
        
        ImManager.debugLog("[Bean] Processing Message of type " + msg.getContentType());
        
        List v = (List)listenersByContentType.get(contentType);
        if (v != null) {
            // content-type listeners that are not also generic listeners go first
            
            ImManager.debugLog("[Bean] found listener list of size " + v.size());

            Iterator iter = v.iterator();
            while (iter.hasNext()) {
            	MessengerMessageListener l = (MessengerMessageListener) iter.next();
                // Listeners that are also generic are skipped here so they get the message exactly
                // once, in the generic pass: a listener registered for "text/plain" and as generic
                // receives one call.
                if (!genericListeners.contains(l)) {
                   ImManager.debugLog("[Bean] found listener: " + l);
                   l.onMessage(baseMessage);
                }
            }
        }

        // Generic listeners run after the type-specific ones, and also when no list exists for the
        // content type.
        Iterator iter = genericListeners.iterator();
        while (iter.hasNext()) {
        	MessengerMessageListener l = (MessengerMessageListener) iter.next();
			ImManager.debugLog("[Bean] found listener: " + l);
        	l.onMessage(baseMessage);
        }
        
    }
    
    /**
     * Only stores the names; nothing is loaded until loadBeans runs.
     */
    public static final void setBeanClassNames(String names) {
        ImManager.debugLog("[Bean] init: "+names);
        beanClassNames = names;
    }
    
    public static final void loadBeans() {
        // load beans
        ImManager.debugLog("[Bean] Loading beans");
        if (beanClassNames != null) {
            // Tokens are split on commas and trimmed, so "a.B, c.D" yields "a.B" and "c.D".
            StringTokenizer st = new StringTokenizer(beanClassNames, ",");
            while (st.hasMoreTokens()) {
                String c = st.nextToken().trim();
                try {
                    // Needs a public no-argument constructor; a missing class or a class that is
                    // not a factory is logged and skipped, and the remaining names still load.
                    MessengerBeanFactory factory = (MessengerBeanFactory)Class.forName(c).newInstance();
                    ImManager.debugLog("[Bean] Loaded Bean: " + c);
                    registerBean(factory);
                } catch (Exception e) {
                    System.err.println("[Bean] Failed to load " + c + " - " + e.toString());
                }
            }
            
        }
        
        // init runs only after all names are loaded, on every factory in the list, including ones
        // registered directly before loadBeans.
        Iterator iter = factories.iterator();
        while (iter.hasNext()) {
            MessengerBeanFactory factory = (MessengerBeanFactory)iter.next();
            factory.init();
        }
    }
    
    public static final void registerBean(MessengerBeanFactory factory) {
        factories.add(factory);
        // A mask with several bits set files the factory under several keys; a zero mask leaves it
        // only in the all-factories list.
        int locations = factory.getLocations();
        
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMMUNICATOR) != 0) {
            addFactoryAt(COMM_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONTACTS) != 0) {
            addFactoryAt(COMM_CONTACTS_TAB_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONFS) != 0) {
            addFactoryAt(COMM_CONFS_TAB_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_CHAT) != 0) {
            addFactoryAt(CHAT_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_CONFERENCE) != 0) {
            addFactoryAt(CONFERENCE_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_ALERT) != 0) {
            addFactoryAt(ALERT_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_ALERT) != 0) {
            addFactoryAt(ALERT_COMPOSE_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_POLL) != 0) {
            addFactoryAt(POLL_LOCATION, factory);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_POLL) != 0) {
            addFactoryAt(POLL_COMPOSE_LOCATION, factory);
        }
    }
    
    public static final List getFactories(String location) {
        // Returns the live registry list, or null when no factory was filed at this location.
        return (List)factoriesByLocation.get(location);
    }
    
    public static final List getAllFactories() {
        return factories;
    }
    
    /**
     * Calls close in registration order but leaves both factory lists intact.
     */
    public static final void closeBeans() {
        Iterator iter = factories.iterator();
        while (iter.hasNext()) {
            MessengerBeanFactory factory = (MessengerBeanFactory)iter.next();
            factory.close();
        }
    }
    
    public static final EventDispatcher createComponent(MessengerContainer c, MessengerBeanFactory f, Component cmp) {
        // A new dispatcher is built on every call, stored under its container and returned to the
        // caller.
        EventDispatcher dispatcher = new EventDispatcher(c, f, cmp);
        ImManager.debugLog("[Bean] new component");
        
        List v = (List)componentsByContainer.get(c);
        if (v != null) {
            if (!v.contains(dispatcher)) {
                v.add(dispatcher);
            }
        }
        else {
            v = new LinkedList();
            v.add(dispatcher);
            componentsByContainer.put(c, v);
        }
        
        return dispatcher;
    }
    
    public static final void removeComponents(Object c) {
        // The container's entry is removed before its dispatchers drop their listeners; Hashtable
        // rejects a null key with a NullPointerException.
        List v = (List)componentsByContainer.remove(c);
        if (v != null) {
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                ((EventDispatcher) iter.next()).removeListener();
            }
        }
    }
    /**
     * Keeps the mapping and re-adds each dispatcher's listener; after removeComponents for the
     * same container this finds nothing.
     */
    public static final void updateComponents(Object c) {
        List v = (List)componentsByContainer.get(c);
        if (v != null) {
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                ((EventDispatcher) iter.next()).addListener();
            }
        }
    }
    
}
