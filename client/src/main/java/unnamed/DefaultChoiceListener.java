package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The access default (0 ALL, 1 NONE): the label over the list says what the listed users are to
 * that default.
 */
class DefaultChoiceListener implements ItemListener {
    private final AccessSettingsPanel owner;

    DefaultChoiceListener(AccessSettingsPanel owner) {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent e) {
        // A selection change also sends a DESELECTED event for the old item; only the SELECTED one
        // updates the label, so it is set once.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        if (owner.defaultChoice.getSelectedIndex() == 0) {
            owner.seeLabel.setText(AccessSettingsPanel.resources.getString("lblSee_text_for_ALL"));
        } else {
            owner.seeLabel.setText(AccessSettingsPanel.resources.getString("lblSee_text_for_NONE"));
        }
    }
}
