package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Panel to allow user to specify the dsmserv.dsk file and options file of the
 * server to be upgraded.  The panel for Windows, referred to as
 * SelectServerPanelWin, is a separate class.
 */
public class SelectServerPanel extends CommonPanel implements
		ServerConfigConstants, ActionListener, UpgradeConstants {
	
	/**
	 * Fixed at 1 so serialized forms of this panel keep matching while the class changes.
	 */
	static private final long serialVersionUID = 1;

	/**
	 * Created in initialize(). okToContinue() and actionPerformed() read these fields, so
	 * initialize() must run before either of them.
	 */
	private JTextField jDskFile = null;
	private JTextField jOptFile = null;
	
	// Internationalized strings to be displayed
	static private String PanelDesc = null;
	/**
	 * These labels are static and filled by SetLabels(). SetLabels() must run before initialize(),
	 * or the label and panel text reads null.
	 */
	static private String dskLabelText = null;
	static private String optLabelText = null;
	private static String buttonText = null;
	
	// Names for button actions
	private static String dskButtonAction = "dskFile";
	/**
	 * Both browse buttons share this panel as listener. actionPerformed() tells them apart only by
	 * these command strings.
	 */
	private static String optButtonAction = "optFile";

/**
 * Constructs the panel and arranges the components on it.
 */
protected void initialize()
{
	final String method = "initialize";
	// One height is shared by both text fields and by the options row, so the two rows line up.
	final int buttonHeight = 23;
	
	sdb.Trace(this,method,"enter");

	// Set up the generic properties of this panel
	commonInit(PanelDesc);
	
	// See if we're connecting to a local or remote host
	boolean isLocal = proxy.substitute("$InstanceHost$").equals("");

	// Add the label for the dsmserv.dsk entry
	JLabel jDskLabel = new JLabel(dskLabelText);
	jDskLabel.setFont(font);
	jDskLabel.setBackground(background);
	jDskLabel.setOpaque(true);
	
	// Add the dsmserv.dsk field
	jDskFile = new JTextField(proxy.substitute("$DsmservDskFile$"));
	jDskFile.setFocusable(true);
	jDskFile.setFont(font);
	jDskFile.setPreferredSize(new Dimension(200,buttonHeight));
	jDskFile.setHorizontalAlignment(SwingConstants.LEFT);
	jDskFile.setOpaque(true);	
	// Ties the label to the field for mnemonics and accessibility.
	jDskLabel.setLabelFor(jDskFile);

	// Add the button for querying the dsmserv.dsk filename 
	JButton jDskFileChooser = new JButton(buttonText);
	jDskFileChooser.setVerticalTextPosition(SwingConstants.CENTER);
	jDskFileChooser.setHorizontalTextPosition(SwingConstants.CENTER);
	jDskFileChooser.setActionCommand(dskButtonAction);
	jDskFileChooser.addActionListener(this);
		
	// Put the field and button in the same row of the panel
	JPanel gridRow1 = new JPanel();
	// A horizontal box keeps the field and its browse button on one line.
	gridRow1.setLayout(new BoxLayout(gridRow1,BoxLayout.X_AXIS));
	gridRow1.setBackground(background);
	gridRow1.add(jDskFile);
	
	// Only include the find button if we're configuring locally
	if ( isLocal )
		gridRow1.add(jDskFileChooser);
	
	// Now add the label and row to the panel
	add(jDskLabel);
	add(gridRow1);
	
	// Leaves an 8-pixel vertical gap between the dsmserv.dsk row and the options label.
	add( Box.createRigidArea(new Dimension(0, 8)) );

	// Add the label for the options file entry
	JLabel jOptLabel = new JLabel(optLabelText);
	jOptLabel.setFont(font);
	jOptLabel.setBackground(background);
	jOptLabel.setOpaque(true);
	
	// Add the options file field
	jOptFile = new JTextField(proxy.substitute("$OptionsFile$"));
	jOptFile.setFocusable(true);
	jOptFile.setFont(font);
	jOptFile.setPreferredSize(new Dimension(200,buttonHeight));
	jOptFile.setHorizontalAlignment(SwingConstants.LEFT);
	jOptFile.setOpaque(true);	
	jOptLabel.setLabelFor(jOptFile);

	// Add the button for querying the options filename 
	JButton jOptFileChooser = new JButton(buttonText);
	jOptFileChooser.setVerticalTextPosition(SwingConstants.CENTER);
	jOptFileChooser.setHorizontalTextPosition(SwingConstants.CENTER);
	jOptFileChooser.setActionCommand(optButtonAction);
	jOptFileChooser.addActionListener(this);
		
	// Put the field and button in the same row of the panel
	JPanel gridRow2 = new JPanel();
	gridRow2.setLayout(new BoxLayout(gridRow2,BoxLayout.X_AXIS));
	gridRow2.setBackground(background);
	// Only the options row gets a fixed preferred size. The first row sizes itself from its
	// children.
	gridRow2.setPreferredSize(new Dimension(200,buttonHeight));
	gridRow2.add(jOptFile);
	
	// Only include the find button if we're configuring locally
	if ( isLocal )
		gridRow2.add(jOptFileChooser);
	
	// Now add the label and row to the panel
	add(jOptLabel);
	add(gridRow2);
	
	sdb.Trace(this,method,"exit");
}

/**
 * Checks if it's OK to continue upgrading the server with the specified files
 */
public boolean okToContinue()
{
	
	// First get the contents of the fields
	String dskFileName = jDskFile.getText();
	String optFileName = jOptFile.getText();
	// Each check runs only if the ones before it passed. $SelectServer$ therefore names the first
	// failure: DskMissing, DskError, OptMissing or OptError.
	boolean result = true;
	
	sdb.Trace(this,"okToContinue","enter");

	// Set the proxy variables
	proxy.setVariable("$SelectServer$","OK");

	// Remove any leading and trailing spaces
	if (dskFileName != null)
		dskFileName = dskFileName.trim();
	
	// The trimmed values are what get stored below. The next panel never sees surrounding blanks.
	if (optFileName != null)
		optFileName = optFileName.trim();
	
	// Make sure the dsmserv.dsk file has been specified, and is readable
	if ( dskFileName.length() == 0 ) {
		sdb.Trace(this,"okToContinue","dsmserv.dsk file not specified");
		proxy.setVariable("$SelectServer$","DskMissing");
		result = false;
	} else {
		// A file counts as readable only if at least one line comes back. An empty but existing
		// file is reported as DskError.
		String fileContents[] = sdb.readUpgradeFileAR(dskFileName);
		if (fileContents == null || fileContents.length == 0) {
			sdb.Trace(this,"okToContinue","Could not read dsmserv.dsk file " + dskFileName);
			proxy.setVariable("$SelectServer$", "DskError");
			result = false;
		}
	}

	// Make sure the options file has been specified, and is readable
	if ( result ) {
		// Skipped when the dsmserv.dsk check failed, so an options problem is reported only once
		// the disk file is good.
		if ( optFileName.length() == 0 ) {
			sdb.Trace(this,"okToContinue","Options file not specified");
			proxy.setVariable("$SelectServer$","OptMissing");
			result = false;
		} else {
			String fileContents[] = sdb.readUpgradeFileAR(optFileName);
			if (fileContents == null || fileContents.length == 0) {
				sdb.Trace(this,"okToContinue","Could not read options file " + optFileName);
				proxy.setVariable("$SelectServer$", "OptError");
				result = false;
			}
		}
	}
	
	// Make sure any leading and trailing spaces are not used in the next panel

	if ( result ) {
		// The proxy variables change only on success. After a failure they keep their earlier
		// values.
		proxy.setVariable("$DsmservDskFile$",dskFileName);
		proxy.setVariable("$OptionsFile$",optFileName);	
	}
	
	sdb.Trace(this,"okToContinue","exit, result " + result);	
	
	// The outcome goes out through $SelectServer$. The return value is true on every path.
	return true;
}

/**
 * Sets internationalized strings for fixed text in the panel.
 * Messages are retrieved from messages.msg    
 */
protected void SetLabels()
{
	
	sdb.Trace(this,"SetLabels","enter");	
	
	sdb.Trace(this,"SetLabels","The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));
	
	// Each string falls back to built-in English text when the message key is missing or empty.
	PanelTitle = proxy.getValue("SelectServerPanel.PanelTitle");
	if ((PanelTitle == null) || (PanelTitle.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanel.PanelTitle not found in msg file.");
		PanelTitle = "Select Server";
	}
	
	PanelDesc = proxy.getValue("SelectServerPanel.PanelDesc");
	if ((PanelDesc == null) || (PanelDesc.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanel.PanelDesc not found in msg file.");
		PanelDesc = "Specify the location of this server's \"dsmserv.dsk\" file " +
		                "and corresponding options file.";
	}

	dskLabelText = proxy.getValue("SelectServerPanel.DskLabel");
	if ((dskLabelText == null) || (dskLabelText.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanel.DskLabel not found in msg file.");
		dskLabelText = "*The dsmserv.dsk file:";
	}
	
	optLabelText = proxy.getValue("SelectServerPanel.OptLabel");
	if ((optLabelText == null) || (optLabelText.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanel.OptLabel not found in msg file.");
		optLabelText = "*The options file (usually called dsmserv.opt):";
	}
	
    // Unlike the other strings, the button text has no fallback and stays null if the key is
    // missing.
    buttonText = proxy.getValue("FindFileOrFolderPanel.chooseTitle");
	
	sdb.Trace(this,"SetLabels","exit");	
	
}

/**
 * This routine will handle button press events on panel.
 * dskFile - User has pressed the button to choose the dsmserv.dsk file
 * optFile - User has pressed the button to choose the options file
 */
	public void actionPerformed(ActionEvent event)
	{
	  String newFile = "";
      String thisEvent = event.getActionCommand();
	
      sdb.Trace(this,"actionPerformed","enter, event: " + thisEvent);
	
      // Any other action command is only traced.
      if (thisEvent.equals(dskButtonAction) || thisEvent.equals(optButtonAction)) {
		  // Let the user browse the filesystem for the file
		JFileChooser fileChooser = new JFileChooser("/");
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Set current directory
		if (thisEvent.equals(dskButtonAction)) {
			// When the field holds a file path rather than a directory, JFileChooser walks up to
			// the nearest existing directory.
			fileChooser.setCurrentDirectory(new File(jDskFile.getText()));
		} else if (thisEvent.equals(optButtonAction)) {
			fileChooser.setCurrentDirectory(new File(jOptFile.getText()));
		}
		
		int rc = fileChooser.showOpenDialog(gui.getFrame());

		if (rc == JFileChooser.APPROVE_OPTION) {
			try {
				// The canonical path resolves "." and ".." segments. On IOException, newFile stays
				// empty and the field is left unchanged.
				newFile = fileChooser.getSelectedFile().getCanonicalPath();
			} catch (IOException ex) {
			}

			if ((newFile != null) && (newFile.length() != 0)) {
				if (thisEvent.equals(dskButtonAction)) {
					jDskFile.setText(newFile);
				} else if (thisEvent.equals(optButtonAction)) {
					jOptFile.setText(newFile);
				}
			}
			sdb.Trace(this,"actionPerformed","You chose file " + newFile);
		}
	}

	sdb.Trace(this,"actionPerformed","exit");

}

} // End SelectServerPanel
