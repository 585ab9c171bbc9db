/*
 * Owns the buddy-list window (a Communicator created on first showBuddyList) and the Windows tray
 * icon, and forwards refresh, status and shutdown requests to the communicator. Most delegates do
 * nothing while the communicator is still null. The tray icon is built in initTrayIcon: the icon
 * resource is written to a file in the user directory, loaded through DesktopIndicator, given a
 * label and popup menu, and wired to a DesktopIndicatorHandler. removeTrayIcon undoes all of that.
 * shutdown saves the window bounds first, then drops the tray icon, then closes the window.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.DesktopIndicator;
import com.meltatra.im.jni.JNILink;
import com.meltatra.im.net.Destination;
import com.meltatra.im.util.FileUtility;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.io.File;
import java.net.URL;

import javax.swing.SwingUtilities;

public class BuddyListController {

    /**
     * Swing client strings, used for the duplicate-room error, the tray popup labels and, when the
     * branding bundle is absent, the tray label.
     */
    static SafeResourceBundle strings = new SafeResourceBundle(
            "com.meltatra.im.client.swing.swing");

    /**
     * Stays null when building the branding bundle throws; initTrayIcon checks for null before
     * using it.
     */
    static SafeResourceBundle brandStrings = null;

    static {
        try {
            brandStrings = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
                    "com.sun.im.desktop.default.brand.brand");
        } catch (Exception e) {
            // the branding bundle is optional
        }
    }

    /**
     * Null until showBuddyList creates it; nothing in this class clears it again.
     */
    private Communicator communicator;

    private ChatFrame mainWindow;

    /**
     * Non-null exactly while an icon is installed, which is what isTrayIconShown reports and what
     * stops initTrayIcon from adding a second icon.
     */
    private DesktopIndicator trayIcon;

    /**
     * Image handle returned by DesktopIndicator.loadImage, where -1 means no image loaded; it is
     * freed in removeTrayIcon.
     */
    private int trayIconId;

    /**
     * Kept so that removeTrayIcon can unregister the same listener instance it registered.
     */
    private DesktopIndicatorHandler trayListener;

    /**
     * Only records the main window; the communicator and the tray icon are created later, by
     * showBuddyList and init/initTrayIcon.
     */
    public BuddyListController(ChatFrame main) {
        trayIcon = null;
        trayIconId = -1;
        trayListener = null;
        mainWindow = main;
    }

    /**
     * Only has effect after showBuddyList has created the communicator; the tray icon is added
     * only on Windows when settings ask for it and none exists yet.
     */
    public final void init() {
        // Reload comes before refreshStatusDisplay, so the status shown reflects the reloaded
        // data.
        if (communicator != null) {
            ImManager.debugLog("DEBUG: BuddyList.<init>: communicator is not null");
            communicator.reload();
            ImManager.debugLog("in BuddyList/init()");
            communicator.refreshStatusDisplay();
        }
        // The tray check does not depend on the communicator, so init can add the icon even before
        // showBuddyList has run.
        if (trayIcon == null && PlatformUtil.isWin()
                && ConfigStore.isUseTray(ClientPolicy.getUserSettings())) {
            initTrayIcon();
        }
    }

    public final void refresh() {
        if (communicator != null) {
            communicator.refresh();
        }
    }

    /**
     * The text is handed to showReconnectingCount; with no communicator the call is dropped.
     */
    public final void setStatus(String s) {
        if (communicator != null) {
            communicator.showReconnectingCount(s);
        }
    }

    public final void revertStatus() {
        if (communicator != null) {
            ImManager.debugLog("in revertPreviousStatus");
            communicator.refreshStatusDisplay();
        }
    }

    
    public final void refreshWindow() {
        if (communicator != null) {
            communicator.showReconnecting();
        }
    }

    /**
     * Bounds are saved while the window is still open, before closeWindow; the tray icon is
     * removed even when no communicator was ever created.
     */
    public final void shutdown() {
        if (communicator != null) {
            communicator.saveBounds();
        }
        removeTrayIcon();
        if (communicator != null) {
            communicator.closeWindow();
        }
    }

    /**
     * Returns false, with no room created, when ChatFrame.canContinue refuses, when a room with
     * the sanitized name already exists, or when creation throws.
     */
    public final boolean addRoom(String name, String desc, int type,
            boolean addCurrentUser) {
        if (!ChatFrame.canContinue()) {
            return false;
        }
        // The sanitized name is the one used for both the duplicate lookup and the creation, so
        // two raw names that sanitize alike count as duplicates.
        name = ImManager.sanitizeFileName(name);
        if (RoomManager.findRoom(name) != null) {
            WindowRegistry.showError(strings
                    .getString("BuddyList_Room_already_exists"));
            return false;
        }
        Destination dest;
        try {
            dest = RoomManager.createRoomWithListener(name, type,
                    Communicator.getRoomPanel());
        } catch (Exception e) {
            e.printStackTrace();
            System.out
                    .println((new StringBuffer())
                            .append("BuddyList / addRoom():").append(e)
                            .toString());
            return false;
        }
        // addCurrentUser is stored on the destination as the string property showuserlist, "true"
        // or "false".
        if (addCurrentUser) {
            dest.setProperty("showuserlist", "true");
        } else {
            dest.setProperty("showuserlist", "false");
        }
        // Only reached after a successful creation, so failed attempts queue no room refresh.
        refreshRooms();
        return true;
    }

    /**
     * Does nothing unless buddy lists are enabled or presence access is allowed. The communicator
     * is created on the first call, and only that first call sets the client state to 2; later
     * calls just show the existing window.
     */
    public final void showBuddyList(boolean firstTimeOnly) {
        ImManager.debugLog("   DEBUG: showBuddyList()");
        if (ImManager.buddyListEnabled || ImManager.ALLOW_PRESENCE_ACCESS) {
            boolean newlyCreated = false;
            if (communicator == null) {
                ImManager.debugLog("   DEBUG: new Communicator()");
                communicator = new Communicator();
                newlyCreated = true;
            }
            WindowRegistry.showWindow(communicator, firstTimeOnly, true);
            if (newlyCreated) {
                ClientState.setState(2);
            }
        }
    }

    public final void refreshRooms() {
        // DeferredNotifier runs later on the AWT event dispatch thread, after events already
        // queued, so callers on any thread return at once.
        SwingUtilities.invokeLater(new DeferredNotifier(this, null));
    }

    /**
     * Static accessor for package code; it returns null before showBuddyList has run.
     */
    static final Communicator getCommunicator(
            BuddyListController controller) {
        return controller.communicator;
    }

    /**
     * Unlike the other delegates these do not check for null, so they must not run before
     * showBuddyList.
     */
    public final void updatePresence(String users[], String pres) {
        communicator.addUsersToGroup(users, pres);
    }

    public final void setCommunicatorVisible(boolean state) {
        communicator.setVisible(state);
    }

    public final void scheduleUpdate() {
        // schedule an update on the worker thread
        ImManager.worker.addRunnable(new DeferredTask(null));
    }

    /**
     * Tray Icon Begin --------------------------------------
     */

    public final void initTrayIcon() {
        // No-op when an icon already exists, when the tray is disabled, or when the native library
        // did not load.
        if ((trayIcon != null) || ImManager.trayDisabled
                || !JNILink.JNI_LOADED) {
            return;
        }
        // The branded icon resource is tried first; the default path is used only when that
        // resource is not found.
        String dfltIconPath = "/com/sun/im/desktop/brand/tray_icon.ico";
        java.net.URL src = (this).getClass().getResource(dfltIconPath);
        if (src == null) {
            dfltIconPath = "/com/sun/im/desktop/default/brand/tray_icon.ico";
            src = (this).getClass().getResource(dfltIconPath);
        }
        // loadImage takes a filesystem path, so the icon bytes are first written to tray_icon.ico
        // in the user directory.
        byte[] trayIconArray = PageLoader.readBytes(src, false);
        File installDir = new File(PathConfig.getUserDir());
        File trayIconFile = new File(installDir, "tray_icon.ico");
        FileUtility.save(trayIconFile, trayIconArray);
        // Load the image
        ImManager.debugLog((new StringBuffer()).append(
                "BuddyList.initTrayIcon(): tray icon absolute path: ").append(
                trayIconFile.getAbsolutePath()).toString());
        trayIconId = DesktopIndicator.loadImage(trayIconFile
                .getAbsolutePath());
        // On a failed load the method returns with trayIcon still null, so isTrayIconShown stays
        // false and a later call can try again.
        if (trayIconId == -1) {
            System.err.println((new StringBuffer())
                    .append("Could not load the image file ").append(
                            trayIconFile.getAbsolutePath()).toString());
            return;
        }
        ImManager.debugLog((new StringBuffer()).append(
                "BuddyList.initTrayIcon(): image loaded: ").append(
                trayIconFile.getAbsolutePath()).toString());
        // The label handed to DesktopIndicator comes from messenger.name when the branding bundle
        // loaded, and from the Swing strings otherwise.
        String imName = null;
        if (brandStrings != null) {
            // get value from brand.properties file if exists
            imName = brandStrings.getString("messenger.name");
        } else {
            // get value from swing.properties file
            imName = strings
                    .getString("IPlanet_Instant_Messenger");
        }
        // add the actual icon to the tray
        ImManager.debugLog("BuddyList.initTrayIcon(): Creating _trayIcon");
        trayIcon = new DesktopIndicator(trayIconId, imName);
        ImManager.debugLog("BuddyList.initTrayIcon(): Adding _trayIcon");
        trayListener = new DesktopIndicatorHandler(this);
        trayIcon.addDesktopIndicatorListener(trayListener);
        ImManager.debugLog("BuddyList.initTrayIcon(): _trayIcon added");
        // Five menu slots; only 0, 2 and 4 get labels, so 1 and 3 stay empty strings.
        String menuItems[] = {
                "", "", "", "", ""
        };
        menuItems[0] = strings
                .getString("mi_traypopup_ShowMessenger");
        menuItems[2] = strings.getString("mi_traypopup_Settings");
        menuItems[4] = strings.getString("mi_traypopup_Exit");
        int styles[] = {
                0, 0, 0, 0, 0
        };
        // Style 1 marks a non-empty label and 2 an empty slot; with the labels above the array
        // becomes {1, 2, 1, 2, 1}, and a label lookup that returned "" would also get 2.
        for (int i = 0; i < styles.length; i++) {
            if (menuItems[i].length() > 0) {
                styles[i] = 1;
            } else {
                styles[i] = 2;
            }
        }
        ImManager.debugLog("BuddyList.initTrayIcon(): Calling setPopupMenu");
        trayIcon.setPopupMenu(menuItems, styles, 0);
        ImManager.debugLog("BuddyList.initTrayIcon(): setPopupMenu returned");
    }

    public final boolean isTrayIconShown() {
        return trayIcon != null;
    }

    /**
     * Ignored off Windows. Unlike init, this does not consult the use-tray setting; it only adds a
     * missing icon or removes a present one.
     */
    public final void setTrayIconVisible(boolean visible) {
        if (!PlatformUtil.isWin()) {
            return;
        }
        if (visible) {
            if (trayIcon == null) {
                // show tray icon
                ImManager
                        .debugLog("BuddyList.setTrayIconVisible(): Try to show tray icon");
                initTrayIcon();
            }
        } else if (trayIcon != null) {
            // hide the tray icon
            ImManager
                    .debugLog("BuddyList.setTrayIconVisible(): Try to hide tray icon");
            removeTrayIcon();
        }
    }

    /**
     * Frees the image, hides the icon and unregisters the listener, then nulls trayIcon so
     * initTrayIcon can build a fresh one; does nothing when no icon exists.
     */
    public final void removeTrayIcon() {
        if (trayIcon != null) {
            DesktopIndicator.freeImage(trayIconId);
            trayIcon.hide();
            trayIcon.removeDesktopIndicatorListener(trayListener);
            trayIcon = null;
        }
    }

    /**
     * Tray Icon End --------------------------------------
     */
}
