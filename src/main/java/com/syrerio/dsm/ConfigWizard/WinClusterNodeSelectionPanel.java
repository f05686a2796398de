/*
 * Shows the nodes of the current Windows cluster and lets the user choose which nodes the server
 * should use and which of them is the primary node. initialize asks WinClusterInfo for the nodes
 * and fills one list model that backs both a multi-select list and a primary-node combo box. It
 * then preselects entries from values saved under the instance's Cluster registry key.
 * okToContinue passes the chosen nodes and the primary node to WinClusterInfo, validates them, and
 * records the outcome in $SelectNode$ and $SelectNode_Node$. The label texts are static fields
 * that SetLabels fills and initialize reads, so SetLabels must run first or the texts stay null.
 */
package com.syrerio.dsm.ConfigWizard;

import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.ServerConfig.WinClusterNode;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/*
 * This is a concrete subclass of CommonPanel
 * Displays nodes of a Windows cluster
 *
 */

public class WinClusterNodeSelectionPanel extends CommonPanel implements
		ServerConfigConstants {
	private static final long serialVersionUID = 1L;
	/**
	 * Height in pixels given to the rigid spacer areas that separate the controls.
	 */
	private final int TEXT_FIELD_HEIGHT = 23;
	/**
	 * Primary-node chooser; it is created only when the cluster reports at least one node, in the
	 * same branch as jList, so the two are either both null or both set.
	 */
	private JComboBox jBox = null;
	private JList jList = null;
	/**
	 * Static texts shared by every instance of this panel; SetLabels assigns them and initialize
	 * uses them.
	 */
	private static String PanelDesc = null;
	private static String boxLabelText = null;
	private static String primaryboxLabelText = null;
	/**
	 * Cluster data taken in initialize and reused in okToContinue to set and validate the nodes.
	 */
	private WinClusterInfo wci = null;

	// initialize the panel
	@Override
	protected void initialize() {
		sdb.Trace("enter");

		wci = WinClusterInfo.getInstance();
		this.commonInit(PanelDesc);

		/*************************************************************************/
		// Get the list of nodes
		/*************************************************************************/
		JLabel jBoxLabel = new JLabel(primaryboxLabelText);
		// set font and size for the panel label
		jBoxLabel.setFont(font);
		jBoxLabel.setBackground(background);
		jBoxLabel.setOpaque(true);

		JLabel jListLabel = new JLabel(boxLabelText);
		// set font and size for the panel label
		jListLabel.setFont(font);
		jListLabel.setBackground(background);
		jListLabel.setOpaque(true);

		sdb.Trace("querying nodes " + wci);
		// Both controls are built only when this returns nodes; with none, the two labels are
		// created but never added, and the panel shows only the common header.
		ArrayList<WinClusterNode> nodes = wci.queryClusterNodes();
		sdb.Trace("Done querying nodes. Found " + nodes.size());
		if (nodes.size() > 0) {
			// One model holds the node names in query order; the combo box is later built from the
			// same contents, so list entries and combo items match by name.
			DefaultListModel dlm = new DefaultListModel();
			for (WinClusterNode node : nodes) {
				dlm.addElement(node.getNodeName());
			}
			jList = new JList(dlm);
			jList.setVisibleRowCount(5);
			jList.setEnabled(true);
			jList.setFont(font);
			jList.setFixedCellWidth(200);
			jListLabel.setLabelFor(jList);
			JScrollPane listScrollPane = new JScrollPane(jList);

			// Reads the node list saved for this instance; the second format argument is an empty
			// string, so the key path ends at the instance's Cluster key.
			String nodeList = sdb.getRegistryKey(
					(WindowsProtocol) sdb.getUserRA(), String.format(
							"SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s"
									+ "\\Cluster\\%s", sdb.getInstanceName(),
							""), "NodeList", "localhost", false);

			if (nodeList != null && !nodeList.equals("")) {
				ArrayList<Integer> indices = new ArrayList<Integer>();
				// Saved names are separated by the literal "|:|" (the pipes are escaped for the
				// regex), so "NODEA|:|NODEB" gives NODEA and NODEB; names no longer in the model
				// are traced and skipped rather than selected.
				for (String node : nodeList.split("\\|:\\|")) {
					if (dlm.contains(node)) {
						indices.add(dlm.indexOf(node));
					} else {
						sdb.Trace("Node " + node
								+ " no longer exists in the cluster");
					}
				}
				// setSelectedIndices needs a primitive int array, so the boxed indices are copied
				// across; an empty array leaves nothing selected.
				int[] ints = new int[indices.size()];
				for (int i = 0; i < indices.size(); i++)
					ints[i] = indices.get(i);
				jList.setSelectedIndices(ints);
			}

			jBox = new JComboBox(dlm.toArray());
			jBox.setEnabled(true);
			jBox.setFont(font);

			// Same registry key as above, read for the saved primary node; it is applied only when
			// it names a node still in the model, otherwise the combo keeps its default first
			// item.
			String primaryNodeName = sdb.getRegistryKey(
					(WindowsProtocol) sdb.getUserRA(), String.format(
							"SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s"
									+ "\\Cluster\\%s", sdb.getInstanceName(),
							""), "PrimaryNode", "localhost", false);

			if (primaryNodeName != null && !primaryNodeName.equals("")
					&& dlm.contains(primaryNodeName)) {
				jBox.setSelectedItem(primaryNodeName);
			}

			// Controls are added in this order: a spacer, the primary label and combo, a wider
			// spacer, the node-list label and scrolling list, then a final spacer.
			add(Box.createRigidArea(new Dimension(8, TEXT_FIELD_HEIGHT)));
			add(jBoxLabel);
			add(jBox);
			add(Box.createRigidArea(new Dimension(20, TEXT_FIELD_HEIGHT)));
			add(jListLabel);
			add(listScrollPane);
			add(Box.createRigidArea(new Dimension(8, TEXT_FIELD_HEIGHT)));
		}
		sdb.Trace("exit");

	}

	@Override
	public boolean okToContinue() {
		boolean result = true;
		HashMap<WinClusterNode, Integer> results = null;

		sdb.Trace("enter");
		proxy.setVariable("$SelectNode$", "OK");

		// Selected items; none when initialize found no nodes and so made no list
		Object[] objects = jList == null ? new Object[0] : jList.getSelectedValues();
		// An empty selection, or no list at all, marks the step NoneSelected and skips every step
		// below.
		if (objects.length == 0) {
			sdb.Trace("No node selected");
			proxy.setVariable("$SelectNode$", "NoneSelected");
			result = false;
		}
		if (result) {
			// A set adds the primary node to the list selection without duplicating it: selecting
			// A and B with primary A gives {A, B}, and selecting only B with primary A also gives
			// {A, B}.
			HashSet<String> selectedNodes = new HashSet<String>();
			for (Object selectedValue : objects)
				selectedNodes.add(selectedValue.toString());
			// jBox is non-null here because initialize creates it together with jList, and a
			// selection can exist only when jList exists.
			selectedNodes.add(jBox.getSelectedItem().toString());
			// Nodes are stored before the primary node, and the primary node is set only if
			// storing the nodes succeeded; either failure is recorded as validateFailed.
			result = wci.setNodesForTSM(selectedNodes);
			if (result) {
				result = wci.setPrimaryNode(jBox.getSelectedItem().toString());
			}

			if (!result) {
				sdb.Trace("Failed to set node");
				proxy.setVariable("$SelectNode$", "validateFailed");
			}
			if (result) {
				/*******************************************************************/
				// Validate the selected nodes. Save the returned value for
				// later use.
				/*******************************************************************/
				results = wci.validateNodesForTSM();
				if (results.size() == 0) {
					sdb.Trace("Failed to validate nodes");
					proxy.setVariable("$SelectNode$", "validateFailed");
					result = false;
				}
			}
			if (result) {
				// Each entry maps a node to a status code; RC_OK passes, while the not-installed
				// and wrong-level codes record their code and the node name and end the loop.
				// Because the map is a HashMap, which node is reported first is not fixed when
				// several nodes fail.
				Iterator nodeIterator = results.keySet().iterator();
				while (nodeIterator.hasNext()) {
					WinClusterNode wcn = (WinClusterNode) nodeIterator.next();
					int status = results.get(wcn);

					switch (status) {
					case RC_OK:
						break;
					case RC_TSM_NOT_INSTALLED_NODE:
						sdb.Trace("Server is not installed on "
								+ wcn.getNodeName());
						proxy.setVariable("$SelectNode$", "NoServer");
						proxy.setVariable("$SelectNode_Node$", wcn.getNodeName());
						result = false;
						break;
					case RC_TSM_WRONG_LEVEL_NODE:
						sdb.Trace("Server is at the wrong level on "
								+ wcn.getNodeName());
						proxy.setVariable("$SelectNode$", "WrongLevel");
						proxy.setVariable("$SelectNode_Node$", wcn.getNodeName());
						result = false;
						break;
					default:
						sdb.Trace("Command Failed.... for " + wcn.getNodeName());
						proxy.setVariable("$SelectNode$", "CmdFailed");
						proxy.setVariable("$SelectNode_Node$", wcn.getNodeName());
						break;
					}
					if (!result)
						// break on first error
						break;
				}// done with all nodes
			}
		}
		sdb.Trace("exit, result " + result);
		return true;
	}

	// Set the labels for this panel
	@Override
	protected void SetLabels() {

		// Each text is read from the message file through proxy and replaced by a built-in English
		// default when the entry is missing or empty.
		sdb.Trace("enter");
		sdb.Trace("The wizard is being run in "
				+ proxy.substitute("$INSTALLER_LOCALE$"));

		PanelTitle = proxy.getValue("WinClusterNodeSelectionPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0) {
			sdb.Trace("WinClusterNodeSelectionPanel.PanelTitle"
					+ " not found in msg file.");
			PanelTitle = "Select Cluster Nodes";
		}

		PanelDesc = proxy.getValue("WinClusterNodeSelectionPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0) {
			sdb.Trace("WinClusterNodeSelectionPanel.PanelDesc" + " not found in msg file.");
			PanelDesc = "All known nodes in this cluster are displayed.";
		}

		boxLabelText = proxy.getValue("WinClusterNodeSelectionPanel.BoxLabel");
		if (boxLabelText == null || boxLabelText.length() == 0) {
			sdb.Trace("WinClusterNodeSelectionPanel.BoxLabel" + " not found in msg file.");
			boxLabelText = "*Select nodes to use:";
		}

		primaryboxLabelText = proxy.getValue("WinClusterNodeSelectionPanel.primaryBoxLabel");
		if (primaryboxLabelText == null || primaryboxLabelText.length() == 0) {
			sdb.Trace("WinClusterNodeSelectionPanel.primaryBoxLabel" + " not found in msg file.");
			primaryboxLabelText = "*Select the primary node:";
		}

		sdb.Trace("exit");

	}// SetLabels()
}
