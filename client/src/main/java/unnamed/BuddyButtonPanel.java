/*
 * Builds a vertical toolbar of feature buttons for a Communicator window and sends their clicks
 * back to it. ImManager feature flags decide at construction which buttons exist. A field for a
 * disabled feature stays null, so every later use of that button checks the same flag first. The
 * constructor lays the buttons out and then applies chat or conference mode; refresh() reloads
 * icons and reapplies the mode of the parent's selected tab through setMode. Plug-in buttons from
 * the registry's "mbean.comm" factories go below the built-in ones, and the panel also serves as
 * their MessengerContainer.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerItemListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * BuddyButtonPanel
 *
 */
public class BuddyButtonPanel extends BasePanel
        implements MouseListener, ActionListener, MessengerContainer {

    /**
     * Owning window: it receives the button actions, is raised on mouse press, and supplies the
     * tab kind that refresh() maps to a mode.
     */
    Communicator parent;
    private JPanel buttonPanel;
    /**
     * Always created, so this field is never null and its unguarded uses in updateIcons need no
     * flag check.
     */
    public JButton chatButton;
    /**
     * Null unless ALLOW_SEND_ALERTS was true when the panel was built; pollButton is likewise null
     * unless ALLOW_POLLS was true.
     */
    public JButton alertButton;
    public JButton pollButton;
    /**
     * Null unless ALLOW_SETTINGS_CHANGES was true; topicButton is likewise null unless
     * ALLOW_NEWS_ACCESS was true.
     */
    private JButton settingsButton;
    private JButton topicButton;
    /**
     * Created, given this panel as action listener and a placeholder icon, and kept invisible; it
     * is never added to buttonPanel.
     */
    private JButton hiddenButton;
    /**
     * Two-pixel rule placed under the poll button, added only when polls are allowed.
     */
    private JSeparator separator;
    /**
     * One bundle shared by every panel instance, used for the panel tool tip and passed to
     * CheckBoxFactory for button labels.
     */
    static SafeResourceBundle resources =
            new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    /**
     * Creates new BuddyButtonPanel
     */
    public BuddyButtonPanel(Communicator parent) {
        this.parent = parent;
        // Components must exist before either mode runs, because both modes change the chat
        // button's visibility, label and icon.
        initComponents();
        // The first mode comes from the global chatMode flag; later changes go through setMode.
        if (ImManager.chatMode) {
            applyChatMode();
        } else {
            applyConferenceMode();
        }
    }

    /**
     * Builds one toolbar button with a two-pixel margin, rollover on and the border hidden, so
     * that highlightBorder can show the border on mouse entry. Every caller passes null for text.
     */
    private final JButton createToolButton(String text,
                                           String command,
                                           String tooltipKey,
                                           String altToolTipKey,
                                           ImageIcon icon) {
        final Insets buttonMargin = new Insets(2, 2, 2, 2);
        JButton tmpButton = new JButton();
        tmpButton.setMargin(buttonMargin);
        CheckBoxFactory.configureButton(tmpButton, resources, text, altToolTipKey, command, tooltipKey);
        tmpButton.setRolloverEnabled(true);
        tmpButton.setBorderPainted(false);
        tmpButton.setIcon(icon);
        //Text centered below the icon
        tmpButton.setHorizontalTextPosition(SwingConstants.CENTER);
        tmpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        tmpButton.setVerticalAlignment(SwingConstants.BOTTOM);
        return tmpButton;
    }

    private final void initComponents() {

        buttonPanel = new JPanel();
        separator = new JSeparator();
        hiddenButton = new JButton();
        JComponent thisComponent = this;
        // An empty resource string yields null, and in Swing a null tool tip removes the tip
        // instead of showing an empty one.
        thisComponent.setToolTipText((resources.getString("BuddyButtonPanel_toolTipText").length() != 0) ? resources.getString("BuddyButtonPanel_toolTipText") : null);

        setLayout(new GridBagLayout());
        // buttonPanel sits in the only cell, anchored left and stretched vertically, so the column
        // of buttons spans the panel's height.
        add(buttonPanel, new GridBagConstraints(0, 0,
                1, 1,
                1.0, 1.0,
                GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0),
                /* pad*/0,
                /* pad*/0));

        buttonPanel.setLayout(new GridBagLayout());
        // The chat button is built whatever the flags say; only its placement in the column
        // depends on them.
        chatButton = createToolButton(null, "btnChat_actionCommand", "btnChat_toolTipText", "btnChat_text_M",
                IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_chat.gif", "/com/sun/im/desktop/default/brand/im_chat.gif", this));
        //Only add chat button if enabled
        if ((ImManager.ALLOW_CHAT && ImManager.chatMode) || ImManager.conferenceEnabled) {
            // Each row uses gridx 0, gridy RELATIVE and gridwidth 0 (REMAINDER), which stacks one
            // component per row in the order added: chat, alert, poll, separator, settings, news,
            // then plug-in buttons.
            buttonPanel.add(chatButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    0.0, 0.0,
                    GridBagConstraints.NORTH,
                    GridBagConstraints.NONE,
                    new Insets(2, 1, 2, 1), 0, 0));
        } else {
            // When the button is left out of the column it is also hidden and disabled, so nothing
            // can fire it.
            chatButton.setVisible(false);
            chatButton.setEnabled(false);
        }

        //Only add alert/poll/options buttons when the feature is enabled
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton = createToolButton(null, "btnAlert_actionCommand", "btnAlert_toolTipText", "btnAlert_text_M",
                    IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_alert.gif", "/com/sun/im/desktop/default/brand/im_alert.gif", this));
            buttonPanel.add(alertButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    0.0, 0.0,
                    GridBagConstraints.NORTH,
                    GridBagConstraints.NONE,
                    new Insets(2, 1, 2, 1), 0, 0));
        }
        if (ImManager.ALLOW_POLLS) {
            //Poll button
            pollButton = createToolButton(null, "btnPoll_actionCommand", "btnPoll_toolTipText", "btnPoll_text_M",
                    IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_poll.gif", "/com/sun/im/desktop/default/brand/im_poll.gif", this));
            pollButton.setHorizontalTextPosition(SwingConstants.CENTER);
            pollButton.setVerticalTextPosition(SwingConstants.BOTTOM);
            pollButton.setVerticalAlignment(SwingConstants.BOTTOM);
            // weighty 1.0 here and on the separator lets these two rows take the spare height,
            // which pushes the rows added after them toward the bottom.
            buttonPanel.add(pollButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    0.0, 1.0,
                    GridBagConstraints.NORTH,
                    GridBagConstraints.NONE,
                    new Insets(2, 1, 2, 1), 0, 0));

            // A zero preferred width combined with HORIZONTAL fill lets the separator stretch to
            // the column width while staying two pixels tall.
            separator.setPreferredSize(new Dimension(0, 2));
            separator.setMinimumSize(new Dimension(0, 2));
            buttonPanel.add(separator, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    1.0, 1.0,
                    GridBagConstraints.SOUTH,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(2, 1, 2, 1), 0, 0));
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            //Options button
            settingsButton = createToolButton(null, "btnOptions_actionCommand", "btnOptions_toolTipText", "btnOptions_text_M",
                    IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_settings.gif", "/com/sun/im/desktop/default/brand/im_settings.gif", this));
            settingsButton.setOpaque(false);
            buttonPanel.add(settingsButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    0.0, 0.0,
                    GridBagConstraints.SOUTH,
                    GridBagConstraints.NONE,
                    new Insets(2, 1, 2, 1), 0, 0));
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            topicButton = createToolButton(null, "btnTopic_actionCommand", "btnTopic_toolTipText", "btnTopic_text_M",
                    IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_news.gif", "/com/sun/im/desktop/default/brand/im_news.gif", this));
            topicButton.setOpaque(false);
            buttonPanel.add(topicButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                    0, 1,
                    0.0, 0.0,
                    GridBagConstraints.SOUTH,
                    GridBagConstraints.NONE,
                    new Insets(2, 1, 2, 1), 0, 0));
        }

        // A null list means no plug-in beans are registered, and the loop is skipped.
        List factories = MessengerBeanRegistry.getFactories("mbean.comm");
        if (factories != null) {
            Insets insets = new Insets(0, 0, 0, 0);
            for (java.util.Iterator it = factories.iterator(); it.hasNext();) {
                MessengerBeanFactory mbf = (MessengerBeanFactory) it.next();
                // The factory receives this panel as its container; a null listener means the bean
                // offers nothing here, so no button is made.
                MessengerEventListener mel = mbf.getEventListener(this);
                if (mel == null) {
                    continue;
                }
                // handle actionlistener
                if (mel instanceof MessengerActionListener) {
                    // Action beans get a plain borderless button that carries only the
                    // dispatcher's icon and its optional tool tip.
                    JButton tmpButton = new JButton();
                    EventDispatcher eventDispatcher = MessengerBeanRegistry.createComponent(this, mbf, tmpButton);
                    tmpButton.setBorderPainted(false);
                    if (eventDispatcher.getToolTipText() != null) {
                        tmpButton.setToolTipText(eventDispatcher.getToolTipText());
                    }
                    tmpButton.setIcon(eventDispatcher.getIcon());
                    tmpButton.setMargin(insets);
                    buttonPanel.add(tmpButton,
                            new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                            0, 1, 0.0, 0.0,
                            GridBagConstraints.SOUTH,
                            GridBagConstraints.NONE,
                            new Insets(2, 1, 2, 1), 0, 0));
                } else if (mel instanceof MessengerItemListener) {
                    // handle special case for communicator
                    ImManager.debugLog("BuddyButtonPanel.initComponents: Adding ToggleButton in Communicator");
                    // Item beans get a fixed 48 by 48 toggle with the dispatcher's label and icon,
                    // preselected from the listener's current state. Listeners of any other type
                    // produce no button.
                    JToggleButton tmpButton = new JToggleButton();
                    EventDispatcher eventDispatcher =
                            MessengerBeanRegistry.createComponent(this, mbf, tmpButton);
                    if (eventDispatcher.getToolTipText() != null) {
                        tmpButton.setToolTipText(eventDispatcher.getToolTipText());
                    }
                    tmpButton.setSelected(((MessengerItemListener) mel).isSelected());

                    tmpButton.setText(eventDispatcher.getLabel());
                    tmpButton.setIcon(eventDispatcher.getIcon());
                    tmpButton.setMinimumSize(new java.awt.Dimension(48, 48));
                    tmpButton.setPreferredSize(new java.awt.Dimension(48, 48));
                    tmpButton.setMargin(insets);
                    buttonPanel.add(tmpButton,
                            new GridBagConstraints(0, GridBagConstraints.RELATIVE,
                            0, 1, 0.0, 0.0,
                            GridBagConstraints.SOUTH,
                            GridBagConstraints.NONE,
                            new Insets(2, 1, 2, 1), 0, 0));
                }
            }
        }


        // The panel and each built-in button share this MouseListener, which raises the window on
        // press and draws a rollover border; plug-in buttons are not registered.
        addMouseListener(this);
        if ((ImManager.ALLOW_CHAT) || (ImManager.conferenceEnabled)) {
            chatButton.addActionListener(this);
        }
        // Each registration repeats the flag that created the button, because the field is null
        // when its feature was off.
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.addActionListener(this);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsButton.addActionListener(this);
        }
        if (ImManager.ALLOW_POLLS) {
            pollButton.addActionListener(this);
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            topicButton.addActionListener(this);
            topicButton.addMouseListener(this);
        }

        hiddenButton.addActionListener(this);

        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.addMouseListener(this);
        }
        if ((ImManager.ALLOW_CHAT) || (ImManager.conferenceEnabled)) {
            chatButton.addMouseListener(this);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsButton.addMouseListener(this);
        }
        if (ImManager.ALLOW_POLLS) {
            pollButton.addMouseListener(this);
        }
        hiddenButton.setVisible(false);
        // The beans' buttons reach their beans' listeners, as in RoomView.
        MessengerBeanRegistry.updateComponents(this);
    }

    /**
     * Detaches this panel from its own mouse events and from each built-in button's action events,
     * under the same flags used when attaching; the buttons' mouse listeners stay registered.
     */
    public final void removeListeners() {
        removeMouseListener(this);
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.removeActionListener(this);
        }
        if ((ImManager.ALLOW_CHAT) || (ImManager.conferenceEnabled)) {
            chatButton.removeActionListener(this);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsButton.removeActionListener(this);
        }
        if (ImManager.ALLOW_POLLS) {
            pollButton.removeActionListener(this);
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            topicButton.removeActionListener(this);
        }

        hiddenButton.removeActionListener(this);
    }

    public final void refresh() {
        // Icons are reloaded before the mode is applied. updateIcons puts the chat icon back, and
        // conference mode must then be able to replace it with the enter-conference icon.
        updateIcons();
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            // Settings visibility comes from access control. The mode applied next keeps that
            // decision.
            settingsButton.setVisible(AccessControlUtil.canUseUserSettings());
        }
        // setMode acts only on 0 or 1, so any other tab kind leaves the current mode in place.
        setMode(parent.selectedTabKind());
    }

    /**
     * Sets each existing button's icon from a brand path and a default path and drops margins to
     * zero, tighter than the two pixels createToolButton set.
     */
    private final void updateIcons() {
        final Insets buttonMargin = new Insets(0, 0, 0, 0);
        chatButton.setMargin(buttonMargin);
        chatButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_chat.gif", "/com/sun/im/desktop/default/brand/im_chat.gif", this));
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_alert.gif", "/com/sun/im/desktop/default/brand/im_alert.gif", this));
            alertButton.setMargin(buttonMargin);
        }

        if (ImManager.ALLOW_POLLS) {
            pollButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_poll.gif", "/com/sun/im/desktop/default/brand/im_poll.gif", this));
            pollButton.setMargin(buttonMargin);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsButton.setMargin(buttonMargin);
            settingsButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_settings.gif", "/com/sun/im/desktop/default/brand/im_settings.gif", this));
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            topicButton.setMargin(buttonMargin);
            topicButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_news.gif", "/com/sun/im/desktop/default/brand/im_news.gif", this));
        }

        hiddenButton.setMargin(buttonMargin);
        hiddenButton.setIcon(IconLoader.loadIcon("/com/meltatra/im/client/images/no_icon.gif", this));
    }

    /**
     * Paints the border of whichever built-in button sent the event, and the first match returns.
     * Events from the panel itself match nothing and change no border.
     */
    private final void highlightBorder(ComponentEvent e) {
        if ((ImManager.ALLOW_CHAT) || (ImManager.conferenceEnabled)) {
            if (e.getSource() == chatButton) {
                chatButton.setBorderPainted(true);
                return;
            }
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            if (e.getSource() == alertButton) {
                alertButton.setBorderPainted(true);
                return;
            }
        }
        if (ImManager.ALLOW_POLLS) {
            if (e.getSource() == pollButton) {
                pollButton.setBorderPainted(true);
                return;
            }
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            if (e.getSource() == topicButton) {
                topicButton.setBorderPainted(true);
                return;
            }
        }

        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            if (e.getSource() == settingsButton) {
                settingsButton.setBorderPainted(true);
                return;
            }
        }
    }

    /**
     * Undoes highlightBorder for the button the pointer left, using the same flag checks in the
     * same order.
     */
    private final void clearBorderHighlight(ComponentEvent e) {

        if ((ImManager.ALLOW_CHAT) || (ImManager.conferenceEnabled)) {
            if (e.getSource() == chatButton) {
                chatButton.setBorderPainted(false);
                return;
            }
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            if (e.getSource() == alertButton) {
                alertButton.setBorderPainted(false);
                return;
            }
        }
        if (ImManager.ALLOW_POLLS) {
            if (e.getSource() == pollButton) {
                pollButton.setBorderPainted(false);
                return;
            }
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            if (e.getSource() == topicButton) {
                topicButton.setBorderPainted(false);
                return;
            }
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            if (e.getSource() == settingsButton) {
                settingsButton.setBorderPainted(false);
                return;
            }
        }
    }

    public final void mouseClicked(MouseEvent e) {
    }

    public final void mousePressed(MouseEvent e) {
        // Any press except a right-button press brings the parent window forward, whether on the
        // panel background or on a button.
        if (!SwingUtilities.isRightMouseButton(e)) {
            parent.toFront();
        }

    }

    public final void mouseReleased(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
        highlightBorder(e);
    }

    public final void mouseExited(MouseEvent e) {
        clearBorderHighlight(e);
        // Repainting the whole panel, not only the button, redraws the area around the border that
        // was just cleared.
        repaint();
    }

    /**
     * Maps 0 to chat mode and 1 to conference mode; other values do nothing.
     */
    public final void setMode(int newMode) {
        switch (newMode) {
            case 0:
                applyChatMode();
                break;
            case 1:
                applyConferenceMode();
                break;
        }
    }

    /**
     * When ALLOW_CHAT is set, shows the chat button with its chat label, tool tip and icon, and
     * hides it otherwise. Alert, poll and news are shown again, and settings follows access
     * control.
     */
    private final void applyChatMode() {
        if (ImManager.ALLOW_CHAT) {
            chatButton.setVisible(true);
            chatButton.setEnabled(true);
            CheckBoxFactory.configureButton(chatButton, resources, null, "btnChat_text_M", null, "btnChat_toolTipText");
            chatButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_chat.gif", "/com/sun/im/desktop/default/brand/im_chat.gif", this));
        } else {
            chatButton.setVisible(false);
            chatButton.setEnabled(false);
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.setVisible(true);
        }
        if (ImManager.ALLOW_POLLS) {
            pollButton.setVisible(true);
        }
        if (ImManager.ALLOW_SETTINGS_CHANGES) {
            settingsButton.setVisible(AccessControlUtil.canUseUserSettings());
        }
        if (ImManager.ALLOW_NEWS_ACCESS) {
            topicButton.setVisible(true);
        }
    }

    /**
     * When conferenceEnabled is set, turns the chat button into the enter-conference button.
     * Alerts and polls are hidden, and settings and news keep their current visibility.
     */
    private final void applyConferenceMode() {
        if (ImManager.conferenceEnabled) {
            chatButton.setVisible(true);
            chatButton.setEnabled(true);
            CheckBoxFactory.configureButton(chatButton, resources, null, "btnChat_enter_M", null, "btnEnter_toolTipText");
            chatButton.setIcon(IconLoader.loadIconWithFallback("/com/sun/im/desktop/brand/im_enterconference.gif", "/com/sun/im/desktop/default/brand/im_enterconference.gif", this));
        } else {
            chatButton.setVisible(false);
            chatButton.setEnabled(false);
        }
        if (ImManager.ALLOW_SEND_ALERTS) {
            alertButton.setVisible(false);
        }
        if (ImManager.ALLOW_POLLS) {
            pollButton.setVisible(false);
        }
        hiddenButton.setVisible(false);
    }

    public final void actionPerformed(ActionEvent e) {
        // The wait cursor is shown while the chosen action runs on the event thread, and it is
        // reset once that action returns.
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        Object source = e.getSource();

        // Each branch checks the feature flag together with the source, so at most one built-in
        // button matches. Events from hiddenButton match no branch and only change the cursor.
        if (ImManager.ALLOW_SEND_ALERTS && source == alertButton) {
            parent.runAlert();
        } else if ((ImManager.ALLOW_CHAT || ImManager.conferenceEnabled) && source == chatButton) {
            ImManager.debugLog("DEBUG: BuddyButtonPanel: calling parent.chat()");
            parent.openSelectedTab();

        } else if (ImManager.ALLOW_SETTINGS_CHANGES && source == settingsButton) {
            iIM.addUser(ClientPolicy.getCurrentUser());
        } else if (ImManager.ALLOW_POLLS && source == pollButton) {
            parent.runPoll();
        } else if (ImManager.ALLOW_NEWS_ACCESS && source == topicButton) {
            iIM.refreshNews();
        }

        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * MessengerContainer callbacks for plug-in beans; the app context is the client's main window.
     */
    public final MessengerAppContext getAppContext() {
        return iIM.mainWindow;
    }

    public final Component getComponent() {
        return this;
    }

    /**
     * Bean errors appear in a modal message dialog parented to this panel.
     */
    public final void outputError(String evt) {
        JOptionPane.showMessageDialog(this, evt);
    }

    /**
     * Archive state reported by a bean is ignored here.
     */
    public final void setServerArchive(boolean evt) {
    }
}
