/*
 * Waits, retries and asks the user while a ChatFrame's connection is down. Each round sleeps, then
 * reconnects through the frame's doConnect, or, when the stored event says the server closed the
 * connection, treats the loss as a duplicate session. State is shared through ChatFrame's static
 * retryCount, running and connected fields, and the round count appears in the buddy list status.
 * After more than 12 failed rounds a dialog offers to keep trying, relog on or exit.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.net.ConnectionEvent;

import java.awt.Point;

import javax.swing.JOptionPane;

/**
 *  Task for processing connection retries
 */

class ConnectionRetryTask implements Runnable
{
    /**
     * The event is read every round, so its type fixes which path the whole run takes.
     */
    public ConnectionRetryTask(ChatFrame monitor, ConnectionEvent event) 
    {
        this.monitor = monitor;
        this.event = event;
    }
    public final void run() 
    { 
        boolean duplicate=false;

        // Resets the shared state; running stays true until a connect succeeds, a new logon takes
        // over or the user exits.
        ChatFrame.retryCount = 0;
        ChatFrame.running = true;
        ChatFrame.connected = true;

        while (ChatFrame.running)
        {
            // Sleep for 5 seconds
            if (ChatFrame.retryCount <= 12)
            {
                // A round waits 5 seconds here and 3 × 4 seconds after the attempt, 17 in all;
                // once retryCount passes 12 both waits are skipped, so the forced 10000 below
                // reaches the dialog at once.
                try { Thread.sleep(5000); } catch (Exception e) { }
            }

            // Checked after the wait, so a logout during the sleep ends the task before another
            // connect attempt.
            if (ChatFrame.isLoggedOut(monitor))
            {
                break;
            }

            ImManager.connectionFactory.getServerName();

            ConnectionInfo info = UserStatusManager.getEntry(ClientPolicy.getCurrentUid());
            
            System.out.println("INFO IS "+info);


            // A server-closed event never reconnects; pushing the count past 12 makes this same
            // round end in the duplicate-session dialog.
            if (event.getType() == ConnectionEvent.SERVER_CLOSED)
            {                    
                System.out.println(" *********************** DUPLICATE DETECTED");
                
                ChatFrame.retryCount=10000;
                duplicate = true;

                UserStatusManager.shutdownServices();
            }
            else
            {
                ImManager.debugLog( "trying to connect");
                System.out.println( "trying to connect");
                
                // Null means connected; any other result is a failure whose reason getFailureCode
                // reports.
                String ev = ChatFrame.getWindow(monitor).doConnect(ImManager.settings);
                if (ev == null)
                {
                    ChatFrame.running = false;

                    System.out.println("Connected");
                    
                    iIM.refreshBuddyStatus();

                    System.out.println("reverted");

                    iIM.setBuddyListEnabled(false);


                    break;
                }

                else
                {
                    // trying to connect!
                    if (ChatFrame.getWindow(monitor).getFailureCode() == 2)
                    {
                        // Code 2 counts as a failed authentication: with the password marker
                        // tested here, a changed password or a manual logon the client reports it
                        // and exits, otherwise it drops the connections and starts a fresh logon.
                        if ( ((String)ImManager.settings.get("net.password")).startsWith("^^^") || ImManager.passwordChanged || !ImManager.autoLoggedOn )
                        {
                            ChatFrame.running = false;      // authentication failed, exit if is relogged on before
                            String text = ChatFrame.clientBundle.getString("login_failed");
                            JOptionPane.showMessageDialog(ChatFrame.getWindow(monitor), text,
                            ChatFrame.clientBundle.getString("login_failed_title"),
                            JOptionPane.ERROR_MESSAGE);
                            iIM.exit();
                        }
                        else
                        {
                            //  exit the connection retry task
                            
                            ChatFrame.running = false;      // authentication failed, exit if is relogged on before
                            monitor.shutdownConnections();
                            iIM.startLogon(false);
                            break;


                        }
                    }
                    
                }
            }

        for (int i = 0; i < 3; i++) 
        { 
            // Sleep for 4 seconds
            if (ChatFrame.retryCount <= 12)
            {
                try { Thread.sleep(4000); } catch (Exception e) { }
            }
            if (ChatFrame.isLoggedOut(monitor))
            {
                break;
            }
        }
       
            // exit window thread if has been changed status 
            if (! ChatFrame.isLoggedOut(monitor))
            {

                    // Counts the failed round, shown as "(n)". Starting from 0, the 13th failure
                    // makes 13, about 13 × 17 = 221 seconds in, and opens the dialog.
                    ++ChatFrame.retryCount;

                    if (iIM.buddyListManager != null)
                    {
                        iIM.buddyListManager.setStatus("(" + ChatFrame.retryCount + ")");
                    }
                    if (ChatFrame.retryCount > 12)
                    {

                        ChoiceDialog cd = null;

                        //	ask user with a dialog 
                        if (duplicate == false )
                        { 
                            cd = new ChoiceDialog(null, new Point(150, 150),
                              ChatFrame.communicatorBundle.getString("Connection_lost"), 
                              ChatFrame.communicatorBundle.getString("Connection_lost_message"),
                              ChatFrame.communicatorBundle.getString("Keep_trying"), 
                              ChatFrame.communicatorBundle.getString("Exit"), null, true);	
                    
    
                            // Keep trying resets the count to 0 for 13 more rounds; Exit stops the
                            // loop and the client.
                            if (cd.getChoice() == 0) 
                            { 
                                ChatFrame.retryCount = 0;
                                if (iIM.buddyListManager != null)
                                {
                                    iIM.buddyListManager.setStatus("(" + ChatFrame.retryCount + ")");
                                }
                            } 
                            else if (cd.getChoice() == 1)
                            { 
                                ChatFrame.running = false;
                                iIM.exit();
                            }
                        } 
                        else 
                        { 
                            // Duplicate connection, user choices 'exit' or 'relogin'
                            monitor.shutdownConnections();
                    
                            // Connections are shut down before asking, so ReLogon goes through
                            // monitor.reconnect instead of another doConnect round.
                            String msg = ChatFrame.communicatorBundle.getString("You_may_be_running_more_than_one_iIM");
                            
                            cd = new ChoiceDialog(null, new Point(150, 150), 
                            ChatFrame.communicatorBundle.getString("Connection_lost"), msg,
                            ChatFrame.communicatorBundle.getString("ReLogon"), 
                            ChatFrame.communicatorBundle.getString("Exit"), null, true);
                                    
                            if (cd.getChoice() == 0) 
                            { 
                                ChatFrame.running = false;
                                monitor.reconnect();
                            } 
                            else if (cd.getChoice() == 1)
                            { 
                                ChatFrame.running = false;
                                iIM.exit();
                            }
                            // Reset after the dialog; the unchanged event would set it again on
                            // any further round.
                            duplicate = false;
                        }
                       	cd = null;
                    } // retry > max_val
            }
            else     // is stopped needs to exit
            {
                // Logged out: leave without changing the shared flags.
                return;
            }
        }
    }
    ConnectionEvent event; 
    private final ChatFrame monitor;

}
