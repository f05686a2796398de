/*
 * Builds a wizard panel where the user picks either a media or a network upgrade, with media
 * preselected. SetLabels fills the static description and button texts from message keys, and
 * initialize reads them, so SetLabels has to run before initialize or the labels stay null.
 * okToContinue maps the selection to an upgrade-method constant, stores it in the $UpgradeMethod$
 * proxy variable and in the current upgrade status record, and always returns true.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import javax.swing.ButtonGroup;

public class SelectUpgradeMethodPanel extends CommonPanel implements
ServerConfigConstants, UpgradeConstants {
	
static private final long serialVersionUID = 1;

	private TSMRadioButton jUseMediaButton = null;
	private TSMRadioButton jUseNetworkButton = null;
	
	// Internationalized strings to be displayed
	private static String PanelDesc = null;
	private static String mediaText = null;
	private static String networkText = null;

/**
 * Constructs the panel that lets the user choose between upgrading
 *   by media or over the network.
 */
protected void initialize()
{

sdb.Trace(this,"initialize","enter");	

commonInit(PanelDesc);

jUseMediaButton = new TSMRadioButton(mediaText);
jUseMediaButton.setFont(font);
jUseMediaButton.setBackground(background);
jUseMediaButton.setOpaque(true);
add(jUseMediaButton);

jUseNetworkButton = new TSMRadioButton(networkText);
jUseNetworkButton.setFont(font);
jUseNetworkButton.setBackground(background);
jUseNetworkButton.setOpaque(true);
add(jUseNetworkButton);

// Putting both buttons in one group makes them mutually exclusive, and preselecting media means
// one of them is always selected.
ButtonGroup rbg = new ButtonGroup();
rbg.add(jUseMediaButton);
rbg.add(jUseNetworkButton);
jUseMediaButton.setSelected(true);

sdb.Trace(this,"initialize","exit");
}

/**
 * Saves the chosen upgrade method and always allows continuing.
 */
public boolean okToContinue()
{
	final String method = "okToContinue";
	
	sdb.Trace(this,"okToContinue","enter");

	String upgMethod;
	
	// Because the group keeps exactly one button selected, the else branch is reached only when
	// the network button is chosen.
	if (jUseMediaButton.isSelected()) {
		upgMethod = UpgradeConstants.UPGRADE_METHOD_MEDIA;
	} else {
		upgMethod = UpgradeConstants.UPGRADE_METHOD_NETWORK;
	}
	proxy.setVariable("$UpgradeMethod$", upgMethod);
	
	// Update the status 
	UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();
	// With no current status record, only the proxy variable holds the choice and no status file
	// is written.
	if (us != null) {
		us.setUpgradeMethod(upgMethod);
		UpgradeStatusList.getInstance().writeStatusFile(us);
	}
	
	sdb.Trace(this,"okToContinue","exit, using upgrade method " 
			+ proxy.substitute("$UpgradeMethod$"));

	return true;
}

/**
 * Sets internationalized strings for fixed text in the panel.
 * Messages are retrieved from messages.msg    
 */
protected void SetLabels()
{
	
	sdb.Trace(this,"SetLabels","enter");	
	
	PanelTitle = proxy.getValue("SelectUpgradeMethodPanel.PanelTitle");
	// A missing key is only traced; no default text is substituted, so the field keeps whatever
	// getValue returned.
	if ((PanelTitle == null) || (PanelTitle.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectUpgradeMethodPanel.PanelTitle not found in msg file.");
	}
	
	PanelDesc = proxy.getValue("SelectUpgradeMethodPanel.PanelDesc");
	if ((PanelDesc == null) || (PanelDesc.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectUpgradeMethodPanel.PanelDesc not found in msg file.");
	}
	
	mediaText = proxy.getValue("SelectUpgradeMethodPanel.MediaText");
	if ((mediaText == null) || (mediaText.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectUpgradeMethodPanel.MediaText not found in msg file.");
	}

	networkText = proxy.getValue("SelectUpgradeMethodPanel.NetworkText");
	if ((networkText == null) || (networkText.length() == 0)) { 
		sdb.Trace(this,"SetLabels","SelectUpgradeMethodPanel.NetworkText not found in msg file.");
	}

	sdb.Trace(this,"SetLabels","exit");	
	
}

}
