package com.meltatra.im.jni;

/**
 * Stand-in for the native tray (system notification area) icon. Without the native library no
 * image can be loaded: loadImage answers -1, so the client never shows a tray icon and the other
 * members have nothing to act on.
 */
public class DesktopIndicator {
    public DesktopIndicator(int imageId, String tooltip) {
    }

    /** Id of the loaded image, or -1 if it could not be loaded; always -1 here. */
    public static int loadImage(String file) {
        return -1;
    }

    public static void freeImage(int imageId) {
    }

    public void addDesktopIndicatorListener(DesktopIndicatorListener l) {
    }

    public void removeDesktopIndicatorListener(DesktopIndicatorListener l) {
    }

    /** Items of the icon's popup menu with their styles (1 text, 2 separator). */
    public void setPopupMenu(String[] items, int[] styles, int defaultItem) {
    }

    /** Takes the icon out of the tray. */
    public void hide() {
    }
}
