package unnamed;

import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.Frame;
import java.util.Vector;

/**
 * This manages Chat Windows - 1 or more conversation windows within a single
 * Frame. It maintains a list of available frames for usage in case a session
 * is closed or a new chat is started to reuse the existing frame.
 */
public class ChatManager {
	static public SafeResourceBundle swingBundle = new SafeResourceBundle(
		"com.meltatra.im.client.swing.swing");
	static public SafeResourceBundle chatBundle = new SafeResourceBundle(
	 "com.meltatra.im.client.swing.chat.chat");
	private static ChatFrame mainController;

	private static RoomFrame chatFrame = null;
	private static RoomViewContainer roomView = null;

	private static Vector frames = new Vector(2);
	private static Vector views = new Vector(2);

	public ChatManager(ChatFrame delegate) {
		ChatManager.mainController = delegate;
	}

	/**
	 * opens the given room in the chat frame, unless it is already open or
	 * access to it is denied
	 */
	public final void enterRoom(Room targetRoom) {
		if (targetRoom == null) return;

		// targetRoom is dereferenced here, after the null check above.
		ImManager.debugLog("   DEBUG EnterRoom() "+targetRoom.getUID());

		if (!ChatFrame.canContinue())
			return;
			
		if (targetRoom == null) return;

		// Already in this session
		if (ImManager.connectionFactory.findConnection(targetRoom) != null) {
			WindowRegistry.showError(swingBundle.getString("already_in_room"));
			if (chatFrame != null) {
				chatFrame.setState(Frame.NORMAL);
				chatFrame.toFront();				
			}
			return;
		}
		try {
			if (!AccessControlUtil.canReadDestination(targetRoom) ) {
				WindowRegistry.showError(swingBundle.getString("You_do_not_have_access_privilege_to_that")) ;
				return ;
			}
			
		}
		catch (CollaborationException e) {
			WindowRegistry.showError(swingBundle.getString("access_error")) ;
			return ;		
		}

		// The chat frame and roomView must exist before a room is added to it.
		showChatFrame(true);
		
		roomView.addRoom(targetRoom,true);
		roomView.selectRoom(targetRoom.getUID());

	}


	public final static void handleInvite(QueueMsg msg) {

		Object [] rbody = (Object[])((Message)msg).getBody() ;
		StringBuffer rcpts = new StringBuffer() ;
		Destination [] to = ((Message)msg).getTo() ;
		for (int i=0; i < to.length ; i++) {
			rcpts.append(to[i].getUID()+" ") ;
		}
		ImManager.debugLog("handleInviteMsg - rcpts: "+rcpts.toString());


		// The body is expected to be an Object array holding the text at 0 and the Room at 1.
		String text = "Chat Invitation:\n"+ (String) ((Object[])((Message)msg).getBody())[0] ;

		showInvitation((Room)rbody[1],msg);

	}

	public final static void showInvitation(Room room, QueueMsg msg) {
		showChatFrame(false);
		roomView.addRoom(room,false);
		roomView.deliverMessage(room.getUID(),msg);
	}


	/**
	 * starts a private text chat with the given principals
	 */
	public final void startNewChat(iIMPrincipal principal[]) {
		ImManager.debugLog("Chat / startNewChat()");

		if (!ChatFrame.canContinue())
            return;

		showChatFrame(true);

		Room room = RoomManager.newTemporaryRoom(ClientPolicy.getServerName());
		RoomManager.addRoomToServer (room, true, 6) ;
		roomView.addRoom(room,false);
		roomView.updateUsers(principal,room.getUID());
		roomView.selectRoom(room.getUID());
	}

	/**
	 * Find Chat Panel for a given uid
	 **/
	public final RoomView findChatByUid(String uid) {
		RoomView result = null;
		int sz = views.size();
		for (int i=0 ; i < sz ; i++) {
			RoomViewContainer view = (RoomViewContainer)views.get(i);
			Vector p = view.getRoomPanels();
			for (int j=0; j < p.size(); j++) {
				RoomView cp = (RoomView)p.elementAt(j) ;
				if (cp.getRoom().getUID().equals(uid))
					result = cp;
			}
		}
		return result;
	}

	/**
	 * handle MODERATED state change - the message body carries the room UID so the message can be redirected to the
	 * correct panel
	 * 
	 * @param msg
	 *                the moderation message
	 */
	public final void handleModeratedMsg(QueueMsg msg) {
		if (!((Message) msg).getContentType().equals("net/moderated"))
			return;
			
		Object [] b = (Object[])((Message)msg).getBody() ;
		// The body must hold the username at 0 and the room UID at 1; shorter bodies are ignored.
		if (b.length<2) return ;
		
		String roomUID= (String) b[1] ; 
		String username = (String) b[0] ;

		int sz = views.size();
		for (int i=0 ; i < sz ; i++) {
			RoomViewContainer view = (RoomViewContainer)views.get(i);
			Vector p = view.getRoomPanels();
			for (int j=0; j < p.size(); j++) {
				RoomView cp = (RoomView)p.elementAt(j) ;
				if (cp.getRoom().getUID().equals(roomUID)) {
					UserCache.getSenderUser(msg);
					cp.handleIncomingMessage(msg);	
				}
			}
		}
	}

	private final static void showChatFrame(boolean focus) {	
		// A new frame is created every time unless chat tabs are enabled and a frame already
		// exists. The views list is kept parallel to the frames list.
		if (!ConfigStore.isChatTab(ClientPolicy.getUserSettings()) || chatFrame==null) {
			chatFrame = new RoomFrame();
			roomView = chatFrame.getRoomView() ;
			// add frame to list, if not already in list
			if (!frames.contains(chatFrame)) {
				ImManager.debugLog("[Chat] adding Frame");
				frames.add(chatFrame);
				views.add(roomView);
			} else {
				ImManager.debugLog("[Chat] Frame already added !!");
			}	
		}
		chatFrame.setVisible(true);	
		chatFrame.raiseWindow(focus) ;
		if (focus) chatFrame.requestFocus();
	}
	
	/**
	 * call this to remove a frame
	 */
	public final static void removeFrame(RoomFrame frame) {
		views.remove(frame.getRoomView()) ;
		if (frames.remove(frame)) {
			ImManager.debugLog("[Chat] Removing Frame");
		}
	}

	public final void closeAll() {
		// RoomViews
		int removedFrames = 0;
		int sz = views.size() ;
		for (int i=0 ; i < sz; i++) {
			// The index never goes beyond 0, because i - removedFrames stays 0 for each non-null
			// view; the same view is fetched each time and views is cleared afterwards.
			RoomViewContainer view = (RoomViewContainer)views.get(i-removedFrames);
			if (view != null) {
				view.closeAll(false);
				removedFrames++;
			}
		}
		views.removeAllElements();

		// Frames
		sz = frames.size() ;
		removedFrames = 0;
		for (int i=0 ; i < sz; i++) {
			// The offset tracks the removals, so this always reads index 0 as frames shrinks.
			BaseFrame frame = (RoomFrame)frames.get(i-removedFrames);
			if (frame != null) {
				frame.dispose();
				frames.remove(i-removedFrames);
				removedFrames++;
			}
		}			
		// The current frame is disposed again even if it was already in the frames list.
		if (chatFrame != null)
			chatFrame.dispose();
		if (roomView != null)
			roomView.closeAll(false);

		chatFrame = null;
		roomView = null;
	}

	public final void refreshRoom(String uid) {
		if (roomView != null)
			roomView.updateAllRooms(uid);
	}

}
