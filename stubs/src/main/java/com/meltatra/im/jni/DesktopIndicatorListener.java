package com.meltatra.im.jni;

import java.awt.event.ActionEvent;

/**
 * Stand-in for the native tray-icon library's listener: clicks on the icon (action command "Left"
 * or "Right") and on its popup menu items (by index).
 */
public interface DesktopIndicatorListener {
    void onDesktopIndicatorMousePressed(ActionEvent e);

    void onDesktopIndicatorMouseDblClicked(ActionEvent e);

    void onDesktopIndicatorPopupClicked(int popupCmd);
}
