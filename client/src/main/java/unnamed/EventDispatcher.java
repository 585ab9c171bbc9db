/*
 * Binds one Swing component to a MessengerEventListener that a bean factory supplies for a
 * container. The listener is fetched in the constructor. addListener wraps it in an
 * ActionForwarder and registers that wrapper on a JButton or JToggleButton, and removeListener
 * undoes this and hands the listener back to the factory. The label, image, icon and tooltip
 * getters pass through to the listener and return null when the factory supplied none.
 */
package unnamed;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

public class EventDispatcher {

        public MessengerContainer container;
        public MessengerBeanFactory beanFactory;
        public Component component;
        /**
         * Null when the factory has no listener for the container; addListener and every getter
         * check this before using it.
         */
        public MessengerEventListener eventListener = null;
        /**
         * Holds the ActionForwarder wrapper, which is cast to ActionListener or ItemListener on
         * registration and removal.
         */
        public EventListener actionOrItemListener = null;
        public ActionListener actionListener = null;
        public ItemListener itemListener = null;

        public EventDispatcher(MessengerContainer container, MessengerBeanFactory beanFactory, Component component) {
            this.container = container;
            this.beanFactory = beanFactory;
            this.component = component;
            eventListener = this.beanFactory.getEventListener(this.container);
        }

        public final void addListener() {
            if (eventListener !=null) {
                // The wrapper is created even when neither branch below matches; in that case
                // nothing is registered.
                actionOrItemListener = new ActionForwarder(this,eventListener);
                // A JButton is paired only with an ActionListener and a JToggleButton only with an
                // ItemListener; any other pairing leaves the component unbound.
                if ((eventListener instanceof ActionListener) && (component instanceof JButton)) {
                    ((JButton)this.component).addActionListener((ActionListener)actionOrItemListener);
                } else if ((eventListener instanceof ItemListener) && (component instanceof JToggleButton)) {
                    ((JToggleButton)this.component).addItemListener((ItemListener)actionOrItemListener);
                }
            }
        }

        /**
         * Which interface is removed depends only on the component type, not on what addListener
         * actually registered.
         */
        public final void removeListener() {
            if ((component instanceof JButton)) {
               ((JButton)this.component).removeActionListener((ActionListener)actionOrItemListener);
            }  else if ((component instanceof JToggleButton)) {
                ((JToggleButton)this.component).removeItemListener((ItemListener)actionOrItemListener);
            }
            // The factory is always told to drop the listener, even when it is null.
            beanFactory.removeEventListener(eventListener);
        }

        public final void enable() {
            component.setEnabled(true);
        }

        public final void disable() {
            component.setEnabled(false);
        }

        public final String getLabel() {
            if (eventListener!=null) {
                return eventListener.getLabel();
            } else {
                return null;
            }
        }

        public final String getImage() {
            if (eventListener!=null) {
                return eventListener.getImage();
            } else {
                return null;
            }
        }

        public final ImageIcon getIcon() {
            if (eventListener!=null) {
                // The listener's getIcon is called twice, once for the log line and once for the
                // return value; getToolTipText below does the same.
                ImManager.debugLog("MBeanRecord.getIcon(): returning: " + eventListener.getIcon());
                return eventListener.getIcon();
            } else {
                return null;
            }
        }

        public final String getToolTipText() {
            if (eventListener!=null) {
                ImManager.debugLog("MBeanRecord.getToolTipText(): returning: " + eventListener.getToolTipText());
                return eventListener.getToolTipText();
            } else {
                return null;
            }
        }

}
