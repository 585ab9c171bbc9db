package com.meltatra.im.jni;

import java.awt.Frame;
import java.awt.Window;

/**
 * Stand-in for the client's native (Windows) helper library. No native library is loaded here:
 * JNI_LOADED and USE_WIN_JNI stay false, so the client takes its pure-Java paths, and each call
 * answers as the library does when it is not loaded.
 */
public final class JNILink {
    /** True once the native library is loaded; never here. */
    public static boolean JNI_LOADED = false;

    /** True while the client may use the Windows native calls; the client can switch it off. */
    public static boolean USE_WIN_JNI = false;

    private JNILink() {
    }

    /** Keeps the window above all others; nothing without the library. */
    public static void alwaysOnTop(Window window, boolean onTop) {
    }

    /** Brings the frame to the front through the window system; nothing without the library. */
    public static void toFront(Frame frame) {
    }

    /** Handle of the active window; 0 without the library. */
    public static long getActiveWindow() {
        return 0;
    }

    /**
     * Waits until the user has been idle for the given seconds; false without the library, which
     * ends the caller's idle watch.
     */
    public static boolean isIdle(int seconds) {
        return false;
    }

    /** Waits until the user is active again; false without the library. */
    public static boolean isActive() {
        return false;
    }

    /** Opens the file with its associated application; -1 (failure) without the library. */
    public static int executeWinApp(String file) {
        return -1;
    }
}
