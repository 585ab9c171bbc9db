/*
 * A hidden settings panel with two chat check boxes and a compose-format row holding a font-size
 * combo and a color combo. loadSettings copies values from a Properties object into the widgets
 * through ConfigStore, and saveSettings writes them back the same way. The multiple-start box is
 * the inverse of the chat-tab setting in both directions. The color combo is filled from
 * ColorTable.colors, so combo indexes and array indexes line up.
 */
package unnamed;

import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class ChatSettingsPanel extends JPanel {

    JPanel checkPanel;

    JCheckBox multipleStartBox;

    JCheckBox sendOnEnterBox;

    JPanel formattingPanel;

    JLabel formattingLabel;

    JComboBox sizeCombo;

    JComboBox formatCombo;

    TitledBorder border;

    /**
     * Configuration strings for the border title, check box labels and the formatting label with
     * its mnemonic.
     */
    static SafeResourceBundle strings = new SafeResourceBundle(
            "com.meltatra.im.client.swing.config.config");

    /**
     * The border must exist before buildLayout, which puts it on checkPanel; the two check boxes
     * are created only inside buildLayout.
     */
    public ChatSettingsPanel() {
        checkPanel = new JPanel();
        formattingPanel = new JPanel();
        formattingLabel = new JLabel();
        sizeCombo = new JComboBox();
        formatCombo = new JComboBox();
        border = new TitledBorder(strings
                .getString("chatSettingsBorder_title"));
        buildLayout();
    }

    private final void buildLayout() {
        setLayout(new GridBagLayout());
        // The panel starts hidden; something outside this class has to show it.
        setVisible(false);
        checkPanel.setBorder(border);
        checkPanel.setLayout(new GridBagLayout());
        // Anchor 11 is GridBagConstraints.NORTH and fill 1 is BOTH; the check boxes below use 17
        // (WEST) and 2 (HORIZONTAL).
        add(checkPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 11, 1,
                new Insets(2, 5, 2, 5), 0, 0));
        multipleStartBox = CheckBoxFactory.createCheckBox(strings, null,
                "Start_multiple", "Start_multiple_M", null);
        checkPanel.add(multipleStartBox, new GridBagConstraints(0, 0, 1, 1,
                1.0D, 0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
        sendOnEnterBox = CheckBoxFactory.createCheckBox(strings, null,
                "Send_on_enter", "Send_on_enter_M", null);
        checkPanel.add(sendOnEnterBox, new GridBagConstraints(0, 1, 1, 1, 1.0D,
                0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
        // FlowLayout alignment 3 is FlowLayout.LEADING.
        formattingPanel.setLayout(new FlowLayout(3));
        formattingPanel.add(formattingLabel);
        formattingLabel.setText(strings
                .getString("Chat_Compose_Formatting"));
        formattingLabel.setLabelFor(sizeCombo);
        // The first character of the mnemonic string is used, so an empty string would throw
        // StringIndexOutOfBoundsException.
        formattingLabel.setDisplayedMnemonic(strings.getString(
                "Chat_Compose_Formatting_M").charAt(0));
        sizeCombo.setPreferredSize(new Dimension(55, 22));
        formattingPanel.add(sizeCombo);
        formatCombo.setPreferredSize(new Dimension(55, 22));
        formattingPanel.add(formatCombo);
        fillFormats();
        fillSizes();
        // Grid width 0 is GridBagConstraints.REMAINDER, so the formatting row spans the rest of
        // its grid row.
        checkPanel.add(formattingPanel, new GridBagConstraints(0, 2, 0, 1, 1.0D,
                0.0D, 17, 2, new Insets(2, 0, 2, 0), 0, 0));
    }

    private final void fillFormats() {
        for (int i = 0; i < ColorTable.colors.length; i++) {
            formatCombo.addItem(ColorTable.colors[i]);
        }
    }

    /**
     * Sizes are stored as strings; getSelectedFontSize parses the selection back into an int, so
     * every item must stay numeric.
     */
    private final void fillSizes() {
        sizeCombo.addItem("10");
        sizeCombo.addItem("12");
        sizeCombo.addItem("14");
        sizeCombo.addItem("18");
        sizeCombo.addItem("24");
        sizeCombo.addItem("36");
    }

    /**
     * Assumes ColorTable.colors lines up by index with ColorTable.colors, which filled the combo;
     * with no selection the index is -1 and the lookup throws.
     */
    public final Color getSelectedColor() {
        return ColorTable.colors[formatCombo
                .getSelectedIndex()].getColor();
    }

    public final int getSelectedFontSize() {
        // A cleared selection gives parseInt a null and throws NumberFormatException.
        return Integer.parseInt((String) sizeCombo.getSelectedItem());
    }

    public final void loadSettings(Properties props) {
        // The box is checked when the chat-tab setting is off.
        multipleStartBox.setSelected(!ConfigStore
                .isChatTab(props));
        sendOnEnterBox.setSelected(ConfigStore
                .isChatEnterSend(props));
        // If indexOf returns -1 the selection is cleared, and getSelectedColor and saveSettings
        // will then fail on it.
        formatCombo.setSelectedIndex(ColorTable.indexOf(
                ColorTable.colors, ConfigStore
                        .getChatFontColor(props)));
        // A stored size that is not in the list, such as 16, matches no item in this non-editable
        // combo, so the previous selection stays.
        sizeCombo.setSelectedItem(String.valueOf(ConfigStore
                .getChatFontSize(props)));
    }

    public final void saveSettings(Properties props) {
        // Saves the inverse of the box, the same inversion loadSettings applies.
        ConfigStore.setChatTab(props, !multipleStartBox
                .isSelected());
        ConfigStore.setChatEnterSend(props, sendOnEnterBox
                .isSelected());
        // Needs a selected ColorOption; with no selection the cast yields null and getColor
        // throws.
        ConfigStore.setChatFontColor(props,
                ((ColorOption) formatCombo.getSelectedItem())
                        .getColor());
        ConfigStore.setChatFontSize(props, (String) sizeCombo
                .getSelectedItem());
    }
}
