/*
 * Shows an About panel: a title line with the product name and version, and below it a read-only
 * scrolling text area filled once with system details and a fixed legal notice. The constructor
 * builds the layout and attaches a mouse listener to the link label. It then calls
 * refreshInfoText, which puts the string from buildInfoText into the text area. Callers show the
 * panel themselves and call removeLinkListener when they discard it.
 */
package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.PlatformUtil;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Displays About information along with details of the running system.
 */

public class AboutPanel extends JPanel {
    /**
     * Shared by every instance; supplies the version label and the text area's accessible name.
     */
    static SafeResourceBundle configBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
    /**
     * Opened with two base names; supplies the product name and version shown in the title.
     */
    static SafeResourceBundle brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");

    /**
     * Kept so removeLinkListener can detach the same instance the constructor added.
     */
    private SystemInfoMouseListener linkListener;
    

    JLabel logoLabel = new JLabel();
    JLabel linkLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    JScrollPane scrollPane = new JScrollPane();
    JTextArea infoArea = new JTextArea();

    public AboutPanel() {
        this.setLayout(new GridBagLayout());
        this.setSize(275, 376);
        // Starts hidden; the caller decides when to show it.
        this.setVisible(false);

        
        titleLabel.setText(brandBundle.getString("messenger.name") + " " + brandBundle.getString("messenger.version"));
        // Row 2 has zero vertical weight, so the title keeps its natural height, while the scroll
        // pane in row 3, with weight 1.0, takes all extra vertical space.
        this.add(titleLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

        scrollPane.setOpaque(true);
        this.add(scrollPane, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
        infoArea.getAccessibleContext().setAccessibleName(configBundle.getString("about_accessible_Name"));

        infoArea.setEditable(false);
        // Adding to the viewport makes the text area the scrolled view rather than a plain child.
        scrollPane.getViewport().add(infoArea);
        // Style 0 is Font.PLAIN, so this is plain 10-point Dialog.
        infoArea.setFont(new Font("Dialog", 0, 10));
        
        linkListener = new SystemInfoMouseListener(this);
        linkLabel.addMouseListener(linkListener);
        
        refreshInfoText();

    }

    private final void refreshInfoText() {
        infoArea.setText(buildInfoText());
        // Collapsing the selection to offset 0 puts the caret, and so the visible area, at the top
        // of the text instead of where setText left it.
        infoArea.select(0, 0);
    }

    /**
     * Builds the text line by line in a fixed order: version label, server version, optional IP
     * address, operating system, JRE, user name, home and working directories, an optional SSL
     * line, then the legal notice.
     */
    private final String buildInfoText() {
        StringBuffer sb = new StringBuffer();
        sb.append(configBundle.getString("lblVersion_text"));
        sb.append("\nInstant Messaging Server Version: ");
        sb.append(TableColumns.getNMSVersion());

        sb.append("\n");
        // The local address appears only while iIM.debugEnabled is set.
        if (iIM.debugEnabled) {
            sb.append("IP Address: ");
            sb.append(PlatformUtil.getLocalHost());
            sb.append("\n");
        }
        sb.append("Operating System:  ");

        // Name, version and architecture share one line, separated by single spaces.
        sb.append(PlatformUtil.getOSName());
        sb.append(" ");

        sb.append(PlatformUtil.getOSVersion());
        sb.append(" ");

        sb.append(PlatformUtil.getOSArch());
        sb.append("\n");

        sb.append("JRE Version: ");
        sb.append(PlatformUtil.getJavaVersion());
        sb.append("\n");

        sb.append("System User Name: ");
        sb.append(PlatformUtil.getUserName());
        sb.append("\n");

        sb.append("User Home: ");

        sb.append(PlatformUtil.getHomeDir());
        sb.append("\n");

        sb.append("User Dir: "); 
        sb.append(PlatformUtil.getUserDir());
        sb.append("\n");
      
        // Whether the SSL line appears depends only on AbstractLoginDialog.showAdvanced.
        if (AbstractLoginDialog.showAdvanced) {
            sb.append("\nUsing SSL\n");
        }

        sb.append(
            "\n\nCopyright (c) 2003 Example Systems, Inc.  All rights reserved.\n"
                + "U.S. Government Rights - Commercial software.  \n"
                + "Government users are subject to the Example Systems, Inc. standard \n"
                + "license agreement and applicable provisions of the FAR and its supplements.\n"
                + "Use is subject to license terms.  Example,  Example Systems,  the Example logo,  \n"
                + "Java,  Solaris and  Example[tm] ONE are trademarks or registered trademarks of\n"
                + "Example Systems, Inc. in the U.S. and other countries.  \n"
                + "All SPARC trademarks are used under license and are trademarks or registered\n"
                + "trademarks of SPARC International, Inc. in the U.S. and other countries.  \n"
                + "UNIX is a registered trademark in the U.S. and other countries, exclusively\n"
                + "licensed through X/Open Company, Ltd.\n"
                + "\n"
                + "Copyright (c) 2003 Example Systems, Inc. Tous droits reserves.\n"
                + "L'utilisation est soumise aux termes du contrat de licence.\n"
                + "Example,  Example Systems,  le logo Example,  Java,  Solaris et  Example[tm] ONE sont\n"
                + "des marques de fabrique ou des marques deposees de Example Systems, Inc.\n"
                + "aux Etats-Unis et dans d'autres pays.\n"
                + "Toutes les marques SPARC sont utilisees sous licence et sont des marques de\n"
                + "fabrique ou des marques deposees de SPARC International, Inc. aux Etats-Unis\n"
                + "et dans d'autres pays.\n"
                + "UNIX est une marque deposee aux Etats-Unis et dans d'autres pays et\n"
                + "licenciee exlusivement par X/Open Company, Ltd.\n"
                + "\n");
        return sb.toString();
    }
    
    /**
     * 
     * This method is used to remove MouseListener added to link label
     * 
     */
    public final void removeLinkListener() {
        // Call this when the panel is discarded; afterwards mouse events on linkLabel no longer
        // reach the listener.
        linkLabel.removeMouseListener(linkListener);
    }
}
