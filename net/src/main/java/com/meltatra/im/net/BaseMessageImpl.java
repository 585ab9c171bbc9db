package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.ReadOnlyMessagePart;

import java.util.Hashtable;

/**
 * A collaboration API message over a net Message: the net message is the first (and only stored) part, its body
 * the content and its content type the part's type.
 */
public class BaseMessageImpl extends MessagePartImpl implements ReadOnlyMessage {
    /** The wrapped net message; subclasses that build a message set it themselves. */
    protected Message _message;

    /**
     * _message stays null until a subclass sets it, and every other method reads it.
     */
    public BaseMessageImpl() {
        super(false);
    }

    public BaseMessageImpl(Message m) {
        super(false);
        _message = m;
    }

    /** The body as text: a String as is, the BODY entry of a Hashtable body, else the body's text; null if none. */
    public String getContent() {
        Object body = _message.getBody();
        // A Hashtable without a BODY entry is not unwrapped: the whole table's toString is
        // returned.
        if (body instanceof Hashtable && ((Hashtable) body).get("BODY") != null) {
            body = ((Hashtable) body).get("BODY");
        }
        return body == null ? null : body.toString();
    }

    /** Sets the body; a message without a content type becomes net/text. */
    public void setContent(String content) throws CollaborationException {
        _message.setBody(content);
        // An existing content type is kept. Calling setContentType before setContent is therefore
        // not undone.
        if (_message.getContentType() == null) {
            _message.setContentType("net/text");
        }
    }

    /** The net content type, e.g. net/text. */
    public String getContentType() {
        return _message.getContentType();
    }

    public void setContentType(String contentType) {
        _message.setContentType(contentType);
    }

    public String getMessageId() {
        return _message.getMsgid();
    }

    /** Only "subject" is known. */
    public String getHeader(String header) {
        // The header name is matched ignoring case. Every other header gives null.
        return "subject".equalsIgnoreCase(header) ? _message.getSubject() : null;
    }

    public String getOriginator() {
        Destination from = _message.getFrom();
        return from == null ? null : from.getUID();
    }

    public String[] getRecipients() {
        // Returns one uid per destination, in the order of getTo.
        Destination[] to = _message.getTo();
        String[] uids = new String[to.length];
        for (int i = 0; i < to.length; i++) {
            uids[i] = to[i].getUID();
        }
        return uids;
    }

    public MessagePart[] getParts() {
        // The message is its own single part. With no content, there are no parts at all.
        return getContent() == null ? new MessagePart[0] : new MessagePart[] {this};
    }

    public ReadOnlyMessagePart[] getReadOnlyParts() {
        return getParts();
    }
}
