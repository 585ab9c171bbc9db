package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;

/**
 * A part of a collaboration API message.
 */
public class MessagePartImpl implements MessagePart {
    private boolean readOnly;
    private String content;
    /**
     * Stays "net/text" until setContentType is called.
     */
    private String contentType = "net/text";

    /**
     * @param readOnly true for a part of a received message that may not be changed
     */
    public MessagePartImpl(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) throws CollaborationException {
        if (readOnly) {
            throw new CollaborationException("Read-only message part");
        }
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Not guarded by readOnly; only the content of a read-only part is protected.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
