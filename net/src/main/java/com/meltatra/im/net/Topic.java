package com.meltatra.im.net;

/**
 * A news topic; its UID is name@location. The location "local" marks a topic kept by the client only.
 */
public class Topic extends Destination {

    public Topic(String name, String location) {
        super(name, location);
    }

    /**
     * No prefix, so the topic "news" at location "local" has the UID "news@local".
     */
    public String getUID() {
        return getFQName();
    }
}
