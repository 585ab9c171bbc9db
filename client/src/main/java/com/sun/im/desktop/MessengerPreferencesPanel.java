package com.sun.im.desktop;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * A bean's page in the settings window; it loads from and saves to the user settings.
 */
public abstract class MessengerPreferencesPanel extends JPanel {
    public abstract String getTitle();

    /**
     * Reads the page's fields from userSettings; savePreferences writes them back into the same
     * Properties.
     */
    public abstract void loadPreferences(Properties userSettings);

    public abstract void savePreferences(Properties userSettings);
}
