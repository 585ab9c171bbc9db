package unnamed;

import com.meltatra.im.net.iIMPrincipal;

class GroupPrincipal extends PrincipalNameBase
{
	/** Creates a group object from a uid that may or may not be prefixed
     *  with "g:"; the uid is stored without the prefix.
     */
    public GroupPrincipal(String nameuid)
	{
		// The superclass receives the name as given, possibly with the "g:" prefix. Only uid is
		// stored without it.
		super(nameuid);
        if (nameuid.startsWith("g:"))
			uid = nameuid.substring("g:".length());
		else
			uid = nameuid;
	}
	
    public final iIMPrincipal getPrincipal(){
        // The prefix is put back for the lookup, so the cache is keyed by the prefixed group UID.
        return UserCache.getPrincipalFromUid("g:" + uid);
    }
	
}
