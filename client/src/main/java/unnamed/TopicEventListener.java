package unnamed;

/**
 * Receives the TopicEvents of TopicManager.
 */
public interface TopicEventListener {
    /**
     * Called with each event. The event exposes its channel id and type.
     */
    void onTopicEvent(TopicEvent event);
}
