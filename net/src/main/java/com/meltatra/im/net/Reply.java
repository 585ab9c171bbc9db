package com.meltatra.im.net;

import java.io.Serializable;

/**
 * The server's answer to the Request with the same id: a result, or the exception that the call throws.
 */
public class Reply implements Serializable {
    /**
     * Equals the id of the Request it answers.
     */
    public final int id;
    public final Object result;
    /**
     * When not null, the call throws this, and result is not used.
     */
    public final Exception error;

    public Reply(int id, Object result, Exception error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }
}
