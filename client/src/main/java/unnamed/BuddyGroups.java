package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the buddy list groups and their members.
 */
public class BuddyGroups
        extends ImManager {
    
    /**
     * All state is static and shared across the client. config, presenceAccess, worker and
     * debugLog come from ImManager.
     */
    static SafeResourceBundle bundle = new SafeResourceBundle(
            "com.meltatra.im.client.manager.manager");
    /**
     * Maps group name to BuddyListGroup. groupNames holds the same names in sorted order and is
     * updated together with this map.
     */
    private static java.util.Hashtable groups =
            new java.util.Hashtable();
    private static java.util.Vector groupNames = new java.util.Vector();
    
    /**
     * Settings layout for a group "My Friends" with two members: custom.My_Friends=My Friends,
     * cust.usr.num.My_Friends=2, custusr.My_Friends0 and custusr.My_Friends1 hold member ids, and
     * cust.grp.expand.My_Friends holds the expansion flag. The count and member prefixes do not
     * start with "custom.", so they are never read as groups.
     */
    public static final String KEY_GROUP_PREFIX = "custom.";
    public static final String KEY_MEMBER_PREFIX = "custusr.";
    public static final String KEY_MEMBER_COUNT_PREFIX = "cust.usr.num.";
    public static final String KEY_EXPANDED_PREFIX = "cust.grp.expand.";
    
    public static final String MY_CONTACTS_GROUP = bundle.getString("My_Contacts");
    
    /**
     * Load the buddy list from the user settings
     */
    public static final void load() {
        loadFromSettings();
    }
    
    /**
     * Flush the existing lists and repopulate it from the userSettings
     */
    public static final void reset(boolean clearList) {
        // With clearList false, the load adds onto the groups already held.
        if (clearList) {
            groups.clear();
            groupNames.clear();
        }
        scheduleLoad();
    }
    
    /**
     * Clear the buddy list
     */
    public static final void clear() {
        groups.clear();
        groupNames.clear();
    }
    
    /**
     * Queue a task to load the buddy list
     */
    public static final void scheduleLoad() {
        // The load runs later on the worker queue, and only with presence access.
        if (ALLOW_PRESENCE_ACCESS) {
            worker.addRunnable(new LoadBuddyListThread());
        }
    }
    
    /**
     * Load groups from settings where groups are stored in the userSettings
     */
    public static final void loadFromSettings() {
        String propertyKey = null;
        String propertyValue = null;
        String group_ID = null;
        
        // Reads go to the clone, so keys removed from config.userSettings inside the loop are
        // still found.
        java.util.Properties properties = (Properties) config.userSettings.clone();
        java.util.Vector unknownUserHandles = new java.util.Vector();
        int numUsers = 0;
        
        java.util.Enumeration propertyKeys = properties.keys();
        
        if (!ALLOW_PRESENCE_ACCESS) {
            debugLog("BuddyListManager.loadBuddyListNow(): no presence access");
            return;
        }
        
        debugLog("BuddyListManager.loadBuddyListNow(): Starting");
        
        // Extract the groups and then the members of each group
        while (propertyKeys.hasMoreElements()) {
            propertyKey = (String) propertyKeys.nextElement();
            // Is it a group???
            if (propertyKey.startsWith(KEY_GROUP_PREFIX)) {
                propertyValue = properties.getProperty(propertyKey);
                // Add the group to the list
                addGroup(propertyValue);
                // Remove group from settings
                config.userSettings.remove(propertyKey);
                
                // The member keys are "custusr." followed by the group name with
                // underscores instead of spaces and the member index; the value
                // is the group element
                
                // Replace all spaces by "_"
                group_ID = propertyValue.replace(' ', '_');
                
                // Try to get the number of users for the group
                numUsers = 0;
                
                String numUsersStr = properties.getProperty(KEY_MEMBER_COUNT_PREFIX + group_ID);
                if (numUsersStr == null) {
                    // A group without a count key stays empty, and its expansion entry is not
                    // read.
                    continue;
                }
                
                // A non-numeric count throws NumberFormatException out of this method.
                numUsers = Integer.parseInt(numUsersStr);
                
                for (int i = 0; i < numUsers; i++) {
                    // Eg: custusr.friends0, custusr.friends1, etc.
                    String memberValue = properties.getProperty(KEY_MEMBER_PREFIX + group_ID + Integer.toString(i));
                    
                    // Remove the user entry; AS WE GO ALONG
                    if (memberValue != null) {
                        // Missing indexes are skipped, so gaps in the member numbering are
                        // allowed.
                        config.userSettings.remove(KEY_MEMBER_PREFIX + group_ID + Integer.toString(i));
                        addMember(propertyValue, memberValue);
                        if (!isGroupKey(memberValue)) {
                            // Plain user ids are collected and resolved together by one
                            // UserCache.getPrincipals call after the loop.
                            unknownUserHandles.addElement(memberValue);
                        }
                    }
                } // End of for loop
                // A missing expansion entry means expanded.
                String isExpanded = properties.getProperty(
                            KEY_EXPANDED_PREFIX + group_ID, "true");
                // This must follow the members, because addMember sets the dirty flag, and that
                // flag is also the expansion state.
                setGroupExpanded(propertyValue,StringUtility.getBoolean(isExpanded));
                config.userSettings.remove(KEY_EXPANDED_PREFIX + group_ID);
                config.userSettings.remove(propertyKey);
                config.userSettings.remove(KEY_MEMBER_COUNT_PREFIX + group_ID);
            }
        }
        
        String[] toRetrieve = new String[unknownUserHandles.size()];
        unknownUserHandles.copyInto(toRetrieve);
        
        UserCache.getPrincipals(toRetrieve);

        // With no stored groups, a default group is created that holds only the current user.
        if (groups.isEmpty()) {
            addGroup(MY_CONTACTS_GROUP);
            addMember(MY_CONTACTS_GROUP, ((iIMPrincipal) config.me).getUID());
        }
        
        // A single group is always shown expanded.
        if (groups.size() == 1){
            setGroupExpanded((String) groupNames.get(0), true);
        }        
        debugLog("BuddyListManager.loadBuddyListNow(): Terminating");
    }
    
    /**
     * Save the buddy lists into properties
     */
    public static final void saveToSettings(final java.util.Properties prop) {
        // Writes the layout that loadFromSettings reads. The expansion flag comes from the group's
        // dirty flag.
        java.util.Enumeration enum1 = groups.keys();
        String name = null;
        String safeName = null;
        
        // Save the buddylist per group
        while (enum1.hasMoreElements()) {
            // Groupwise accounting
            name = (String) enum1.nextElement();
            safeName = name.replace(' ','_');
            BuddyListGroup group = (BuddyListGroup) groups.get(name);
            prop.put(KEY_GROUP_PREFIX + safeName, name);
            prop.put(KEY_EXPANDED_PREFIX + safeName,
                    StringUtility.getBooleanString(group.isDirty()));
            // Now, go through each group membership and add it to the properties
            java.util.List members = group.getMembers();
            // The count includes null members, but only non-null members use an index. That leaves
            // trailing gaps, which the loader skips.
            prop.put(KEY_MEMBER_COUNT_PREFIX + safeName, Integer.toString(members.size()));
            int idx = 0;
            for(iIMPrincipal p : (List<iIMPrincipal>) members) {
                if ( p == null) {
                    continue;
                }
                String id = Integer.toString(idx++);
                if ( p instanceof iIMGroup ) {
                    // The "g:" prefix marks a server group, and isGroupKey detects it on load.
                    // Principals that are neither groups nor users are not written.
                    prop.put(KEY_MEMBER_PREFIX + safeName + id, "g:" +p.getUID());
                    continue;
                }
                if ( p instanceof iIMUser ) {
                    prop.put(KEY_MEMBER_PREFIX + safeName + id, p.getUID());
                    continue;
                }

            }
        } // End of while loop for Buddy Group                   
    }
    
    // -------------------------------- GROUP METHODS ----------------------------------
    
    /**
     * Returns names of groups
     */
    public static final String[] getGroupNames() {
        // Returns a copy in groupNames order, which addGroup and renameGroup keep sorted.
        String[] temp = new String[groupNames.size()];
        groupNames.copyInto(temp);
        return temp;
    }
    
    /**
     * Returns the index of the group.
     */
    public static final int indexOfGroup(String id) {
        return groupNames.indexOf(id);
    }
    
    /**
     * Collapse this particular group
     */
    public static final boolean collapseGroup(String id) {
        return setGroupExpanded(id, false);
    }
    
    /**
     * Expand this particular group
     */
    public static final boolean expandGroup(String id) {
        return setGroupExpanded(id, true);
    }
       
    /**
     * Tells the system that the group is currently expanded (true) or collapsed (false).
     * Returns true if the state changed, otherwise false.
     */
    public static final boolean setGroupExpanded(String groupId, boolean b) {
        // Expansion is stored in the group's dirty flag. An unknown group returns false.
        BuddyListGroup group = (BuddyListGroup) groups.get(groupId);
        if (group != null) {
            // don't update if not changed    
            if ( group.isDirty() == b ) {
                return false;
            }
            debugLog("BuddyListManager.setBuddyListGroupExpansion(): id: "+groupId+
                    "+ setting expansion to: " + b);
            group.setDirty(b);
            return true;
        }
        return false;
    }
    
    /**
     * Toggle expansion or collapse
     */
    public static final void toggleGroup(String id) {
        BuddyListGroup group = (BuddyListGroup) groups.get(id);
        if (group != null) {
            // An unknown id is ignored.
            group.toggleDirty();
        }
    }
    
    /**
     * Checks is this a particular group is expanded
     */
    public static final boolean isGroupExpanded(String id) {
        BuddyListGroup group = (BuddyListGroup) groups.get(id);

        if (group != null) {
            return group.isDirty();
        }
        return false;
    }
    
    /**
     * True if the id is a group.
     */
    public static final boolean isGroupKey(String id) {
        if (id == null) {
            return false;
        }
        // Member ids beginning with "g:" denote server groups, for example "g:eng".
        return id.startsWith( "g:");
    }
    
    /**
     * Returns an array of members in this group sorted by the status.
     */
    public static final iIMPrincipal[] getGroupMembers(String id) {
        
        BuddyListGroup group = (BuddyListGroup) groups.get(id);
        
        // Null for an unknown group. toPrincipalArray also gives null for an empty one.
        if (group == null) {
            return null;
        }
        
        return toPrincipalArray(
                sortByStatus(group.getMembers()));
    }
    
    
    /**
     * Get all users of the group. Group entries will be replaced by the users 
     * in the group.
     * @param id
     * @return all the users on the group. Null if group doesn't exist.
     */
    public static final iIMUser[] getGroupUsers(String id) {
        // Server group members are replaced by their users from ServerGroupManager. A user in
        // several groups appears once per group.
        iIMPrincipal[] members = getGroupMembers(id);
        if(members == null) {
            return null;
        }
        List users = new ArrayList();
        // flat the groups into users
        for(int j = 0; j< members.length; j ++) {
            if (members[j] instanceof iIMGroup) {
                iIMUser[] gu = ServerGroupManager.getGroupUsers((iIMGroup) members[j]);
                if ( gu!= null ) {
                    for( int i =0; i<gu.length;i++) {
                        users.add(gu[i]);
                    }
                }
            } else if(members[j] instanceof iIMUser) {
                users.add(members[j]);
            }
        }
        sortByStatus(users);
        // Returns an empty array, not null, when the group exists but yields no users.
        return (iIMUser[])users.toArray(new iIMUser[users.size()]);
        
        
    }
    
    /**
     * Returns all of the members in the buddy list (considers all groups)
     */
    public static final iIMPrincipal[] getAllMembers() {
        java.util.Enumeration enum1 = groups.keys();
        java.util.Vector list = new java.util.Vector();
        iIMPrincipal[] groupMembers = null;
        
        while (enum1.hasMoreElements()) {
            groupMembers = getGroupMembers((String) enum1.nextElement());
            if ((groupMembers != null) && (groupMembers.length > 0)) {
                for (int i = 0; i < groupMembers.length; i++) {
                    if (!list.contains(groupMembers[i])) {
                        ;
                    }
                    list.add(groupMembers[i]);
                }
            }
        }
        // Null, not an empty array, when no group has members.
        if (list.size() == 0) {
            return null;
        }
        
        iIMPrincipal[] result = new iIMPrincipal[list.size()];
        list.copyInto(result);
        return result;
    }
    
    
    /**
     * Returns the IDs of all members in the buddy list
     */
    public static final String[] getAllMemberIDs() {
        iIMPrincipal[] temp = getAllMembers();
        if ((temp == null) || (temp.length == 0)) {
            return null;
        }
        
        String[] result = new String[temp.length];
        for (int i = 0; i < temp.length; ++i) {
            result[i] = temp[i].getUID();
        }
        
        return result;
    }
    
    
    /**
     * Returns the user IDs of all users in all groups.
     */
    public static final String[] getAllUserIDs() {
        java.util.Enumeration enum1 = groups.keys();
        java.util.Vector list = new java.util.Vector();
        iIMUser[] groupUsers = null;
        
        while (enum1.hasMoreElements()) {
            groupUsers = getGroupUsers( (String)enum1.nextElement());
            if ((groupUsers != null) && (groupUsers.length > 0)) {
                for (int i = 0; i < groupUsers.length; i++) {
                    if (!list.contains(groupUsers[i])) {
                        ;
                    }
                    list.add(groupUsers[i]);
                }
            }
        }
        
        if (list.size() == 0) {
            return null;
        }
        
        String[] results = new String[list.size()];
        for(int i =0 ; i < list.size();i ++) {
            results[i] = ((iIMPrincipal)list.get(i)).getUID();
        }
        return results;
    }
    
    /**
     * Flat list of each group name followed by its members' UIDs. For example, group "A" with u1
     * and u2 gives "A", "u1", "u2". Group order follows the Hashtable.
     */
    public static final String[] getAllGroupAndUserIDs() {
        debugLog("Debug: in getAllGroupsAndUserIDs()");
        
        java.util.Enumeration enum1 = groups.keys();
        java.util.Vector list = new Vector();
        String groupStr = null;
        
        while (enum1.hasMoreElements()) {
            groupStr = (String) enum1.nextElement();
            list.add(groupStr);
            debugLog("Debug: Added group: " + groupStr);
            iIMPrincipal[] groupMembers = getGroupMembers(groupStr);
            if ((groupMembers != null) && (groupMembers.length > 0)) {
                for (int i = 0; i < groupMembers.length; i++) {
                    list.add(groupMembers[i].getUID());
                    debugLog("Debug: Added user: " + groupMembers[i].getUID());
                }
            }
        }
        
        if ((list == null) || (list.size() == 0)) {
            return null;
        }
        
        debugLog("Debug: size is: " + list.size());
        String[] results = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            results[i] = (String) list.elementAt(i);
        }
        return results;
    }
    
    /**
     * Checks whether this element is in the group specified.
     */
    public static final boolean isMemberOf(iIMPrincipal member, String groupID) {
        BuddyListGroup group = (BuddyListGroup) groups.get(groupID);
        if (group == null) {
            return false;
        }
        return group.containsPrincipal(member);
    }
    
    /**
     * Checks whether the id is in the given group
     * @param id the user id
     * @param groupID the group id
     * @return true if the user is in the group false otherwise
     */
    public static final boolean isUserInGroup(String id, String groupID) {
        BuddyListGroup group = (BuddyListGroup) groups.get(groupID);
        if (group == null) {
            return false;
        }
        return group.containsMemberId(id);
    }
    
    // ----------------------------- Model level accessors -----------------------------
    public static final boolean moveMember(final String element, String fromGroup,
            String toGroup) {
        return false;
    }
        
    /**
     * Removes all members of the group
     * @param id - group id to clear.
     */
    public static final void clearGroup(String id) {
        BuddyListGroup group = (BuddyListGroup) groups.get(id);
        if (group == null) {
            return;
        }
        
        group.clear();
    }
    
    /**
     * Add a group to the list of groups.
     */
    public static final void addGroup(String id) {
        // fail silently; a name already present keeps its group and members
        if (id == null || groups.containsKey(id)) {
            return;
        }
        
        // Creates an empty group.
        groups.put(id, new BuddyListGroup());
        groupNames.add(id);
        groupNames = StringUtility.sort(groupNames);
    }
    
    /**
     * Add an object to a group
     */
    public static final void addMember(String id, Object member) {
        // fail silently
        if (id == null || member == null) {
            return;
        }
        
        if (!groups.containsKey(id)) {
            addGroup(id);
        }
        BuddyListGroup group = (BuddyListGroup) groups.get(id);
        if (group == null) {
            return;
        }
        
        // create the member and add it
        // if member is a string assume userid or group id
        PrincipalNameBase m = null;
        // Strings with the "g:" prefix become GroupPrincipal and other strings become
        // PrincipalHolder. Principals are rewrapped by UID. Other member types add nothing.
        if(member instanceof String) {
            String sMember = (String) member;
            if(isGroupKey(sMember)) {
                m = new GroupPrincipal(sMember);
                group.addMember(m);
            } else {
                m = new PrincipalHolder(sMember);
                group.addMember(m);
            }
        } else if (member instanceof iIMPrincipal) {
            String userID = ((iIMPrincipal)member).getUID();
            if(member instanceof iIMGroup) {
                group.addMember(new GroupPrincipal(userID));
            } else {
                group.addMember(new PrincipalHolder(userID));
            }
        }
        
        // since this is a new member, we mark it
        group.setDirty(true);
    }
    
    public static final void addMembers(String id, Object[] members) {
        // members must not be null.
        for (int i = 0; i < members.length; i++) {
            addMember(id, members[i]);
        }
    }
    
    /**
     * Remove the group from the list of groups and from the hash.
     */
    public static final void removeGroup(String name) {
        // An unknown name changes nothing.
        debugLog("BuddyListManager.removeBuddyListGroup(): " + name);
        
        // Remove group id from the vector of ids
        groupNames.remove(name);
        
        // Then remove the group from the hash; [Remove the mapping for the name key]
        BuddyListGroup group = (BuddyListGroup) groups.remove(name);
        group = null;
    }
    
    /**
     * Removes all the members in the vector from the group.
     */
    public static final void removeMembers(final String[] element, String id) {
        if (element == null) {
            return;
        }
        
        for (int i = 0; i < element.length; i++) {
            removeMember(element[i], id);
        }
    }
    
    /**
     * Remove the element from the group
     */
    public static final void removeMember(final String element, String id) {
        // fail silently
        if ((element == null) || (id == null)) {
            return;
        }
        
        BuddyListGroup group = (BuddyListGroup) groups.get(id);
        
        if (group != null) {
            debugLog("BuddyListManager.removeBuddyListGroupMember(): removing element: " +
                    element + " from group: " + id);
            group.removeMember(element);
        }
    }
       
    // -------------------------------- Model level queries ---------------------------------
    
    /**
     * @return true if the object contains the groups specified otherwise false.
     */
    public static final boolean containsGroup(Object group) {
        // fail silently
        if ((group == null) || !(group instanceof String)) {
            return false;
        }
        
        return groups.containsKey((String) group);
    }
    
    /**
     * Change the name of the group.
     */
    public static final void renameGroup(String oldName, String newName) {
        debugLog("BuddyListManager.renameBuddyListGroup(): " + oldName + " to " + newName);
        // fail silently
        if ((oldName == null) || (newName == null) || groups.containsKey(newName)) {
            return;
        }
        // Removing first means an unknown old name leaves everything unchanged.
        BuddyListGroup group = (BuddyListGroup) groups.remove(oldName);
        
        if (group != null) {
            debugLog("BuddyListManager.renameBuddyListGroup(): adding " + newName);
            groups.put(newName, group);
            groupNames.remove(oldName);
            groupNames.addElement(newName);
            groupNames = StringUtility.sort(groupNames);
        }
        
    }
    
    
    /**
     * Sorts the principals: online users and groups first, then offline users.
     */
    public static final List sortByStatus(final List sType) {
        // Online users (available, busy or idle) and all non-user principals go first, offline
        // users after. With showOnlineOnly, users who have a status entry but are not online are
        // dropped. Users with no entry at all are always kept as offline. Entries with a null UID
        // are dropped. The result is a new list.
        Vector online = new Vector();
        Vector offline = new Vector();
        LinkedList orderedList = new LinkedList();
        for (int i = 0; i < sType.size(); i++) {
            iIMPrincipal current = (iIMPrincipal) sType.get(i);
            if (current == null) {
                System.err.println("NULL ELEMENT IN ARRAY");
                continue;
            }
            
            String uid = current.getUID();
            
            if (uid != null) {          // A check to see that the uid is not null
                
                if (current instanceof iIMUser) {
                    ConnectionInfo conInfo = null;
                    conInfo = UserStatusManager.getEntry(uid);

                    if (conInfo == null) { // Not available
                        offline.add(current);
                        continue;
                    }
                    
                    // At present, these 3 states rule our users to be online
                    if (conInfo.isAvailable() || conInfo.isBusy() || conInfo.isIdle()) {
                        online.add(current);
                    } else if (!ImManager.showOnlineOnly) {
                        offline.add(current);
                    }
                    
                } else if (current instanceof iIMPrincipal) {
                    online.add(current);
                }
            }
        }
        StringUtility.sort(online);
        orderedList.addAll(online);
        StringUtility.sort(offline);
        orderedList.addAll(offline);
        debugLog("BuddyListManager.sortByElementStatus(): list.size()=" + sType.size());
        online = offline = null;
        return orderedList;
    }

    /**
     * Sorts the given principals by status; returns null for a null input.
     */
    public static final iIMPrincipal[] sortPrincipalsByStatus(final iIMPrincipal[] input) {
        if (input == null) {
            return null;
        }
        
        // Copied into an ArrayList so sortByStatus works on a list independent of the caller's
        // array.
        List result = sortByStatus(new ArrayList(Arrays.asList(input)));
        debugLog("BuddyListManager.sortByElementStatus(): list.size()=" + result.size());
        return toPrincipalArray(result);
    }

    public static final iIMPrincipal[] toPrincipalArray(List result) {
        // Null for a null or empty list, never an empty array.
        if (result == null || result.size() <= 0) {
            return null;
        }        
        iIMPrincipal[] sorted = new iIMPrincipal[result.size()];

        int i = 0;
        for( Iterator it = result.iterator();it.hasNext();) {
            sorted[i++] = (iIMPrincipal) it.next();
        }
        return sorted;
    }
    
}
