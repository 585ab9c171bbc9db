/*
 * Runnable that removes the given topic through MessageStore.removeTopicRemotely when run.
 */
package unnamed;

import com.meltatra.im.net.Topic;

final class TopicTask implements Runnable {

    private Topic topic;

    public TopicTask(Topic top) {
	topic = top;
    }
    public final void run() {
	MessageStore.removeTopicRemotely(topic);
    }
}
