package unnamed;

import javax.swing.UIManager;

/**
 * Installs the Swing look and feel.
 */
public final class LookAndFeelUtil {
    private LookAndFeelUtil() {
    }

    /** Installs the look and feel of the class name. */
    public static final void setLookAndFeel(String className) throws Exception {
        UIManager.setLookAndFeel(className);
    }

    /** The platform's own look and feel. */
    public static final void applyDefault() {
        install(UIManager.getSystemLookAndFeelClassName());
    }

    /** The cross-platform (Metal) look and feel, used on Sun systems. */
    public static final void applySunDefault() {
        install(UIManager.getCrossPlatformLookAndFeelClassName());
    }

    /**
     * A failure is printed and swallowed, so the look and feel already installed stays in place.
     */
    private static void install(String className) {
        try {
            setLookAndFeel(className);
        } catch (Exception e) {
            System.out.println("Failed to set look and feel: " + className + " : " + e);
        }
    }
}
