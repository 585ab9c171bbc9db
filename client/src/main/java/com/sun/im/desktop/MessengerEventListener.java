package com.sun.im.desktop;

import javax.swing.ImageIcon;

/**
 * What a bean hands a container for one of its components: label, image, icon and tool tip.
 * A null value leaves the component without it.
 */
public abstract class MessengerEventListener {
    /**
     * Subclasses override only the getters they need, because every default returns null.
     */
    public String getLabel() {
        return null;
    }

    public String getImage() {
        return null;
    }

    public ImageIcon getIcon() {
        return null;
    }

    public String getToolTipText() {
        return null;
    }
}
