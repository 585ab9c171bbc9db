/*
 * Maps each start-up key, compared case-insensitively, onto a static flag or limit in ImManager,
 * WindowRegistry or JNILink, one key per call. A key matching no branch changes nothing.
 */
package unnamed;

import com.meltatra.im.jni.JNILink;
import com.meltatra.im.util.StringUtility;

/**
 * The extra start-up options (see iIM.printExtraDebugUsage). A switch is on unless its value
 * reads as false; options not handled here are ignored.
 */
public final class DebugOptions {
    private DebugOptions() {
    }

    public static final void handleOption(String key, String value) {
        try {
            if (key.equalsIgnoreCase("-debug")) {
                ImManager.debugLogging = isOn(value);
            } else if (key.equalsIgnoreCase("-autoclose")) {
                WindowRegistry.autoClose = isOn(value);
            } else if (key.equalsIgnoreCase("-nojni")) {
                // The flag is inverted, so "-nojni true" turns the native link off.
                JNILink.USE_WIN_JNI = !isOn(value);
            } else if (key.equalsIgnoreCase("-nochatattach")) {
                ImManager.allowAttachments = !isOn(value);
            } else if (key.equalsIgnoreCase("-nomsgattach")) {
                // This option clears both attachments and file transfer, while -nochatattach
                // changes attachments only.
                ImManager.allowAttachments = !isOn(value);
                ImManager.ALLOW_FILE_TRANSFER = !isOn(value);
            } else if (key.equalsIgnoreCase("-maxfilesize")) {
                WindowRegistry.maxFileSizeKB = Long.parseLong(value);
            } else if (key.equalsIgnoreCase("-workercount")) {
                ImManager.workerThreads = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            System.out.println("Bad value for " + key + ": " + value);
        }
    }

    private static boolean isOn(String value) {
        try {
            return StringUtility.getBoolean(value);
        } catch (Exception e) {
            return true;
        }
    }
}
