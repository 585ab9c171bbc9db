package unnamed;

import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 *  Sort of like UserStatusManager, this one keeps track
 *  of "rooms" on the server.
 */

public class RoomManager extends ImManager
{
    /**
     * Rooms keyed by UID; filled from the session configuration when the class loads and rebuilt
     * by reload and refreshFromServer.
     */
    static private Hashtable roomsByUid = new Hashtable(5);
    static private LinkedList pendingLists = new LinkedList();
    static private LinkedList pendingNames = new LinkedList();
    
    // fill the cache from the session configuration when the class loads
    static
    {
        loadFromSession();
    }
    
    /**
      *  Add a new pending list.
    */
    
    static public final void addPendingList(List list)
    {
        pendingLists.add(list);
    }
    
    /**
      *  Get list of pending lists.
      *  @return List
    */
    
    static public final List getPendingLists() { return(pendingLists); }

    
    
    /**
      *  Add a pending name.
    */
    
    static public final void addPendingName(String name)
    {
        pendingNames.add(name);
    }
      
    /**
      *  Get all pending names .
      *  @return List
    */
    
    static public final List getPendingNames()
    {
        return(pendingNames);
    }
    
    /**
    *   reloads all the rooms from the session configuration.
    *   @param removeAll if true - remove all the rooms first
    */    
    static public final void reload(boolean removeAll)
    {
        
        if(removeAll)
        {
            roomsByUid.clear();
        }
        
        loadFromSession();
    }

    /**
      *  Rebuild the room cache from the session configuration.
    */
    
    static public final void loadFromSession()
    {
        // With no configuration the existing cache is kept unchanged.
        if(config != null)
        {
            roomsByUid.clear();
            
            cacheRooms(config.rooms);
            
        }
    }
    
    
    static public final Room findRoom(String roomName)
    {
        Room [] roomList = getAllRooms();
        
        // Matches UIDs of the form "room-name@server" case-insensitively; otherwise falls back to a
        // server search, accepting only an exact single hit.
        String uid = ("room-"+ roomName + "@" + ClientPolicy.getServerName()).toLowerCase();
        int i = 0;
        
        for(i=0;i<roomList.length;i++)
        {
            if(roomList[i].getUID().toLowerCase().equals(uid))
            {
                return(roomList[i]);
            }
        }
        
        
        Room [] temp = searchRooms(roomName +"@" + ClientPolicy.getServerName());
        
        if(temp != null && temp.length == 1)
        {
            return(temp[0]);
        }
        
        return(null);
    }
    
    /**
      *  Cache rooms that are currently on the server.
    */
    
    static public final void refreshFromServer()
    {
        // Locking the table keeps two refreshes from interleaving their clear and fill; other
        // readers and writers do not take this lock.
        synchronized(roomsByUid)
        {
            try
            {
                Room[] iList = connectionFactory.getRooms("*");
                
                // Cleared only after the fetch succeeds, so a failed fetch leaves the old cache in
                // place.
                roomsByUid.clear();
                
                cacheRooms(iList);
            }
            catch(CollaborationException err)
            {
                err.printStackTrace();
                System.out.println("[RooomManager] getRoomsFromServer:" + err.getMessage());
            }
        }
    }
    
    /*
     *  Get room.
     *  @return Room
     */
    
    static public final Room getRoom(String uid)
    {
         return((Room)roomsByUid.get(uid));
    }
    
    /**
     *  Get a key set of roomlist
     *  @return String[] roomlist
     */
    
    static public final String[] getRoomIds()
    {
        Vector values = ImManager.toVector(roomsByUid.keys());
        String[] array = new String[values.size()];
        
        values.copyInto(array);
        
        return(array);
    }
    
  
    /**
     *  Get all cached rooms.
     *  @return Room[]
     */
    
    static public final Room[] getAllRooms()
    {
        Vector values = ImManager.toVector(roomsByUid.elements());
        Room[] array = new Room[values.size()];
        
        values.copyInto(array);
        
        return(array); //as Room[]
    }

    
  
     /**
     *  Add a room to the local cache.
     */
    
    static public final boolean addLocalRoom(String uid, String serverName)
    {
        
        // Returns false and keeps the existing entry for a duplicate UID.
        if (roomsByUid.containsKey(uid))
        {
            return(false);
        }
        
        Room room = new Room(uid, serverName);
        
        cacheRoom(room);
        
        return(true);
    }
    
    
       /**
     *  Create a new room.
     */
    
    
    static public final Room createRoom(String roomName, int roomType)
    {
        try
        {
            Room room;
            
            //check if there already is this room
            if (roomsByUid.containsKey(roomName))
            {
                throw(new Exception("[RooomManager] Room name already in use"));
            }
            
            
            room = new Room(roomName, ClientPolicy.getServerName());
            
            // queue adding it to the server
            worker.addRunnable(new RoomTask(ClientPolicy.getCurrentUser(), room, false, roomType, null));
            
            return(room);
        }
        catch (Throwable thrown)
        {
            // Rethrows the "already in use" exception unchecked, so callers see it without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Same as createRoom, but the task is given the panel to notify.
     */
    static public final Room createRoomWithListener(String roomName, int roomType, RoomListPanel panel)
    {
        try
        {
            Room room;
            
            //check if there already is this room
            if (roomsByUid.containsKey(roomName))
            {
                throw(new Exception("Room name already in use"));
            }
            
            
            room = new Room(roomName, ClientPolicy.getServerName());
            
            // queue adding it to the server
            worker.addRunnable(new RoomTask(ClientPolicy.getCurrentUser(), room, false, roomType, panel));
            
            return(room);
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    
  
     /**
     *  Create a temp new room.
     */
    
    
    static public final Room createTemporaryRoom()
    {
        
        Room room;
        
        room = newTemporaryRoom(ClientPolicy.getServerName());
        
        debugLog( "[RooomManager] Adding Room: " + room.getName());
        
        // queue adding it to the server
        worker.addRunnable(new RoomTask(ClientPolicy.getCurrentUser(), room, true, 6, null));
        
        return(room);
    }
    
    
    
      
     /**
     *  Cache a list of rooms.
     */
    
    static private final void cacheRooms(Room[] roomList)
    { 
        if (roomList == null)
        {
            return;
        }
        
        for (int i = 0; i < roomList.length; i++)
        {
            cacheRoom(roomList[i]);
        }
    }
    
    
    
      
     /**
     *  Internal func to add room to caches.
     */
    
    static private final void cacheRoom(Room room)
    {
        roomsByUid.put(room.getUID(), room);
    }
    
    
    
    /**
     *  Clear the room cache.
     */
    static public final void shutdownServices()
    {
        
        roomsByUid.clear();
        
    }
    
    
    /** 
    *   Get a list of rooms
    *   @param filter   Filter for the room name
    */
    static public final Room[] fetchRooms(String filter)
    {
        try
        {
            Room[] iList = connectionFactory.getRooms(filter);
            
            // Results are added to the cache without clearing it first; null from the server adds
            // nothing.
            cacheRooms(iList);
            
            return iList;
        }
        catch(CollaborationException err)
        {
            System.out.println("[RooomManager] getRoomsFromServer:" + err.getMessage());
            // Returns null on failure, unlike searchRooms callers expecting an empty array.
            return null;
        }
    }
    

    /** 
    *   Search a list of rooms
    *   @param filter   Filter for the room name / servername
    */
    static public final Room[] searchRooms(String filter)
    {
        debugLog( "[RooomManager] searchRooms, filter: " + filter);
        
        try
        {
            Room[] iList = connectionFactory.searchRooms("*", filter);
            
            return(iList);
        }
        catch(CollaborationException err)
        {
            System.out.println("[RooomManager] searchRooms:" + err.getMessage());
            return(null);
        }
    }
    
    /** 
    *   Get a list of managed rooms
    *   @param filter   Filter for the room name / servername
    */
    static public final Room[] getManagedRooms(String filter)
    {
        debugLog( "[RooomManager] getManagedRooms, filter: " + filter);
        
        try
        {
            Room [] iList = connectionFactory.getManagedRooms(filter);
            
            return(iList);
        }
        catch(CollaborationException err)
        {
            err.printStackTrace();
            
            return(null);
        }
    }
    
    /** 
     *  Returns the cached rooms as a new Vector.
     */
    
    static public final Vector getRoomsVector()
    {
        Vector retVal = ImManager.toVector(roomsByUid.elements());
        
        return(retVal);
    }
    
    
    /**
      *  Create a temp room session
    */

    static public final Room newTemporaryRoom(String serverName)
    {
        // A second generator seeded from the first produces the id.
        long random = new Random().nextLong();
        
        Random rand = new Random(random);
        
        // create a random integer
        int id  = rand.nextInt();
        
        // Negates negative ids so the name is a dot followed by digits; Integer.MIN_VALUE stays
        // negative and keeps its minus sign.
        if (id < 0)
        {
            id = id * -1;
        }
        
        return( new Room("."+Integer.toString(id), serverName));

    }
    
    
    /**
      *  Is the room a Temporary room ?
    */
    
    static public final boolean isTemporaryRoom(Room room)
    {
        // An empty name would throw here, since the first character is read without a length
        // check.
        String roomName = room.getName();
        char [] roomNameChars = roomName.toCharArray();
        
        // must start with "."
        if (roomNameChars[0] != '.')
        {
            return(false);
        }

        // rest of digits must be numbers
        for (int i = 1; i < roomNameChars.length; i++)
        {
            if (!Character.isDigit(roomNameChars[i]))
            {
                return(false);
            }
        }
        
        return(true);

    }
    
    private static final boolean addRoomToServerNow(Room room, boolean isTemp, int accessMode)
    {
        try
        {
            
            // Temporary rooms are only created; the ACL step runs for permanent rooms only.
            connectionFactory.addRoom(room, isTemp); // create it first
            
            if (!isTemp)  // create only local room if we have temporary room
            {               
                try
                {
                    // and set its access mode
                    
                    
                    DestinationAccessControlList acl = connectionFactory.getDestinationACL(room);
                    
                    // Set default policy
                    acl.setDefault(accessMode);                    
                    
                    // Queue the ACL update
                    AccessControlUtil.queueDestinationACL(acl, room);
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    System.out.println("[RooomManager] addRoomToServerNow:" + err);
                    return(false);
                }
            }
        }
        catch (CollaborationException err)
        {
            err.printStackTrace();
            System.out.println("[RooomManager] addRoomToServerNow:addRoom " + err);
            
            return(false);
        }
        
        return(true);

    }
    
    
  
    /**
      *  Add room to the server
      *  @param room room to add
      *  @param isTemp is temp room?
      *  @param accessMode default access for the room
    */
    
    static public final void addRoomToServer(Room room, boolean isTemp, int accessMode)
    {
        worker.addRunnable(new RoomTask(ClientPolicy.getCurrentUser(), room, isTemp, accessMode, null));    
    }
    
    
    /**
      *  Deletes a room on the server.
      *  @param room 
    */
    
    private static final void deleteRoomNow(Room room)
    {
        
        // Removed from the cache before the server call, so it stays removed even if deletion
        // fails.
        roomsByUid.remove(room.getUID());
        try
        {
            connectionFactory.delRoom(room);
        }
        catch (CollaborationException err)
        {
            System.out.println("[RooomManager] deleteRoomNow:" + err);
            
        }
    }
    
    
    
    /**
     *  Delete a room
     *  @param room the room to delete
     */
 
    static public final void deleteRoom(Room room)
    {
        // Without a worker the deletion runs synchronously on the caller's thread.
        if (worker != null)
        {
            worker.addRunnable(new RoomRemoveTask(room));
        }
        else
        {        
            deleteRoomNow(room);        
        }
    }
    
    
    /**
     *  Remove a room
     *  @param room the room to remove
     */
 
    static public final void removeRoom(Room room)
    {
        // remove from Room Manager page
        roomsByUid.remove(room.getUID());
        
        if (worker != null)
        {
            worker.addRunnable(new RoomRemoveTask(room));
        }
        else
        {        
            deleteRoomNow(room);
        }        
    }
    
    
 
    /**
      *  Subscribe to a room ( SYNC)
    */
    
    public static final void subscribe(iIMUser user, Room room) throws CollaborationException
    { 
        // Cached only after the subscribe call returns without throwing.
        connectionFactory.subscribe(room, user);
        cacheRoom(room);
    }
    
    /**
      *  Unsubscribe from a room
    */
    
    public static final void unsubscribe(iIMUser user, Room room) throws CollaborationException
    {
        roomsByUid.remove(room.getUID());        
        connectionFactory.unsubscribe(room, user);
    }
    
    
    
  
 
    /** SYNC */    
    static final boolean addRoomSync(Room room, boolean tmp, int accessMode)
    {
        return(addRoomToServerNow(room, tmp, accessMode));
    }
    
    
    /** SYNC */    
    static final void deleteRoomSync(Room room)
    {
        deleteRoomNow(room);
    }
    
    /**
     *  Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast erases the checked type so any Throwable leaves without being
        // declared.
        throw (T) thrown;
    }
    
}
