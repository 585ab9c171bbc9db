/*
 * Holds the fields every message kind shares: id, correlation id, content type, subject, body,
 * sender, recipients, dates and flags. The recipients live in a private Vector. addTo grows it,
 * setTo replaces it, and getTo copies it out as an array, so callers never hold the list itself.
 * The id and creation date are set when the object is built, and only the id can be changed later,
 * through setMsgid.
 */
package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

/**
 * A message: a typed body (see the content types net/text, net/html, ...), a sender and recipients. Each message
 * gets a unique id when it is created.
 */
public abstract class Message implements Serializable {
    /**
     * A random UUID string is assigned at construction, so independently created messages
     * practically never share an id unless setMsgid overwrites one.
     */
    private String msgid = UUID.randomUUID().toString();
    private String correlationMsgId;
    private String contentType;
    private String subject;
    private Object body;
    private Destination from;
    /**
     * Raw Vector of Destination objects that starts empty, so getTo returns a zero-length array,
     * not null, before any recipient is added.
     */
    private Vector to = new Vector();
    /**
     * Stamped with the clock at construction; no setter in this class changes it.
     */
    private Date creationDate = new Date();
    private Date expireDate;
    private boolean replyAllowed = true;
    private long refreshRate;
    private boolean archive;

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    /** The id of the message this one answers (replies and poll replies). */
    public String getCorrelationMsgId() {
        return correlationMsgId;
    }

    public void setCorrelationMsgId(String id) {
        correlationMsgId = id;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Destination getFrom() {
        return from;
    }

    public void setFrom(Destination from) {
        this.from = from;
    }

    public void addTo(Destination d) {
        to.addElement(d);
    }

    public void setTo(Destination[] d) {
        // Builds a fresh Vector instead of clearing the old one, and a null array leaves it empty,
        // e.g. setTo(null) followed by getTo() yields length 0.
        to = new Vector();
        for (int i = 0; d != null && i < d.length; i++) {
            to.addElement(d[i]);
        }
    }

    public Destination[] getTo() {
        // Copies into a new array sized to the current count, so writing into the returned array
        // does not alter the recipients.
        Destination[] d = new Destination[to.size()];
        to.copyInto(d);
        return d;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /** The date after which the message is dropped; null for never. */
    public Date getExpireDate() {
        return expireDate;
    }

    public boolean isReplyAllowed() {
        return replyAllowed;
    }

    public void setReplyAllowed(boolean replyAllowed) {
        this.replyAllowed = replyAllowed;
    }

    public long getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(long refreshRate) {
        this.refreshRate = refreshRate;
    }

    /** Whether the server archives this message. */
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public String toString() {
        // Uses the concrete class name, so subclass messages can be told apart; the recipient
        // Vector prints as a bracketed list.
        return getClass().getName() + "[" + msgid + " " + contentType + " from " + from + " to " + to + "]";
    }
}
