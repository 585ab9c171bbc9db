package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The buttons and chat menu items of a room view.
 */
class ActionHandler implements ActionListener {
    private final RoomView owner;

    ActionHandler(RoomView owner) {
        this.owner = owner;
    }

    public final void actionPerformed(ActionEvent e) {
        // Sources are compared by identity, so each branch matches only the exact instance held by
        // the view. The side-chat and alert items are fetched from the view on every event.
        Object source = e.getSource();
        if (source == owner.sendButton) {
            owner.onClearClicked(e);
        } else if (source == owner.inviteButton) {
            owner.onInviteClicked(e);
        } else if (source == owner.chatMenuButton) {
            owner.onChatMenuClicked(e);
        } else if (source == owner.clearButton) {
            owner.onClearTranscriptClicked(e);
        } else if (source == owner.moderateButton) {
            owner.onModerateClicked(e);
        } else if (source == owner.exitButton) {
            owner.onUserActionClicked(e);
        } else if (source == RoomView.getSideChatItemOf(owner)) {
            // chat with the users selected in the user list
            owner.sendRoomAction();
        } else if (source == RoomView.getAlertItemOf(owner)) {
            // alert to the users selected in the user list
            owner.sendStatusMessage();
        }
    }
}
