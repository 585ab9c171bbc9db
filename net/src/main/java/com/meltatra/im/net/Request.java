package com.meltatra.im.net;

import java.io.Serializable;

/**
 * One call from a ConnectionFactory to the server: the operation (the factory's method name) and its arguments.
 */
public class Request implements Serializable {
    /**
     * Pairs the request with its Reply, so it must differ from the id of every call still waiting.
     */
    public final int id;
    public final String op;
    /**
     * Every argument must be Serializable, or sending the request fails.
     */
    public final Object[] args;

    public Request(int id, String op, Object[] args) {
        this.id = id;
        this.op = op;
        this.args = args;
    }
}
