/*
 * Loops until the owning Communicator is stopped, moving the owner from state 1 (online) to state
 * 4 (idle) when the native check reports the user idle, and back when activity returns. The idle
 * wait is reread from the user settings in minutes on every pass. A false result from either
 * native check ends the thread.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.jni.JNILink;

/** Switches the presence status between online and idle */
class IdleCheckThread extends Thread
{
    private final Communicator owner;

    IdleCheckThread( Communicator owner)
    {
        this.owner = owner;
    }
    public final void run()
    {

        ImManager.debugLog( "Started idleCheckThread");
        while (!Communicator.isStopped( owner))
        {
			// A wait of 0 turns idle checking off, so the loop sleeps 120000 ms (two minutes) and
			// reads the setting again, ignoring any exception from the sleep.
			if( ConfigStore.getClientIdleWait( ClientPolicy.getUserSettings()) == 0)
			{
			    // idle checking is off; look again in two minutes
				try
				{
				    Thread.sleep( 120000L);
				}
				catch( Throwable e)
				{
				}
				continue;
			}
			ImManager.debugLog( "STATUS BEFORE isIdle: "+owner.getCurrentStatusText());
			ImManager.debugLog( "\n******************  CHECK IDLE: "+
			    60 * ConfigStore.getClientIdleWait( ClientPolicy.getUserSettings())+" seconds");
			// The setting is in minutes and the native check takes seconds, so a wait of 5 becomes
			// 300.
			if( !JNILink.isIdle( 60 * ConfigStore.getClientIdleWait( ClientPolicy.getUserSettings())))
			{
			    // get out of main while() loop
				ImManager.debugLog( "\n******** GOT BREAK ******");
				break;
			}
			ImManager.debugLog( "STATUS just after isIdle: "+owner.getCurrentState()+" / "+owner.getCurrentStatusText());

			if( !Communicator.isStopped( owner))
			{
			    // Only state 1 is switched to idle, so any other status the user chose is left as
			    // it is.
			    if( owner.getCurrentState() == 1)
			    {
			        ImManager.debugLog ("Reverting to Idle state...");
			        owner.statusPanel.setAway(Communicator.communicatorBundle.getString("Idle"));
			        owner.setCurrentStatus ( 4, Communicator.communicatorBundle.getString("Idle"));
			        ImManager.debugLog ("Finished reverting to Idle state...");
                }
			}
			ImManager.debugLog( "\n******************  CHECK ACTIVE");
			if( !JNILink.isActive())
			{
				break;
			}
			String onlineStatusName = iIM.getCurrentStatus();
			ImManager.debugLog( "Last non-idle status AFTER isActive(): "+onlineStatusName);
			if( !Communicator.isStopped( owner))
			{
			    // The online status is restored only if the owner is still in the idle state this
			    // thread set; a status the user changed in the meantime stays.
			    if( owner.getCurrentState() == 4)
			    {
			        ImManager.debugLog ("Setting online label to: "+onlineStatusName);
			        owner.statusPanel.setOnline(onlineStatusName);
			        owner.setCurrentStatus ( 1, onlineStatusName);
                }
			}
        }
        ImManager.debugLog ("Obsolete dead IdleCheckThread now terminating");
    }

}
