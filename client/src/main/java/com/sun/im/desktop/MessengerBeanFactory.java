package com.sun.im.desktop;

/**
 * A bean: the client creates it by class name, files it under the locations of getLocations and
 * asks it for a listener per container there.
 */
public abstract class MessengerBeanFactory {
    /** Location bits for getLocations. */
    public static final int MBEAN_LOCATION_COMMUNICATOR = 1;
    /**
     * Each location is its own power of two, so a bean combines several with bitwise OR. For
     * example, chat plus conference is 8 | 16 = 24. A new location needs an unused bit, such as
     * 512, or it would be confused with an existing one.
     */
    public static final int MBEAN_LOCATION_COMM_TAB_CONTACTS = 2;
    public static final int MBEAN_LOCATION_COMM_TAB_CONFS = 4;
    public static final int MBEAN_LOCATION_CHAT = 8;
    public static final int MBEAN_LOCATION_CONFERENCE = 16;
    public static final int MBEAN_LOCATION_RECEIVE_ALERT = 32;
    public static final int MBEAN_LOCATION_COMPOSE_ALERT = 64;
    public static final int MBEAN_LOCATION_RECEIVE_POLL = 128;
    public static final int MBEAN_LOCATION_COMPOSE_POLL = 256;

    /**
     * Runs once the client is logged in.
     */
    public void init() {
    }

    /**
     * Runs when the client shuts the beans down.
     */
    public void close() {
    }

    /**
     * No location: the bean shows no component.
     */
    public int getLocations() {
        return 0;
    }

    /**
     * Null: the container shows no component for this bean.
     */
    public MessengerEventListener getEventListener(MessengerContainer container) {
        return null;
    }

    public void removeEventListener(MessengerEventListener listener) {
    }

    /**
     * Null: the bean has no settings page.
     */
    public MessengerPreferencesPanel getPreferencesPanel() {
        return null;
    }
}
