package unnamed;

import com.meltatra.im.net.iIMPrincipal;

/**
 * A contact list member kept by id; the principal itself is looked up when asked for.
 */
abstract class PrincipalNameBase {
    /** The member's id, without any "g:" group prefix. */
    protected String uid;

    /** The name the member was created from. */
    protected String userName;

    /**
     * uid and userName start equal. A null name makes hashCode and equals throw
     * NullPointerException.
     */
    PrincipalNameBase(String name) {
        this.userName = name;
        this.uid = name;
    }

    public final String getId() {
        return uid;
    }

    public abstract iIMPrincipal getPrincipal();

    /** Two members are the same when they are of one kind and have one id. */
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((PrincipalNameBase) o).uid.equals(uid);
    }

    /**
     * Hashes the id only, which matches equals.
     */
    public int hashCode() {
        return uid.hashCode();
    }
}
