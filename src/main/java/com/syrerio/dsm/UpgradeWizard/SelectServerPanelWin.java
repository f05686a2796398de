package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;
import java.net.ConnectException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel to allow user to select the server to be upgraded from those found in
 * the Windows registry.  The file-based panel is a separate class, referred to
 * as SelectServerPanel.
 */
public class SelectServerPanelWin extends CommonPanel implements
		ServerConfigConstants, UpgradeConstants {
		
	/**
	 * Fixed at 1 so serialized forms of this panel keep matching while the class changes.
	 */
	static private final long serialVersionUID = 1;

	/**
	 * Stays null when no valid server was found. okToContinue() treats a null box as "nothing
	 * selected".
	 */
	private JComboBox jComboBox = null;
	
	// Internationalized strings to be displayed
	static private String PanelDesc = null;
	static private String boxLabelText = null;
	
	// Base string for getting instance names from the registry
	private final String keyBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server";
	
	// The number of servers found on Windows
	private int numServers = 0;
	
	// Arrays containing information on any possible servers found in the registry
	// and the name of their disk and options files.
	private String servers[] = null;
	/**
	 * These are parallel arrays with one index per server. Valid entries are packed at the front
	 * up to numServers. Any slots after that stay null.
	 */
	private String optFiles[] = null;
	private String dskFiles[] = null;

/**
 * Constructs the panel and arranges the components on it.
 */
protected void initialize()
{
	final String method = "initialize";
	
	sdb.Trace(this,method,"enter");

	// Set up the generic properties of this panel
	commonInit(PanelDesc);

	
	// Add the label for the combo box entry
	JLabel jBoxLabel = new JLabel(boxLabelText);
	jBoxLabel.setFont(font);
	jBoxLabel.setBackground(background);
	jBoxLabel.setOpaque(true);
	
	// Build the combo box.  First find servers in the registry, then
	//  populate the box with server names.
	findServers();
	
	// With no valid servers, the panel shows only its description and no selection row.
	if (numServers > 0) {
		String serverList[] = new String[numServers];
		// Copies only the first numServers entries, so unused trailing slots never show up in the
		// box.
		for (int i = 0; i < numServers; i++) {
			serverList[i] = servers[i];
		}
		jComboBox = new JComboBox(serverList);
		jComboBox.setEnabled(true);
		jComboBox.setSelectedIndex(0);
		jComboBox.setEditable(false);
		jComboBox.setFont(font);
		jComboBox.setPreferredSize(new Dimension(200,23));
		jBoxLabel.setLabelFor(jComboBox);
		
		// Put the label and box in the same row of the panel
		JPanel gridRow = new JPanel();
		gridRow.setLayout(new BoxLayout(gridRow,BoxLayout.X_AXIS));
		gridRow.setBackground(background);
		gridRow.add(jBoxLabel);
		// An 8-pixel gap between the label and the combo box.
		gridRow.add(Box.createRigidArea(new Dimension(8, 23)));
		gridRow.add(jComboBox);
		
		add(gridRow);
	}
	sdb.Trace(this,method,"exit");
	
}

/**
 * Find server names in the registry.
 */

private void findServers() 
{
	
	String possible[] = null;
	// This cast requires the upgrade root remote access to be a WindowsProtocol.
	WindowsProtocol wp = (WindowsProtocol)sdb.getUpgradeRootRA();
	
	sdb.Trace(this,"findServers","enter");
	
	try {
		// Each subkey under keyBase is one candidate server instance.
		possible = wp.listRegistrySubkeys(keyBase);
		sdb.Trace(this,"findServers",possible.length + " possible servers identified");
		servers = new String[possible.length];
		dskFiles = new String[possible.length];
		optFiles = new String[possible.length];
		
		for (int i = 0; i < possible.length; i++) {
			String serverInfo[] = validateServer(wp, possible[i]);
			if (serverInfo != null) {
				// The count of kept servers is also the next free slot, so skipped keys leave no
				// gaps.
				servers[numServers] = possible[i];
				dskFiles[numServers] = serverInfo[0];
				optFiles[numServers] = serverInfo[1];
				numServers++;
			}
		}

	} catch (ConnectException ce) {
		// A connection failure discards any partial results, and the panel then shows no servers.
		sdb.Trace(this,"findServers",ce);
		numServers = 0;
		servers = null;
		dskFiles = null;
		optFiles = null;
	}
	
	sdb.Trace(this,"findServers",numServers + " servers are valid");
	sdb.Trace(this,"findServers","exit");
	return;
}


/**
 * Validate the server information in the registry, and retrieve any needed information,
 * including the disk and options file. 
 * @param wp - A WindowsProtocol object for querying the registry
 * @param key - The name of the subkey to query to in order to find information on the server
 * @return String[] - An array of server information is returned if information is found.
 *                    If no information could be found, null is returned.
 */
private String[] validateServer(WindowsProtocol wp, String key) {
	
	
	String result[] = null;

	sdb.Trace(this, "validateServer", "enter for key " + key);
	try {
		// If either registry value fails, the whole entry becomes null and this server is left out
		// of the list.
		result = new String[2];
		// The disk file is the instance Path value plus the file name. For example, a Path of
		// C:\srv gives C:\srv\dsmserv.dsk.
		result[0] = wp.getRegistryKeyString(keyBase + "\\" + key + "\\Path") + "\\dsmserv.dsk";
		sdb.Trace(this,"validateServer","Disk file is " + result[0]);
		result[1] = wp.getRegistryKeyString(keyBase + "\\" + key + "\\Options\\Filename");
		sdb.Trace(this,"validateServer","Options file is " + result[1]);
	} catch (ConnectException ce) {
		// If the exception indicates that the path is not present in the registry,
		//  it is not traced; any other exception is.
		if (!ce.getMessage().startsWith("CTGRI0012E")) {
			// Only ConnectExceptions whose message does not start with CTGRI0012E are traced.
			sdb.Trace(this,"validateServer",ce);
		}
		result = null;
	}
	
	sdb.Trace(this, "validateServer", "exit");
	return result;
}


/**
 * Checks if it's OK to continue upgrading the selected server
 */
public boolean okToContinue()
{
	
	int idx;
	boolean result = true;
	
	sdb.Trace(this,"okToContinue","enter");

	// Set the proxy variables
	proxy.setVariable("$SelectServer$","OK");

	// Check if a server was selected.  There is no box if no servers were found.
	idx = (jComboBox != null) ? jComboBox.getSelectedIndex() : -1;
	// idx is -1 when there is no box, and also when the box has no selection.
	if ( idx < 0 ) {
		sdb.Trace(this,"okToContinue","No server selected");
		proxy.setVariable("$SelectServer$", "NoneSelected");
		result = false;
	}
	
	// Make sure the dsmserv.dsk file is readable
	if ( result ) {
		// A file counts as readable only if at least one line comes back.
		String fileContents[] = sdb.readUpgradeFileAR(dskFiles[idx]);
		if (fileContents == null || fileContents.length == 0) {
			sdb.Trace(this,"okToContinue","Could not read dsmserv.dsk file " + dskFiles[idx]);
			proxy.setVariable("$SelectServer$", "DskError");
			result = false;
		} 
	}

	// Make sure the options file is readable
	if ( result ) {
		String fileContents[] = sdb.readUpgradeFileAR(optFiles[idx]);
		if (fileContents == null || fileContents.length == 0) {
			sdb.Trace(this,"okToContinue","Could not read options file " + optFiles[idx]);
			proxy.setVariable("$SelectServer$", "OptError");
			result = false;
		}
	}
	
	// Remember the selected server and its files for the next panels
	if (result) {
		// Records the registry subkey name of the chosen instance for the later panels.
		sdb.setWinInstanceKey(servers[idx]);
		proxy.setVariable("$DsmservDskFile$",dskFiles[idx]);
		proxy.setVariable("$OptionsFile$",optFiles[idx]);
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
	
	// The title reads the SelectServerPanel key, so both select-server panels share one title
	// message.
	PanelTitle = proxy.getValue("SelectServerPanel.PanelTitle");
	if ((PanelTitle == null) || (PanelTitle.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanelWin.PanelTitle not found in msg file.");
		PanelTitle = "Select Server";
	}
	
	PanelDesc = proxy.getValue("SelectServerPanelWin.PanelDesc");
	if ((PanelDesc == null) || (PanelDesc.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanelWin.PanelDesc not found in msg file.");
		PanelDesc = "All known servers are shown in the selection box.  Select the server to upgrade.";
	}

	boxLabelText = proxy.getValue("SelectServerPanelWin.BoxLabel");
	if ((boxLabelText == null) || (boxLabelText.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectServerPanelWin.BoxLabel not found in msg file.");
		boxLabelText = "*Select server to upgrade:";
	}
	
	sdb.Trace(this,"SetLabels","exit");	
	
}

} // End SelectServerPanelWin
