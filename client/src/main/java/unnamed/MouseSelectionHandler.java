package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click on a topic moves it across: from the available list it is subscribed, from the
 * subscribed list it is unsubscribed.
 */
class MouseSelectionHandler extends MouseAdapter {
    private final TopicTreePanel owner;

    MouseSelectionHandler(TopicTreePanel owner) {
        this.owner = owner;
    }

    public final void mouseClicked(MouseEvent e) {
        // Single clicks only select, and a triple click also fails this test.
        if (e.getClickCount() != 2) {
            return;
        }
        // The source picks the direction; a click from any other component is ignored.
        if (e.getSource() == owner.topicsList) {
            TopicTreePanel.addSelectedTopic(owner);
        } else if (e.getSource() == owner.subscribedList) {
            TopicTreePanel.removeSelectedTopic(owner);
        }
    }
}
