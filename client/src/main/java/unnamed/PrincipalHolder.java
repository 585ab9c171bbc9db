/*
 * Keeps a user name and resolves it to a principal through UserCache on each getPrincipal call.
 */
package unnamed;

import com.meltatra.im.net.iIMPrincipal;

class PrincipalHolder extends PrincipalNameBase
{
    public PrincipalHolder(String userName)
    {
        super(userName);
    }

    public final iIMPrincipal getPrincipal()
    {
        return UserCache.getPrincipalFromUid(userName);
    }
}
