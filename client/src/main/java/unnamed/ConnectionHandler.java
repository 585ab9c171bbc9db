/*
 * Keeps a static list of connections started through this class, next to lookup and creation
 * through the inherited connection factory. Starting and stopping come in two forms: the queue
 * methods wrap the connection in a task and hand it to the inherited worker, while the Now methods
 * do the work on the calling thread. A connection joins the list only after start returns without
 * throwing, and leaves it only after stop succeeds. getConnections hands out an array snapshot of
 * that list, and removeConnection acts on the factory by destination without touching the list.
 */
package unnamed;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.RoomListener;

import java.util.Vector;

public class ConnectionHandler extends ImManager {
    
   /**
    * Connections whose start succeeded; Vector's methods are synchronized, and 4 is only the
    * initial capacity.
    */
   private static Vector connections = new Vector(4);
   
   /////////////////// Connection methods ////////////////////////////////
    
   public static final Connection getOrCreateConnection(Destination dest) {
      // Creation happens only when the factory finds nothing for the destination, so a found
      // connection is returned as is.
      Connection c = connectionFactory.findConnection(dest);
      if (c==null) { c = connectionFactory.createConnection(dest); }
      
      return c;
   }
   
    public static final void queueStart(Connection c, boolean moderated) {
           worker.addRunnable(new StartConnectionTask(c, moderated));
    }
    
    public static final void queuePublicStart(final Connection c, final boolean moderated, final RoomListener rl) {
            worker.addRunnable(new StartPublicConnectionTask(c, moderated, rl));
    }


    /** does the actual startup */
    public static final void startConnectionNow(Connection c, boolean moderated) {
        try {
            ImManager.debugLog("DEBUG: ConnectionManager.startConnectionNow(): c.getName(): "+c.getName()+" - moderated: "+moderated);

            // A moderated start passes "MODERATED" to start; otherwise the no-argument start is
            // used.
            if (moderated) {
                c.start("MODERATED");              
            } else {
                c.start();
            }
            
            // Recorded only after start returns; if start throws, the catch logs it and the
            // connection is never listed.
            connections.addElement(c);
        } catch (Exception e) {
            System.out.println("ConnectionManager.startConnectionNow(): "+e);
        }
    }

    /**
     * This is used when starting a new connection for a public room;
     */
    public static final void startPublicConnectionNow(Connection c, boolean adminquestion, final RoomListener rl) {
        try {
            ImManager.debugLog("   DEBUG: @@START "+c.getName());
                   
            if (adminquestion) {
                c.start("MODERATED");              
            } else {
                c.start();
            }

            // The listener hears roomStarted only after a successful start and listing; on an
            // exception it is not notified.
            connections.addElement(c);
            rl.roomStarted();
        } catch (Exception e) {
            System.out.println("ConnectionManager.startPublicConnectionNow(): "+e);
        }
    }

    
    public static final void queueStop(Connection c) {
           worker.addRunnable(new ConnectionTask(c));
    }
    
    public static final void stopConnectionNow(Connection c) {
        try {
            ImManager.debugLog("   DEBUG: @@STOP "+c.getName());

           c.stop();
           // If stop throws, removal is skipped and the connection stays in the list.
           connections.removeElement(c);
        } catch (Exception e) {
           System.out.println("stopConnectionNow:"+e);
        }
    }

   public static final void removeConnection(Connection c) {
      // Only the factory's entry is dropped; the started-connections list is left as it is.
      connectionFactory.removeConnection(c.getDestination());
   }
   
   public static final Connection[] getConnections() {
      // The array is sized to the current count, so later changes to the list do not affect what
      // the caller holds.
      Connection[] conns = new Connection[connections.size()];
      connections.copyInto(conns);

      return conns;
   }
   
    
}
