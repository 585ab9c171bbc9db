package com.sun.im.desktop;

import java.awt.event.ItemListener;

/**
 * A bean listener that the container shows as a toggle button, selected as isSelected says.
 */
public abstract class MessengerItemListener extends MessengerEventListener implements ItemListener {
    /**
     * Starts false, so the toggle button starts unselected until setSelected is called.
     */
    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
