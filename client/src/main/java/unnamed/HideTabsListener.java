package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The "hide tabs" box of the topic settings.
 */
class HideTabsListener implements ItemListener {
    private final TopicSettingsPanel owner;

    HideTabsListener(TopicSettingsPanel owner) {
        this.owner = owner;
    }

    /**
     * Forwards both selection and deselection events unchanged to the panel.
     */
    public final void itemStateChanged(ItemEvent e) {
        owner.onHideTabsToggled(e);
    }
}
