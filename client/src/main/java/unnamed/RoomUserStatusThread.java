package unnamed;

import com.meltatra.im.net.RoomConnection;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

/**
 * Applies one RoomUserEvent to roomView: the moderator list and moderated mode, then the user list
 * and transcript, then fires event type 3.
 */
class RoomUserStatusThread implements Runnable {
    private RoomUserEvent event;
    private RoomView     peerView;
    private final RoomView roomView;


    public RoomUserStatusThread (RoomView roomView, RoomUserEvent event, RoomView peerView)
    {
        this.roomView = roomView;
	this.event = event;
	this.peerView = peerView;
    }

    public final void run() {
	// An unknown UID ends the run here, so nothing is updated and no event is fired.
	iIMPrincipal user = (iIMUser) UserCache.getPrincipalFromUid(event.getUID());
	if( user == null )
	    return;

	/*
	 * for the moderated mode, we keep a list of moderaters.
	 * when a moderater gets online, he will be added to the list.
	 * when a moderater is off line, he will be removed from the list.
	 *
	 * When at least one moderater is on, the conference room operates
	 * in moderated mode. 
	 *
	 * Conversly, when all moderaters are off the conference enters
	 * into un-moderated mode
	 */

	event.getUID();
	RoomConnection rc = event.getRoomConnection();
	String note = event.getNote();
	String status = event.getStatus();

	// canSpeak is only ever set to true in this method, never cleared.
	if( RoomManager.isTemporaryRoom(peerView.getRoom()) || 
	    AccessControlUtil.canManageDestination(peerView.getRoom()) ) {
	    RoomView.setCanSpeakOf(roomView, true);
	}

        // Moderation changes apply only to events from this view's own connection, but the user
        // list and transcript updates below run for every event.
        if (rc == RoomView.getConnectionOf(roomView)) { // make sure the room message is for this room
            if(RoomView.isModeratedOf(roomView) && !RoomView.isModeratingOf(roomView)) { 
                // status must be non-null, since equals is called on it here and below.
                if (note == null && status.equals("on")) {
                    // remove the user from the moderater list
                    for(int i=0; i<RoomView.getReplyTargetsOf(roomView).size(); i++)
                    {
                        iIMPrincipal at = (iIMUser)RoomView.getReplyTargetsOf(roomView).elementAt(i);
                        if( at.getUID().equals( event.getUID()))
                        {
                            RoomView.getReplyTargetsOf(roomView).remove(i);
                            break;
                        }
                    }

                    // An empty list means the last moderator is gone. The compose area is hidden
                    // unless this user can speak anyway.
                    if( RoomView.getReplyTargetsOf(roomView).size() == 0)
                    {
                        RoomView.setModeratedOf(roomView, false);
                        // update chat area
                        RoomView.getChatSessionOf(roomView).updateRoomTitle(RoomView.getRoomOf(roomView), peerView);
                        if( !RoomView.canSpeakOf(roomView) ) {
                            RoomView.setComposeVisibleOf(roomView, false);
                        }
			RoomView.announceNotModeratedOf(peerView);
                    }
                }
            }

	    if(note != null && note.equals("MODERATED")) {
		if(status.equals("on") ) {
		    if(!RoomView.isModeratedOf(roomView) ) {
			// this is the first time we see the moderater
			// gone into moderated mode
			RoomView.announceModeratedOf(peerView);
			// update chat area
			RoomView.getChatSessionOf(roomView).showModerated(peerView);
		    }
		    // There is no duplicate check, so two "on" events add the UID twice. Each removal loop
		    // drops only the first match, so it takes two "off" events to clear it.
		    RoomView.setModeratedOf(roomView, true);
		    RoomView.getReplyTargetsOf(roomView).add(UserCache.getPrincipalFromUid(event.getUID()));
		    if( !RoomView.canSpeakOf(roomView)) {
			RoomView.setComposeVisibleOf(roomView, true);
		    }
		} else if(status.equals("off") ) {
		    // moderater left
		    ImManager.debugLog("RoomView.UserStatusChangeThread.run(): moderation is OFF");
		    //
		    // remove the moderator from the list
                    for(int i=0; i<RoomView.getReplyTargetsOf(roomView).size(); i++)
                    {
                        iIMPrincipal at = (iIMUser)RoomView.getReplyTargetsOf(roomView).elementAt(i);
                        if( event.getUID().equals(at.getUID()))
                        {
                            RoomView.getReplyTargetsOf(roomView).remove(i);
                            break;
                        }
                    }

                    if( RoomView.getReplyTargetsOf(roomView).size() == 0)
                    {
                        RoomView.setModeratedOf(roomView, false);
                        // update chat area
                        RoomView.getChatSessionOf(roomView).updateRoomTitle(RoomView.getRoomOf(roomView), peerView);
                        if( !RoomView.canSpeakOf(roomView) ) {
                            RoomView.setComposeVisibleOf(roomView, false);
                        }
			RoomView.announceNotModeratedOf(peerView);
                    }
		}
	    }
        }

        if (status.equals("on")) {
            RoomView.getUserListPanelOf(roomView).addReceived(user.getUID(), user.getDisplayName());
            if(RoomView.canSpeakOf(roomView) || !RoomView.isConferenceOf(roomView)) {
                RoomView.getTranscriptPanelOf(roomView).userJoined(user.getDisplayName());
            }
        } else if (status.equals("away") ) {
            RoomView.getUserListPanelOf(roomView).addReceived(user.getUID(), user.getDisplayName());
        } else if (status.equals("off")) {
            RoomView.getUserListPanelOf(roomView).setTyping(user.getUID(), false);
            RoomView.getUserListPanelOf(roomView).setStatus(user.getUID(), BuddyListModel.TYPE_NONE);
            RoomView.getTranscriptPanelOf(roomView).userLeft(user.getDisplayName());
        }
        else {
            ImManager.debugLogWithTime(".... UNKNOWN USER STATUS!"+status, true);
        }

        // Fired for every status, including unknown ones.
        roomView.fireEvent(this,
            		   3,
            		   RoomView.getConnectionOf(roomView).getDestination().getUID());

    }
}
