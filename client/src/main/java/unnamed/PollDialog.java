/*
 * Shows a received poll in a fixed-size, always-on-top window and sends the user's answer back as
 * a reply. The constructor reads the options from the poll body and decides whether a free-text
 * answer is offered. buildUi then lays out the window, registers the listeners and makes it
 * visible. actionPerformed routes the three buttons: OK sends the chosen answer through
 * MessageFactory and closes, Cancel only closes, and Help opens help. dispose removes every
 * listener that buildUi added before releasing the window.
 */
package unnamed;

import com.meltatra.im.net.Message;
import com.meltatra.im.util.SafeResourceBundle;
import com.meltatra.im.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class PollDialog extends BaseFrame {
    private PollMouseListener mouseHandler;
    private PollOptionsModel pollModel;
    private Vector options;
    private Message poll;
    /**
     * True when the poll body has a CUSTOM key or no options. It decides whether the free-text
     * field is built and whether its text is read.
     */
    private boolean customMode = false;

    private JPanel customPanel;
    private JButton helpButton;
    private JButton cancelButton;
    private HtmlEditorPane subjectText;
    private JPanel buttonPanel;
    private JList optionList;
    private JScrollPane optionScroll;
    private JButton okButton;
    private JScrollPane subjectScroll;
    private JLabel customLabel;
    private JLabel selectLabel;
    private SearchTextField customField;

    private static SafeResourceBundle resourceBundle = new SafeResourceBundle("com.meltatra.im.client.swing.poll.poll");

    public PollDialog(Point location, Message msg) {
        setOnTop(true);

        setLocation(location);
        poll = msg;
        // The body must be a Hashtable whose BODY entry is a Vector of option strings. If BODY is
        // missing, options is null and options.size() throws NullPointerException.
        Hashtable pollContent = (Hashtable) poll.getBody();
        options = (Vector) pollContent.get("BODY");
        if (pollContent.containsKey("CUSTOM") || (options.size() == 0)) {
            customMode = true;
        }
        // Called last because buildUi reads poll, options and customMode, and it also shows the
        // window.
        buildUi();
    }

    private final void buildUi() {
        subjectScroll = new JScrollPane();
        subjectText = new HtmlEditorPane();
        selectLabel = new JLabel();
        optionScroll = new JScrollPane();
        optionList = new JList();
        customPanel = new JPanel();
        customLabel = new JLabel();
        customField = new SearchTextField();
        buttonPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();
        helpButton = new JButton();
        getContentPane().setLayout(new GridBagLayout());
        getRootPane().setDefaultButton(okButton);

        setIconImage(IconLoader.getFrameIcon(this).getImage());
        // "__MACRO__" in the localized title is replaced by the sender's display name from
        // UserCache.
        setTitle(StringUtility.substitute
                (resourceBundle.getString("PollUserView_Poll_from_"),
                        "__MACRO__",
                        UserCache.getDisplayName(poll.getFrom().getUID()))
        );
        addWindowListener(new PollWindowListener(this));

        subjectText.setEditable(false);
        subjectText.setLogicalStyle(TextStyles.getDefaultStyle());
        subjectText.setText(poll.getSubject());
        subjectScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        subjectScroll.setViewportView(subjectText);
        getContentPane().add(subjectScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

        selectLabel.setText(resourceBundle.getString("PollUserView_select"));
        selectLabel.setLabelFor(optionScroll);
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the label spans the rest of its
        // row. The custom panel and the button panel use the same setting.
        getContentPane().add(selectLabel, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 2, 5), 0, 0));

        pollModel = new PollOptionsModel(optionList, options);
        optionList.setModel(pollModel);
        optionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first option starts selected, so pressing OK without a click answers with it.
        optionList.setSelectedIndex(0);
        optionScroll.setViewportView(optionList);
        getContentPane().add(optionScroll, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

        if (customMode) {
            customPanel.setLayout(new GridBagLayout());
            customLabel.setText(resourceBundle.getString("PollUserView_custom"));
            customLabel.setLabelFor(customField);
            customPanel.add(customLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
            customPanel.add(customField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));

            getContentPane().add(customPanel, new GridBagConstraints(0, 3, 0, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        }

        buttonPanel.setLayout(new GridBagLayout());
        CheckBoxFactory.configureButton(this.okButton, resourceBundle, "btnOk_text", "btnOk_text_M", null, null);
        buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
        CheckBoxFactory.configureButton(this.cancelButton, resourceBundle, "btnCancel_text", "btnCancel_text_M", null, null);
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        CheckBoxFactory.configureButton(this.helpButton, resourceBundle, "btnHelp_text", "btnHelp_text_M", null, null);
        buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));

        getContentPane().add(buttonPanel, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The fixed size replaces the size that pack computed, and the window is centered on the
        // screen. On a 1280 by 1024 screen it lands at (447, 397). This also replaces the location
        // given to the constructor.
        setSize(new Dimension(385, 230));
        setLocation((screenSize.width - 385) / 2, (screenSize.height - 230) / 2);
        setResizable(false);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        helpButton.addActionListener(this);
        mouseHandler = new PollMouseListener(this);
        addMouseListener(mouseHandler);
        setVisible(true);
        toFront();
        raise();
    }

    /**
     * Non-empty custom text wins over the list. Otherwise "EMPTY" is returned when nothing is
     * selected or there are no options, and else the selected option. For options A and B, index 1
     * and a blank field, the result is "B".
     */
    private final String selectedOption() {
        if (customMode && !customField.getText().equals("")) {
            // Custom poll answer
            return customField.getText();
        } else if (optionList.isSelectionEmpty() || (options.size() == 0)) {
            // Empty poll
            return "EMPTY";
        } else {
            // Selection poll
            int index = optionList.getSelectedIndex();
            return (String) options.elementAt(index);
        }
    }

    private final void sendReply() {
        String answer = selectedOption();
        // The reply carries the answer, the subject pane's text and the original poll, with type
        // "net/pollreply". The window closes only after dispatch returns.
        MessageFactory.dispatch(MessageFactory.createTypedReplyMessage(answer, subjectText.getText(), poll, "net/pollreply"));
        dispose();
    }

    private final void removeListeners() {
        removeMouseListener(mouseHandler);
        okButton.removeActionListener(this);
        cancelButton.removeActionListener(this);
        helpButton.removeActionListener(this);
    }

    /**
     * Listeners are removed before the frame is released, so no later button or mouse event
     * reaches this dialog.
     */
    public final void dispose() {
        removeListeners();
        setVisible(false);
        super.dispose();
    }

    /**
     * Events from any other source are ignored. Help opens the "pollfrom" topic without closing
     * the dialog.
     */
    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == okButton) {
            sendReply();
        } else if (event.getSource() == cancelButton) {
            dispose();
        } else if (event.getSource() == helpButton) {
            HelpLauncher.showHelp("pollfrom");
        }
    }
}
