/*
 * Listens for mouse presses and releases on a TopicView's tab pane, and for that view's popup menu
 * opening and closing. A release removes the selected tab's topic from the open-topic list and
 * dismisses its alert. Either mouse event shows the shared popup menu on a right click or platform
 * popup trigger. Each time the menu opens it is emptied and refilled from the selected tab's
 * message, the view's looping flag and global and user settings. When it closes it is emptied
 * again and handed to TopicView.populateMenusFor.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.TopicMsg;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

    /**
     * bound to the JTabbedPane Object
     * Remove "Unread" message in tab on attempt to open popup
     * and rebuild the popup menu each time it is shown.
     */
    class ListPopupListener
    extends MouseAdapter
    implements PopupMenuListener
    {
        private final TopicView owner;

         ListPopupListener(TopicView owner)
         {
            this.owner = owner;
         }

        public final void mousePressed(MouseEvent e)
        {
            // With no tab topics the selected index has no entry in the list, so the event is
            // ignored.
            if(TopicView.getTabTopicIds(owner).size() == 0)
            {
                return;
            }
            // Both press and release call this, because platforms differ on which of the two is
            // the popup trigger.
            maybeShowPopup(e);
        }

        public final void mouseReleased(MouseEvent e)
        {
            if(TopicView.getTabTopicIds(owner).size() == 0)
            {
                return;
            }
             // The selected tab index is used directly as an index into the topic id list, so that
             // list must stay in tab order.
             String topicID = (String) TopicView.getTabTopicIds(owner).elementAt(owner.tabbedPane.getSelectedIndex());
             TopicView.getOpenTopicIds().removeElement(topicID);
             TopicView.dismissAlertFor(owner);
            maybeShowPopup(e);
        }

        /**
         * utility method for popup menu(s)
         */
        private final void maybeShowPopup(MouseEvent e)
        {

            if (SwingUtilities.isRightMouseButton(e) ||
               e.isPopupTrigger())
            {
                TopicView.getPopupMenu(owner).showAt(
                    e.getComponent(), new Point(e.getX(), e.getY()));
            }
        }
        /*
        *   Start of PopupMenuListener Interface implementation
        */

        /**
         * Called just before the popup menu will become visible.
         */
        public final void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
            // The menu is cleared and rebuilt on every opening, so its items match the tab and
            // message selected now.
            TopicView.getPopupMenu(owner).removeAll();
            TopicView.getPopupMenu(owner).revalidate();
            // In looping mode most layout and tool items are left out; the four tab placement
            // items also need the tab pane to be visible.
            if (!TopicView.isLoopingFor(owner))
            {
                if( owner.tabbedPane.isVisible())
                {
                    TopicView.getPopupMenu(owner).add(
                        TopicView.getTabTopItem(owner));
                    TopicView.getPopupMenu(owner).add(
                        TopicView.getTabBottomItem(owner));
                    TopicView.getPopupMenu(owner).add(
                        TopicView.getTabLeftItem(owner));
                    TopicView.getPopupMenu(owner).add(TopicView.getTabRightItem(owner));
                }
                TopicView.getPopupMenu(owner).add(TopicView.getHideTabsItem(owner));
            }
            TopicView.getPopupMenu(owner).addSeparator();
            int tabIndex = owner.tabbedPane.getSelectedIndex();

            // The message is looked up by the selected tab's topic id and the view's current
            // message id; if none is found, reply and mark-seen are omitted.
            Message msg = MessageStore.getTopicMessage(
              (String) TopicView.getTabTopicIds(owner).elementAt(tabIndex),
               TopicView.getCurrentMsgId(owner));
            if(msg != null)
            {
                if(ImManager.replyEnabled)
                {
                    // A message that is not a TopicMsg is cast to QueueMsg, so the store is
                    // expected to return only these two kinds here.
                    if (msg instanceof TopicMsg)
                    {
                        if(((TopicMsg)msg).isReplyAllowed())
                        {
                            TopicView.getPopupMenu(owner).add(TopicView.getReplyItem(owner));
                            TopicView.getPopupMenu(owner).addSeparator();
                        }
                    }
                    else if (( (QueueMsg) msg).isReplyAllowed())
                    {
                        TopicView.getPopupMenu(owner).add(TopicView.getReplyItem(owner));
                        TopicView.getPopupMenu(owner).addSeparator();
                    }
                }
                TopicView.getPopupMenu(owner).add(TopicView.getMarkSeenItem(owner));
            }
            if (!TopicView.isLoopingFor(owner))
            {
                TopicView.getPopupMenu(owner).add(TopicView.getScrollItem(owner));
                TopicView.getPopupMenu(owner).addSeparator();
            }

            // Tabs titled with the empty-topic text get no new-message item.
            if(!owner.tabbedPane.getTitleAt(tabIndex).equals(TopicView.topicBundle.getString("TopicView_Title_Empty")))
            {
                TopicView.getPopupMenu(owner).add(TopicView.getNewMsgItem(owner));
            }

            if (!TopicView.isLoopingFor(owner))
            {
                TopicView.getPopupMenu(owner).add(TopicView.getHideToolsItem(owner));
                TopicView.getPopupMenu(owner).add(TopicView.getPropertiesItem(owner));
				if (ImManager.forwardEnabled)
				{
                    TopicView.getPopupMenu(owner).add(TopicView.getForwardItem(owner));
				}
                TopicView.getPopupMenu(owner).add(TopicView.getSourceItem(owner));
				if (ImManager.ALLOW_SETTINGS_CHANGES)
				{
					TopicView.getPopupMenu(owner).add(TopicView.getSettingsItem(owner));
				}
            }
            // Edit appears only outside looping mode and only while the user's settings do not
            // lock topic resizing.
            if (!TopicView.isLoopingFor(owner) && !ConfigStore.isTopicLockResize(ClientPolicy.getUserSettings()))
            {
                TopicView.getPopupMenu(owner).add(TopicView.getEditItem(owner));
            }
            TopicView.getPopupMenu(owner).addSeparator();
            TopicView.getPopupMenu(owner).add(TopicView.getSaveItem(owner));
            if (!TopicView.isLoopingFor(owner))
            {
                TopicView.getPopupMenu(owner).add(TopicView.getPrintItem(owner));
            }

        }// end popupMenuWillBecomeVisible
        /**
        * Called just before the popup menu will become invisible.
        */
        public final void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            // Clearing the menu here and then calling populateMenusFor leaves it holding its
            // default items between showings.
            TopicView.getPopupMenu(owner).removeAll();
            TopicView.getPopupMenu(owner).revalidate();
            /** popup menu recreation again */
            TopicView.populateMenusFor(owner);

        }
        /**
        * Called when the popup menu is canceled.
        */
        public final void popupMenuCanceled(PopupMenuEvent e)
        {
         // no op
        }
/**
*   End of PopupMenuListener Interface implementation
*/
}// end ListPopupListener
