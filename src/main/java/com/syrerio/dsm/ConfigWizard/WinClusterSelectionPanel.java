/*
 * Lists the known Windows clusters in a combo box and opens cluster information for the one
 * chosen. initialize fills the box from WinClusterInfo.queryClusters and preselects the cluster
 * name saved under the instance's Cluster registry key. okToContinue marks the run as a Windows
 * cluster, asks WinClusterInfo for an instance tied to the selected name, and records the outcome
 * in $SelectCluster$. panelIsDisplayed disables the Previous button when $CLUSTER_ONLY$ contains
 * Yes. SetLabels fills the static texts that initialize reads.
 */
package com.syrerio.dsm.ConfigWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
 * This is a concrete subclass of CommonPanel
 * It displays a list of possible clusters
 *
 */

public class WinClusterSelectionPanel extends CommonPanel implements
		ServerConfigConstants {
	private static final long serialVersionUID = 1L;
	private final int TEXT_FIELD_HEIGHT = 23;
	/**
	 * Null when no clusters were found; okToContinue checks for this before reading the selection.
	 */
	private JComboBox jComboBox = null;
	private static String PanelDesc = null;
	private static String boxLabelText = null;

	// initialize the panel
	@Override
	protected void initialize() {
		sdb.Trace("enter");

		this.commonInit(PanelDesc);

		/*************************************************************************/
		// Get the list of clusters
		/*************************************************************************/
		JLabel jBoxLabel = new JLabel(boxLabelText);
		// set font and size for the panel label
		jBoxLabel.setFont(font);
		jBoxLabel.setBackground(background);
		jBoxLabel.setOpaque(true);

		sdb.Trace("calling query Clusters");
		// When no clusters are found, the combo box is never created, and okToContinue then reports
		// that none is selected.
		ArrayList<String> clusters = WinClusterInfo.queryClusters();
		sdb.Trace("Return from call ");
		if (clusters.size() > 0) {
			// The first cluster is selected by default, and the box is not editable, so only
			// listed names can be chosen.
			jComboBox = new JComboBox(clusters.toArray());
			jComboBox.setEnabled(true);
			jComboBox.setSelectedIndex(0);
			jComboBox.setEditable(false);
			jComboBox.setFont(font);
			jComboBox.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
			jBoxLabel.setLabelFor(jComboBox);

			// Reads the saved cluster name; the empty second format argument makes the key path
			// end at the Cluster key. A saved name is applied only if it is still among the listed
			// clusters, otherwise the first entry stays selected.
			String name = sdb.getRegistryKey(
					(WindowsProtocol) sdb.getUserRA(), String.format(
							"SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s"
									+ "\\Cluster\\%s", sdb.getInstanceName(),
							""), "ClusterName", "localhost", false);

			if (name != null && !name.equals("") && clusters.contains(name)) {
				jComboBox.setSelectedItem(name);
			}

			// The label, an 8-pixel gap and the combo box are laid out in one horizontal row.
			JPanel gridRow = new JPanel();
			gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));
			gridRow.setBackground(background);
			gridRow.add(jBoxLabel);
			gridRow.add(Box.createRigidArea(new Dimension(8, TEXT_FIELD_HEIGHT)));
			gridRow.add(jComboBox);

			add(gridRow);
		}
		sdb.Trace("exit");

	}

	@Override
	public void panelIsDisplayed() {

		sdb.Trace("entry");

		sdb.Trace("CO:" + proxy.substitute("$CLUSTER_ONLY$"));

		// This is a substring test, so any value containing Yes counts; otherwise the Previous
		// button is left as it is.
		if (proxy.substitute("$CLUSTER_ONLY$").contains("Yes")) {

			gui.setPreviousButtonEnabled(false);

			sdb.Trace("Disabled previous button");
		}

		sdb.Trace("Exit");
	}

	@Override
	public boolean okToContinue() {
		boolean result = true;

		sdb.Trace("enter");

		// The Windows-cluster flag is set before the selection is checked, so it is set even when
		// the step reports NoneSelected.
		sdb.setIsWindowsCluster(true);
		proxy.setVariable("$SelectCluster$", "OK");

		// -1 covers both a missing combo box and a combo with no selection, and either case is
		// recorded as NoneSelected.
		int idx = jComboBox == null ? -1 : jComboBox.getSelectedIndex();
		if (idx < 0) {
			sdb.Trace("No cluster selected");
			proxy.setVariable("$SelectCluster$", "NoneSelected");
			result = false;
		}
		if (result) {
			sdb.Trace(":" + jComboBox.getSelectedItem().toString() + ":");
			// A null instance for the chosen name is recorded as initFailed.
			WinClusterInfo wci = WinClusterInfo.getInstance(jComboBox
					.getSelectedItem().toString());

			if (wci == null) {
				sdb.Trace("Cluster info initialization failed.");
				proxy.setVariable("$SelectCluster$", "initFailed");
				result = false;
			}
		}
		sdb.Trace("exit, result " + result);
		return true;
	}

	// Set the labels for this panel
	@Override
	protected void SetLabels() {

		sdb.Trace("enter");
		sdb.Trace("The wizard is being run in "
				+ proxy.substitute("$INSTALLER_LOCALE$"));

		// Each text is read from the message file and falls back to a built-in English default
		// when the entry is missing or empty.
		PanelTitle = proxy.getValue("WinClusterSelectionPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0) {
			sdb.Trace("WinClusterSelectionPanel.PanelTitle" + " not found in msg file.");
			PanelTitle = "Select Cluster";
		}

		PanelDesc = proxy.getValue("WinClusterSelectionPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0) {
			sdb.Trace("WinClusterSelectionPanel.PanelDesc" + " not found in msg file.");
			PanelDesc = "All known clusters are displayed.";
		}

		boxLabelText = proxy.getValue("WinClusterSelectionPanel.BoxLabel");
		if (boxLabelText == null || boxLabelText.length() == 0) {
			sdb.Trace("WinClusterSelectionPanel.BoxLabel" + " not found in msg file.");
			boxLabelText = "*Select cluster to use:";
		}

		sdb.Trace("exit");

	}// SetLabels()
}
