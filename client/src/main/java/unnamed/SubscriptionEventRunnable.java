/*
 * Applies one TopicEvent to a TopicView's tabs when run, choosing the action by event type code.
 * Type 0 adds a tab for the channel, 1 removes it, 2 marks a new message, and 5 updates the alerts
 * tab for the default channel and reloads the bulletin. The open-topic list comes from the static
 * TopicView.getOpenTopicIds, which takes no view argument.
 */
package unnamed;

/**
 * a simple Runnable used to process subscription events
 */

class SubscriptionEventRunnable implements Runnable {
	private TopicEvent event;
	private final TopicView topicView ;

	public SubscriptionEventRunnable(TopicView parent,TopicEvent event) {
		this.topicView = parent ;
		this.event = event;
	}

	public final void run() {
		ImManager.debugLog("DEBUG TopicView.SubscriptionEventRunnable(): Channel id: "
			 + event.getChannelId() + " - Event type: "
			 + event.getEventType());

		String topicId = event.getChannelId();

		/** SUBSCRIBE: */
		if (event.getEventType() == 0) {
			// The topic already has a tab, so a repeated subscribe does nothing.
			if (TopicView.getTabTopicIds(topicView).contains(topicId))
				return;

			// add new tab
			TopicView.addTabFor(topicView,topicId);

		}
		/** UNSUBSCRIBE: */
		else if (event.getEventType() == 1) {
			TopicView.getOpenTopicIds().removeElement(topicId);
			TopicView.removeTabFor(topicView,topicId);

		} else if (event.getEventType() == 2) {
			// A new message is handled only for a topic that has a tab, and only while the topic
			// is not already in the open list.
			if (!TopicView.getTabTopicIds(topicView).contains(topicId))
				return;

			if (!TopicView.getOpenTopicIds().contains(topicId)) {
				TopicView.getOpenTopicIds().addElement(topicId);
				if (topicId != MessageStore.DEFAULT_CHANNEL) {
					/** show something to user that a new topic message arrived */
					SoundManager.playSound(SoundManager.ALERT_TPC); // audible effect
					topicView.resetBlinking();
					// After resetBlinking, the alert is set on the tab of every open topic, not
					// just this one; indexOf maps each topic to its tab position.
					for (int i = 0; i < TopicView.getOpenTopicIds().size(); i++) {
						String openTopicId = (String) TopicView.getOpenTopicIds().elementAt(i);
						int index =
							 TopicView.getTabTopicIds(topicView).indexOf(openTopicId);
						ImManager
							 .debugLog("TopicView.SubscriptionEventRunnable(): Event is NEWTOPICMESSAGE, trying to blink: "
								+ openTopicId + " at index:" + index);
						topicView.tabbedPane.setAlertAt(index, true);
					}

				}
			}
		}
		// no action for event types 3 and 4
		else if (event.getEventType() == 3) {
		} else if (event.getEventType() == 4) {
		} else if (event.getEventType() == 5) {
			if (event.getChannelId().equals(MessageStore.DEFAULT_CHANNEL)) {
				if (MessageStore.isAlertsEnabled()) {
					// The alerts tab is put at index 0 when alerts are on, subscribed and not yet
					// shown; with alerts off it is removed.
					if (MessageStore.isSubscribed(MessageStore.alertsTopicId)
						 && !TopicView.getTabTopicIds(topicView).contains(MessageStore.alertsTopicId)) {
						TopicView.addTabAtFor(topicView,
							MessageStore.alertsTopicId, 0);
					}
				} else {
					TopicView.removeTabFor(topicView,MessageStore.alertsTopicId);
				}
				TopicView.loadBulletinFor(topicView);
			}

		}
	}
}
