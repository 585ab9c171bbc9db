package com.sun.im.desktop;

import java.awt.Component;

/**
 * A client window part that hosts bean components.
 */
public interface MessengerContainer {
    MessengerAppContext getAppContext();

    /**
     * The AWT component that hosts this container's bean components.
     */
    Component getComponent();

    void outputError(String text);

    void setServerArchive(boolean archive);

    void disable();
}
