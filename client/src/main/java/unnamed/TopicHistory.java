package unnamed;

import java.util.Vector;

/**
 * The messages of one topic, with their ids at the same indexes.
 */
class TopicHistory {
    /**
     * Change both vectors together, so that one index names the same message in both.
     */
    Vector messages = new Vector();
    Vector messageIds = new Vector();
}
