package unnamed;

import com.meltatra.im.client.iIM;
import com.meltatra.im.util.SafeResourceBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/** Dialog used to insert an image into a message.
 */
public class ImageDialog extends OwnedDialog implements ActionListener {

	public  String				imagePath    = "";
	public  boolean				centered     = false;

	private boolean				sendImageFlag= false;
	private boolean				urlImage     = false;
	private boolean				accepted     = false;
	private MessageComposeDialog	parentWindow;
    
    ButtonBar okcancelBar;
    JPanel pnlLocation = new JPanel();
    SearchTextField txtPath = new SearchTextField();
    JButton btnChoose = new JButton();
    JCheckBox chkSendImage = new JCheckBox();
    JCheckBox chkCenter = new JCheckBox();
    static SafeResourceBundle resources = new SafeResourceBundle(
    "com.meltatra.im.client.swing.dialogs.dialogs");
    
    
	public ImageDialog(JFrame parent) {
		super(parent);
		ImManager.debugLog("DEBUG: AddImage.<init>");
		// The parent must be a MessageComposeDialog; any other JFrame throws ClassCastException
		// here, before the UI is built.
		this.parentWindow = (MessageComposeDialog)parent;
		buildUI();
	}

	private void buildUI() {
		// Placed 10 pixels right of and below the parent's top-left corner.
		this.setLocation(parentWindow.getLocation().x + 10 , parentWindow.getLocation().y + 10);
		this.setTitle(resources.getString("AddImage_title"));
        this.setModal(true);
        this.getContentPane().setLayout(new GridBagLayout());
        this.setSize(390,150);
		okcancelBar = new ButtonBar(this, ButtonBar.OK | ButtonBar.CANCEL);
        
        // An empty resource string becomes null, which removes the tooltip; the same pattern
        // repeats for each control below.
        pnlLocation.setToolTipText(resources.getString("pnlLocation_toolTipText").length() != 0 ? resources.getString("pnlLocation_toolTipText") : null);
        pnlLocation.setLayout(new GridBagLayout());
        Border etchedBorder=BorderFactory.createEtchedBorder();
        TitledBorder titledPnlLocation=new TitledBorder(etchedBorder,resources.getString("Image_Location"));
        pnlLocation.setBorder(titledPnlLocation);
        this.getContentPane().add(pnlLocation, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        txtPath.setText(resources.getString("txtPath_text"));
        txtPath.setToolTipText(resources.getString("txtPath_toolTipText").length() != 0 ? resources.getString("txtPath_toolTipText") : null);
        pnlLocation.add(txtPath, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        btnChoose.setText(resources.getString("btnChoose_text"));
        btnChoose.setActionCommand(resources.getString("btnChoose_actionCommand"));
        btnChoose.setToolTipText(resources.getString("btnChoose_toolTipText").length() != 0 ? resources.getString("btnChoose_toolTipText") : null);
        pnlLocation.add(btnChoose, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));
        
        chkSendImage.setText(resources.getString("chkSendImage_text"));
        chkSendImage.setActionCommand(resources.getString("chkSendImage_actionCommand"));
        chkSendImage.setToolTipText(resources.getString("chkSendImage_toolTipText").length() != 0 ? resources.getString("chkSendImage_toolTipText") : null);
        chkSendImage.setEnabled(false);
        pnlLocation.add(chkSendImage, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 4, 0, 2), 0, 0));

        chkCenter.setText(resources.getString("chkCenter_text"));
        chkCenter.setActionCommand(resources.getString("chkCenter_actionCommand"));
        chkCenter.setToolTipText(resources.getString("chkCenter_toolTipText").length() != 0 ? resources.getString("chkCenter_toolTipText") : null);
        pnlLocation.add(chkCenter, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 4), 0, 0));
        this.getContentPane().add(okcancelBar, new GridBagConstraints(-1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        okcancelBar.setDefaultButton(ButtonBar.OK);
		btnChoose.addActionListener(this);
		txtPath.addKeyListener(new PathKeyListener(this));
		// Because the dialog is modal, this call does not return until closeDialog hides it, so
		// the constructor finishes only after the user is done.
		this.setVisible(true);
	}

    private void chooseFile() {
        File selected = FileChooser.chooseOpenFile(parentWindow, ".gif;.jpg;.jpeg", resources.getString("AddImage_Image_Files"));
        // A cancelled chooser, a directory, or a file rejected by WindowRegistry leaves both the
        // text field and imagePath unchanged.
        if (selected == null || !selected.isFile() || WindowRegistry.isFileRejected(selected))
            return;
        
        this.txtPath.setText(selected.getPath());
        this.imagePath = selected.getPath();
    }
	
	private boolean isUrlEntered() {
		String path = txtPath.getText().toLowerCase();
		if (path.startsWith("http://") || path.startsWith("ftp://"))
			return true;
		return false;
	}

	void onPathKey(KeyEvent e) {
		// The key event itself is ignored; invokeLater defers the task so that it sees the text
		// field after the current key event has been processed.
		SwingUtilities.invokeLater(new ShowDialogTask(this));		
	}

	static final boolean isPathUrl(ImageDialog imageDialog) {
		return imageDialog.isUrlEntered();
	}

	public final void setVisible(boolean value) {
		super.setVisible(value);
	}

	/**
	 * This event handler is called whenever an event can be handled by one of
	 * the components contained in this dialog box.
	 */
	public final void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		String command = e.getActionCommand();

		if (source == btnChoose)
			chooseFile();
		else if(command == "ok")
			acceptDialog(e);	    
		else if(command == "cancel")
			closeDialog();
	}

	/**
	 * Both OK and Cancel end here, so insertImage is also called on cancel, with imagePath
	 * cleared to empty.
	 */
	public final void closeDialog() {
		btnChoose.removeActionListener(this);
		setVisible(false);
		if (!accepted)
			imagePath = "";
		parentWindow.insertImage(imagePath, urlImage, sendImageFlag);
		dispose();
		iIM.runGarbageCollection();
	}

	final void acceptDialog(ActionEvent e) {
		// The path is reread from the text field, so a browsed path that was later edited uses the
		// edited text.
		imagePath = txtPath.getText();
		if (imagePath.equals("")) {
			JOptionPane
					.showMessageDialog(this, resources.getString("You_must_enter_a_valid_path"));
			return;
		}
		
		if (imagePath.toLowerCase().startsWith("http://") || imagePath.toLowerCase().startsWith("ftp://") ) 
		{
			urlImage	   = true;
			sendImageFlag  = chkSendImage.isSelected();			
		} else {
			sendImageFlag  = false;
			urlImage       = false;
		}
		// accepted must be set before closeDialog, which otherwise blanks imagePath as it does for
		// a cancel.
		accepted = true;
		closeDialog();
	}

}
