package unnamed;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Properties;

/**
 * Reads and stores a user's settings on the server. With wait the call returns once they are
 * stored; otherwise they are stored on ImManager.worker.
 */
public final class SettingsStore {
    private SettingsStore() {
    }

    /** The user's settings as the server holds them; empty when there are none. */
    public static final Properties loadUserProperties(iIMUser user, String server) {
        ImManager.debugLog("SettingsStore.loadUserProperties(): " + server);
        Properties p = ImManager.connectionFactory.getUserSettings(user);
        return (p != null) ? p : new Properties();
    }

    /** Replaces the user's stored settings with these. */
    public static final void saveSettings(iIMUser user, Properties settings, boolean wait) {
        store(user, settings, false, wait);
    }

    /** Adds these settings to (over) the user's stored ones. */
    public static final void addSettings(iIMUser user, Properties settings, boolean wait) {
        store(user, settings, true, wait);
    }

    private static void store(final iIMUser user, final Properties settings, final boolean merge, boolean wait) {
        // The Properties object is read only when the task runs, so changes made to it before then
        // are stored too.
        Runnable task = new Runnable() {
            public void run() {
                try {
                    ImManager.connectionFactory.saveUserSettings(user, settings, merge);
                } catch (CollaborationException e) {
                    System.out.println(e);
                }
            }
        };
        // With no worker, the store runs on the calling thread even when wait is false.
        if (wait || ImManager.worker == null) {
            task.run();
        } else {
            ImManager.worker.addRunnable(task);
        }
    }
}
