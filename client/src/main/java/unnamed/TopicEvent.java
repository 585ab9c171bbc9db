package unnamed;

/**
 * A change on a topic (news channel), sent by TopicManager to its TopicEventListeners.
 */
public class TopicEvent {
    private String channelId;
    private int eventType;
    private String msgId;

    /**
     * The fields are set only here, and the class has no setters, so an event never changes after
     * it is built.
     */
    public TopicEvent(String channelId, int eventType, String msgId) {
        this.channelId = channelId;
        this.eventType = eventType;
        this.msgId = msgId;
    }

    public final String getChannelId() {
        return channelId;
    }

    public final int getEventType() {
        return eventType;
    }
}
