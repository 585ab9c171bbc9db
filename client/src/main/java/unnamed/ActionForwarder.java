package unnamed;

import com.sun.im.desktop.MessengerEventListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventListener;

/**
 * Sits on a bean's button and passes each click or toggle to the bean's listener on a thread of
 * its own, so a slow bean does not hold up the event thread.
 */
class ActionForwarder implements ActionListener, ItemListener {
    /**
     * Each event starts a new thread, so two quick clicks can run the listener at the same time
     * and finish in either order.
     */
    private final EventDispatcher owner;
    private MessengerEventListener listener;

    ActionForwarder(EventDispatcher owner, MessengerEventListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public final void actionPerformed(ActionEvent e) {
        // The cast throws ClassCastException unless the listener's class implements an
        // EventListener type, as MessengerItemListener does through ItemListener.
        new ListenerEventThread(owner, (EventListener) listener, e).start();
    }

    public final void itemStateChanged(ItemEvent e) {
        new ListenerEventThread(owner, (EventListener) listener, e).start();
    }
}
