/*
 * Static entry points that check send privileges for outgoing messages before opening a
 * MessageComposeDialog, and that handle incoming messages by type. Alerts are recorded, shown in a
 * bar and sounded when alerts are enabled, popups open a status dialog, and several other types
 * are only logged or ignored. A privilege denial shows iIM.noPrivilegeMessage and stops before any
 * dialog opens.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;

import java.awt.Point;
import java.util.Vector;

public class NotificationHelper {
    static SafeResourceBundle resources = new SafeResourceBundle("com.meltatra.im.client.swing.swing");

    /**
     * Static, so every instance shares it and each constructor call replaces the previous value.
     */
    private static ChatFrame session;
    
    public NotificationHelper(ChatFrame session) {
        this.session = session;
    }

    public final void onStart() {
    }
    public final void onStop() {
    }
    
    /**
     * Stops silently when ChatFrame.canContinue() is false. Otherwise the recipients are every
     * member from BuddyGroups.getAllMembers() in array order, or null when that call returns null.
     */
    public final static void sendMessage(final Message msg) {
        
        if (!ChatFrame.canContinue()) {
            return;
        }
        
        if (!AccessControlUtil.canSendAlerts()) {
            WindowRegistry.showMessage(iIM.noPrivilegeMessage);
                                                    
            return;
        }
        
        iIMPrincipal[] groupMembers = BuddyGroups.getAllMembers();
        
        Vector to = null;
        if (groupMembers != null) {
            to = new Vector(groupMembers.length);
            for (int i=0;i<groupMembers.length;i++)	       
                to.addElement(groupMembers[i]);
        }
        
        new MessageComposeDialog(msg, to);
    }
    
    /**
     * For msgType 0, each to entry is cast to Topic and checked alone against its location's ACL
     * with the value 6. The first denial or CollaborationException ends the call with no dialog,
     * and an empty to opens the dialog unchecked. Any other type uses the general alert privilege
     * instead, and cc is never checked.
     */
    public final static void sendMessageToDestinations(Vector to, Vector cc, int msgType) {
    	
        if (!ChatFrame.canContinue()) return;
        
        boolean allowable = true;
        
        if (msgType == 0) {
        	// One-element array reused for each topic, so allows[0] is the result for the current
        	// topic.
        	Destination[] topics = new Destination[1];
        	for (int i=0;i<to.size();i++) {
	            topics[0] = (Topic)to.elementAt(i);
				boolean[] allows;
				try {
				    allows = ImManager.connectionFactory.checkDestinationACL(topics[0].getLocation()
				    	, topics, 6);
				}
				catch (CollaborationException e) {
				    System.out.println(e);
				    return;
				}
				
				allowable = allows[0];
				
				if (!allowable) {
					WindowRegistry.showMessage(iIM.noPrivilegeMessage);
					return;
				}
            }
            
            new MessageComposeDialog(to, cc, msgType);
        }
        else {
            if (!AccessControlUtil.canSendAlerts()) {
                WindowRegistry.showMessage(iIM.noPrivilegeMessage);
										
                return;
            }
            
            new MessageComposeDialog(to, cc, msgType);
        }
        
        return;
    }
    
    /**
     * Copies both arrays into Vectors and delegates to the static check; a null array throws
     * NullPointerException.
     */
    public final void sendMessageToPrincipals(iIMPrincipal[] to, iIMPrincipal[] cc, int msgType) {
        
        Vector toTopics = new Vector(to.length);
        for (int i=0;i<to.length;i++) {
        	toTopics.addElement(to[i]);
        }
        
        Vector ccTopics = new Vector(cc.length);
        for (int i=0;i<cc.length;i++) {
        	ccTopics.addElement(cc[i]);
        }
        
        sendMessageToDestinations(toTopics, ccTopics, msgType);
        
        return;
    }
    
    
    /**
     * When alerts are disabled the message is dropped without any action. Otherwise it is recorded
     * as received, its images are saved to the message directory copy, and then it is shown and
     * sounded.
     */
    public final static void showAlertMessage(Message msg) {
    	
    	if (ImManager.alertsEnabled) {
            PathConfig.discardMessage(msg, PathConfig.ACTION_RECEIVE);
            
            MessageSender.saveImages(msg, PathConfig.messageDirCopy);
            
            new InstantMessageBar(msg, 1);
            
            SoundManager.playSound(SoundManager.ALERT);
        }
        
        return;
    }
        
    public static final void showPopup(Message msg) {

    	new MessageStatusDialog(new Point(50,50), msg);
    }
        
        
    public static final void handleDisplayMessage(Message msg) {
    }
        
        
    public static final void logMediaMessage(Message msg) {
    	
        ImManager.debugLog("   DEBUG: ****Getting Media MSG");
    }
        
        
    public static final void handleNoticeMessage(Message msg) {
        return;
    }
        
        
    public static final void handleVoidMessage(Message msg) {
        return;
    }
    
    
    public static final void logUpdateMessage(Message msg) {
    
        ImManager.debugLog("   DEBUG: ****Getting Update Msg");
    }
}
