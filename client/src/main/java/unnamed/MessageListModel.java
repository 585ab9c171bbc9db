package unnamed;

import com.meltatra.im.net.Message;

import javax.swing.AbstractListModel;

/**
 * List model over the messages of the topic selected in a TopicManagementDialog, shown by their
 * subjects.
 */
class MessageListModel extends AbstractListModel {
    private final TopicManagementDialog owner;

    MessageListModel(TopicManagementDialog owner) {
        this.owner = owner;
    }

    /**
     * Size and elements are read from the dialog on every call, so refresh only has to notify
     * views.
     */
    public final int getSize() {
        return TopicManagementDialog.getMessagesOf(owner).size();
    }

    public final Object getElementAt(int index) {
        // index must lie within the dialog's message vector, and each element must be a Message.
        return ((Message) TopicManagementDialog.getMessagesOf(owner).elementAt(index)).getSubject();
    }

    public final void refresh() {
        fireContentsChanged(this, 0, getSize());
    }
}
