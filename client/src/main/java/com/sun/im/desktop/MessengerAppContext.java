package com.sun.im.desktop;

import com.sun.im.desktop.util.MNamingContext;

/**
 * What a bean may ask of the client. The client binds its context as "mbean.appcontext".
 */
public abstract class MessengerAppContext {
    /**
     * getAppContext looks up exactly this string, so a context bound under any other name is never
     * found and the lookup returns null.
     */
    public static final String APP_CONTEXT_NAME = "mbean.appcontext";

    /**
     * The bound context, or null before the client has bound one.
     */
    public static MessengerAppContext getAppContext() {
        // The cast throws ClassCastException if something other than a MessengerAppContext is
        // bound under this name.
        return (MessengerAppContext) MNamingContext.lookup(APP_CONTEXT_NAME);
    }

    public abstract String getUserId();

    public abstract String getProperty(String key);

    public abstract String getDisplayName(String userId);

    public abstract void showURL(String url, String target);

    public abstract void setUserPreference(String appName, String profileName, String value);

    public abstract String getUserPreference(String appName, String profileName, String defaultValue);

    /**
     * The listener gets the messages of this content type only.
     */
    public abstract void addMessageListener(String contentType, MessengerMessageListener listener)
            throws MessengerException;

    /**
     * The listener gets every message.
     */
    public abstract void addMessageListener(MessengerMessageListener listener) throws MessengerException;

    public abstract void displayAlert(String from, String subject, String body);
}
