package com.meltatra.im.net;

import java.io.Serializable;

/**
 * The result of a user search: the principals found and a status (0 ok, 1 partial result, 3 incorrect search
 * argument, 4 search not available, 5 unknown error).
 */
public class UserSearchReply implements Serializable {
    private iIMPrincipal[] principals;
    private int searchStatus;

    public UserSearchReply(iIMPrincipal[] principals, int searchStatus) {
        this.principals = principals;
        this.searchStatus = searchStatus;
    }

    public iIMPrincipal[] getPrincipals() {
        return principals;
    }

    /**
     * A status of 1 means the principals cover only part of the matches, so check it before
     * treating the list as complete.
     */
    public int getSearchStatus() {
        return searchStatus;
    }
}
