package com.sun.im.desktop;

import java.awt.event.ActionListener;

/**
 * A bean listener that the container shows as a button.
 */
public abstract class MessengerActionListener extends MessengerEventListener implements ActionListener {
}
