/*
 * Holds an ordered, duplicate-free list of PrincipalNameBase wrappers for one buddy group, plus a
 * dirty flag that callers set or toggle; no member change here touches the flag. Members arrive
 * one at a time through addMember, or as a full replacement through setMembers or setPrincipals,
 * which wraps groups as GroupPrincipal and users as PrincipalHolder. Lookup and removal by id
 * strip a leading "g:" before comparing with getId, so "g:team" and "team" find the same member.
 */
package unnamed;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMUser;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

class BuddyListGroup
{

    /**
     * Vector of PrincipalNameBase; addMember rejects an element equal, by equals through contains,
     * to one already present.
     */
    private Vector buddies;

    private boolean dirty = false;

    public BuddyListGroup()
    {
        buddies = new Vector();
    }

    public final void addMember(PrincipalNameBase pWrapper)
    {
        if (pWrapper == null)
            return;
        if (buddies.contains(pWrapper))
            return;
        buddies.add(pWrapper);
    }

    public final void setMembers(PrincipalNameBase pWrappers[])
    {
        // An empty array keeps the current members instead of clearing them; a null array throws
        // NullPointerException.
        if (pWrappers.length <= 0)
            return;
        buddies.removeAllElements();
        for (int i = 0; i < pWrappers.length; i++)
            addMember(pWrappers[i]);
    }

    public final void setPrincipals(iIMPrincipal principals[])
    {
        if (principals.length <= 0)
            return;
        buddies.removeAllElements();
        // Principals that are neither groups nor users are skipped, so the group can end up with
        // fewer members than the array has entries.
        for (int i = 0; i < principals.length; i++)
            if (principals[i] instanceof iIMGroup)
                addMember(new GroupPrincipal(((iIMGroup) principals[i]).getUID()));
            else
            if (principals[i] instanceof iIMUser)
                addMember(new PrincipalHolder(((iIMUser) principals[i]).getUID()));

    }

    public final void removeMember(String pName)
    {
        ImManager.debugLog((new StringBuffer())
                .append("BuddyListGroup.removeMember(): ").append(pName).toString());
        if (pName == null)
            return;
        if (pName.startsWith("g:"))
            pName = pName.substring(2);
        // Only the first member with a matching id is removed; the break also stops the loop
        // before remove shifts later elements left under the index.
        for (int i = 0; i < buddies.size(); i++)
            if (((PrincipalNameBase) buddies.get(i)).getId().equals(pName))
            {
                ImManager.debugLog((new StringBuffer())
                        .append("BuddyListGroup.removeMember(): removing ").append(pName)
                        .toString());
                buddies.remove(i);
                break;
            }
    }

    public final int size()
    {
        return buddies.size();
    }

    /**
     * Builds a fresh list of the wrapped principals in insertion order, so changing the returned
     * list does not change the group.
     */
    public final List getMembers()
    {
        LinkedList memberNames = new LinkedList();
        for (Iterator iter = buddies.iterator(); iter.hasNext();)
            memberNames
                    .add(((PrincipalNameBase) iter.next()).getPrincipal());

        return memberNames;
    }

    public final boolean containsMemberId(String pName)
    {
        boolean result = false;
        if (pName == null)
            return false;
        if (pName.startsWith("g:"))
            pName = pName.substring(2);
        for (int i = 0; i < buddies.size(); i++)
            if (((PrincipalNameBase) buddies.get(i)).getId().equals(pName))
            {
                result = true;
                break;
            }

        return result;
    }

    public final boolean containsPrincipal(iIMPrincipal p)
    {
        boolean result = false;
        for (int i = 0; i < buddies.size(); i++)
            if (((PrincipalNameBase) buddies.get(i)).getPrincipal().equals(p))
            {
                result = true;
                break;
            }

        return result;
    }

    public final void clear()
    {
        buddies.removeAllElements();
    }

    public final void setDirty(boolean value)
    {
        dirty = value;
    }

    public final void toggleDirty()
    {
        dirty = !dirty;
    }

    public final boolean isDirty()
    {
        return dirty;
    }
}
