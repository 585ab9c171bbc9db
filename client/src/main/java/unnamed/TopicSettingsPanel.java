/*
 * A settings panel for topic display that copies values between a Properties store, through
 * ConfigStore, and a set of check boxes and two combo boxes. Construction fills itemIds and the
 * refresh combo in step, so a combo index equals the position of its millisecond value in itemIds;
 * tabPlacements holds the four placement names in the same order as the tab-placement combo
 * entries. loadSettings and saveSettings map each control to one ConfigStore setting. A
 * HideTabsListener is attached to the hide-tabs box, and onHideTabsToggled ties the rotate box to
 * it; removeListeners detaches that listener.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class TopicSettingsPanel extends JPanel
{
    public static final String TOP_PLACEMENT = "Top";

    public static final String BOTTOM_PLACEMENT = "Bottom";

    public static final String RIGHT_PLACEMENT = "Right";

    public static final String LEFT_PLACEMENT = "Left";

    /**
     * Refresh intervals in milliseconds, as strings, in the same order as the entries of
     * refreshCombo, so indexOf on a stored value gives a combo index.
     */
    private Vector itemIds;

    private HideTabsListener hideTabsListener;

    /**
     * Stored placement names; the list index matches the combo index, so the combo shows text from
     * resources while the stored value stays one of the four constants.
     */
    private LinkedList tabPlacements;

    JPanel topicPanel;

    JCheckBox showTopicBox;

    JCheckBox hideTopicBox;

    JCheckBox rotateTopicBox;

    JCheckBox hideTabsBox;

    JCheckBox hideAlertsBox;

    JCheckBox alertChannelBox;

    JCheckBox hideTopicToolsBox;

    JPanel tabPlacementPanel;

    JLabel tabPlacementLabel;

    JComboBox tabPlacementCombo;

    JLabel refreshLabel;

    JComboBox refreshCombo;

    TitledBorder topicBorder;

    static SafeResourceBundle resources = new SafeResourceBundle(
            "com.meltatra.im.client.swing.config.config");

    public TopicSettingsPanel()
    {
        itemIds = new Vector(10);
        hideTabsListener = new HideTabsListener(this);
        tabPlacements = new LinkedList();
        tabPlacements.addAll(Arrays.asList(new String[]
        { "Top", "Bottom", "Right", "Left" }));
        initComponents();
    }

    private void initComponents()
    {
        topicPanel = new JPanel();
        hideTopicBox = new JCheckBox();
        hideAlertsBox = new JCheckBox();
        tabPlacementPanel = new JPanel();
        tabPlacementLabel = new JLabel();
        tabPlacementCombo = new JComboBox();
        refreshLabel = new JLabel();
        refreshCombo = new JComboBox();
        topicBorder = new TitledBorder(resources.getString("newsSettingsBorder_title"));

        setLayout(new GridBagLayout());

        setSize(387, 417);
        setVisible(false);
        topicPanel.setBorder(topicBorder);
        topicPanel.setToolTipText(resources.getString("pnlBorderTopic_toolTipText").length() != 0 ? resources.getString("pnlBorderTopic_toolTipText")
                : null);
        topicPanel.setLayout(new GridBagLayout());

        // A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the topic panel
        // takes the rest of its row and column.
        add(topicPanel, new GridBagConstraints(0, 0, 0, 0, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        showTopicBox = CheckBoxFactory.createCheckBox(resources, null,
                "chkShowTopic_text", "chkShowTopic_text_M",
                "chkShowTopic_toolTipText");
        topicPanel.add(showTopicBox, new GridBagConstraints(0, 0, 0, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        rotateTopicBox = CheckBoxFactory.createCheckBox(resources, null,
        "chkRotateTopic_text", "chkRotateTopic_text_M",
        "chkRotateTopic_toolTipText");
        // RELATIVE as gridy stacks each box below the previously added one in column 0.
        topicPanel.add(rotateTopicBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        hideTabsBox = CheckBoxFactory.createCheckBox(resources, null,
        "chkHideTopicTabs_text", "chkHideTopicTabs_text_M",
        "chkHideTopicTabs_toolTipText");
        topicPanel.add(hideTabsBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        alertChannelBox = CheckBoxFactory.createCheckBox(resources, null,
        "chkAlertChannel_text", "chkAlertChannel_text_M",
        "chkAlertChannel_toolTipText");
        topicPanel.add(alertChannelBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

        hideTopicToolsBox = CheckBoxFactory.createCheckBox(resources, null,
        "chkHideTopicTools_text", "chkHideTopicTools_text_M",
        "chkHideTopicTools_toolTipText");
        topicPanel.add(hideTopicToolsBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5),
                0, 0));

        // FlowLayout alignment 3 is FlowLayout.LEADING, so the label and combo pack toward the
        // start of the line.
        tabPlacementPanel.setLayout(new FlowLayout(3));

        tabPlacementLabel.setText(resources.getString("lblTabPlacement_text"));
        tabPlacementLabel.setToolTipText(resources.getString("lblTabPlacement_toolTipText").length() != 0 ? resources.getString("lblTabPlacement_toolTipText")
                : null);
        tabPlacementLabel.setLabelFor(tabPlacementCombo);
        // The mnemonic is the first character of its resource string; an empty string throws
        // StringIndexOutOfBoundsException.
        tabPlacementLabel.setDisplayedMnemonic(resources.getString("lblTabPlacement_text_M").charAt(
                0));
        tabPlacementPanel.add(tabPlacementLabel);

        tabPlacementCombo.setToolTipText(resources.getString("cmbTabPlacement_toolTipText").length() != 0 ? resources.getString("cmbTabPlacement_toolTipText")
                : null);
        tabPlacementPanel.add(tabPlacementCombo);

        topicPanel.add(tabPlacementPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 0, 1,
                1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 0, 2, 0),
                0, 0));

        // fillCombos must run after both combos exist and before any loadSettings, because
        // loadSettings looks values up in itemIds, which fillCombos populates.
        fillCombos();

        hideTabsBox.addItemListener(hideTabsListener);
    }

    public final void loadSettings(Properties configStore)
    {
        // The stored interval is turned into a string and looked up in itemIds; for example, 30000
        // gives index 3, the "30_Seconds" entry. A value not in the list keeps the current
        // selection, which is index 2 (15 seconds) after construction.
        int sel = itemIds.indexOf(Integer.toString(ConfigStore.getTopicScrollInterval(configStore)));
        if (sel >= 0)
            refreshCombo.setSelectedIndex(sel);
        showTopicBox.setSelected(ConfigStore.isStartupShowTopic(configStore));
        // hideTopicBox is tied to the scroll setting, and saveSettings writes it back to the same
        // setting.
        hideTopicBox.setSelected(ConfigStore.isTopicScroll(configStore));
        rotateTopicBox.setSelected(ConfigStore.isTopicRotate(configStore));
        // setSelected fires an item event on the hide-tabs box when its state changes, which
        // reaches the attached HideTabsListener.
        hideTabsBox.setSelected(ConfigStore.isTopicHideTab(configStore));
        alertChannelBox.setSelected(ConfigStore.isTopicAlertChannel(configStore));
        String pos = ConfigStore.getTopicTabPos(configStore);
        // A placement name outside the four known ones leaves the combo at its current selection.
        if (tabPlacements.indexOf(pos) > -1)
            tabPlacementCombo.setSelectedIndex(tabPlacements.indexOf(pos));
        hideAlertsBox.setSelected(ConfigStore.isTopicNewAlert(configStore));
        hideTopicToolsBox.setSelected(ConfigStore.isTopicHideTool(configStore));
    }

    public final void saveSettings(Properties configStore)
    {
        // The interval comes from the selected ComboItem; with nothing selected, getSelectedItem
        // returns null and the getValue call throws.
        ConfigStore.setTopicScrollInterval(configStore,
                ((ComboItem) refreshCombo.getSelectedItem()).getValue());
        ConfigStore.setTopicHideTab(configStore, hideTabsBox.isSelected());
        ConfigStore.setTopicScroll(configStore, hideTopicBox.isSelected());
        ConfigStore.setTopicRotate(configStore, rotateTopicBox.isSelected());
        ConfigStore.setTopicAlertChannel(configStore, alertChannelBox.isSelected());
        ConfigStore.setStartupShowTopic(configStore, showTopicBox.isSelected());
        // The combo index is mapped back through tabPlacements, so the stored value is one of the
        // four constants such as "Right", not the displayed label.
        ConfigStore.setTopicTabPos(configStore, (String) tabPlacements.get(tabPlacementCombo
                .getSelectedIndex()));
        ConfigStore.setTopicNewAlert(configStore, hideAlertsBox.isSelected());
        ConfigStore.setTopicHideTool(configStore, hideTopicToolsBox.isSelected());
    }

    public final void removeListeners()
    {
        hideTabsBox.removeItemListener(hideTabsListener);
    }

    private void fillCombos()
    {
        ImManager.debugLog("   DEBUG SETTINGS: fillCombo()");

        // Each createRefreshItem call both builds a combo item and appends its value to itemIds,
        // so the two stay index-aligned; items added to refreshCombo any other way would throw
        // loadSettings lookups out of step.
        refreshCombo.addItem(createRefreshItem(resources.getString("5_Seconds"), 5 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("10_Seconds"), 10 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("15_Seconds"), 15 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("30_Seconds"), 30 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("1_Minute"), 60 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("2_Minutes"), 2 * 60 * 1000));
        refreshCombo.addItem(createRefreshItem(resources.getString("5_Minute"), 5 * 60 * 1000));
        // Index 2 is the 15-second entry, the default when no stored interval matches.
        refreshCombo.setSelectedIndex(2);

        // Entry order must match tabPlacements: Top, Bottom, Right, Left.
        tabPlacementCombo.addItem(resources.getString("cmbTabPlacement_value_Top"));
        tabPlacementCombo.addItem(resources.getString("cmbTabPlacement_value_Bottom"));
        tabPlacementCombo.addItem(resources.getString("cmbTabPlacement_value_Right"));
        tabPlacementCombo.addItem(resources.getString("cmbTabPlacement_value_Left"));
    }

    public final boolean isShowTopic()
    {
        return showTopicBox.isSelected();
    }

    private ComboItem createRefreshItem(String label, int value)
    {
        ComboItem item = new ComboItem(label, value);
        itemIds.addElement(Integer.toString(value));
        return item;
    }

    final void onHideTabsToggled(ItemEvent e)
    {
        // While tabs are hidden, rotation is forced on and locked; unticking hide-tabs only
        // re-enables the rotate box and leaves it ticked.
        if (hideTabsBox.isSelected())
        {
            rotateTopicBox.setSelected(true);
            rotateTopicBox.setEnabled(false);
        }
        else
            rotateTopicBox.setEnabled(true);
    }
}
