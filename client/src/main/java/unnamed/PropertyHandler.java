/*
 * Hands each property change event, unchanged, to the owning compose editor's onPropertyChange,
 * which does all the handling.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property changes of a compose editor.
 */
class PropertyHandler implements PropertyChangeListener {
    private final MessageEditor owner;

    PropertyHandler(MessageEditor owner) {
        this.owner = owner;
    }

    public final void propertyChange(PropertyChangeEvent e) {
        owner.onPropertyChange(e);
    }
}
