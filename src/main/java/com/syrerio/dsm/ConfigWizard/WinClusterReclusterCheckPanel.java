/*
 * Asks whether the existing server instance should be clustered and, on Yes, checks that it can
 * be. initialize lays out a Yes/No radio pair, with Yes preselected, above a wrapped note.
 * okToContinue turns the choice into $CLUSTER_TSM$, $CLUSTER_ONLY$ and $NEW_CLUSTER_ENV$, and for
 * Yes records the first failed check in $VALIDATE_RECLUSTER$. SetLabels publishes the trace file
 * and instance name as variables and fills the static texts that initialize uses.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

/*
 * This panel is used to prompt the user for whether the
 * server instance should be re-clustered
 * 
 */
public class WinClusterReclusterCheckPanel extends CommonPanel implements
		ServerConfigConstants {

	private static final long serialVersionUID = 1L;
	/**
	 * Fixed width and height in pixels for the note area; the same size is applied as both the
	 * current and the preferred size, and lines wrap at word boundaries.
	 */
	private static final int TEXTAREA_WIDTH = 100;
	private static final int TEXTAREA_HEIGHT = 50;
	/**
	 * Only the Yes button is read in okToContinue; the button group keeps the two exclusive, so
	 * "Yes not selected" means No.
	 */
	private JRadioButton jYesRadioButton = null;
	private JRadioButton jNoRadioButton = null;
	private ButtonGroup yesNoGroup = null;
	private static String PanelDesc = null;
	private static String radioNoLabel = null;
	private static String radioYesLabel = null;
	private static String reclusterNote = null;

	// initialize the panel
	@Override
	protected void initialize() {
		sdb.Trace("enter");

		this.commonInit(PanelDesc);

		yesNoGroup = new ButtonGroup();

		// Yes starts selected, so continuing without touching the buttons takes the validation
		// path.
		jYesRadioButton = new JRadioButton(radioYesLabel, true);
		jYesRadioButton.setBackground(background);

		jNoRadioButton = new JRadioButton(radioNoLabel, false);
		jNoRadioButton.setBackground(background);

		yesNoGroup.add(jYesRadioButton);
		yesNoGroup.add(jNoRadioButton);

		JPanel yesNoPanel = new JPanel();
		yesNoPanel.setOpaque(true);
		yesNoPanel.setBorder(BorderFactory.createEmptyBorder());
		yesNoPanel.setBackground(background);
		// Two rows in one column: Yes above No.
		yesNoPanel.setLayout(new GridLayout(2, 1));

		yesNoPanel.add(jYesRadioButton);
		yesNoPanel.add(jNoRadioButton);

		/*************************************************************************/
		// Add the note
		/*************************************************************************/
		JTextArea reclusterText = new JTextArea(reclusterNote);

		reclusterText.setOpaque(true);
		reclusterText.setBackground(background);
		reclusterText.setWrapStyleWord(true);
		reclusterText.setFont(font);
		reclusterText.setSize(TEXTAREA_WIDTH, TEXTAREA_HEIGHT);
		reclusterText.setPreferredSize(new Dimension(TEXTAREA_WIDTH,
				TEXTAREA_HEIGHT));
		reclusterText.setLineWrap(true);

		add(yesNoPanel);
		add(Box.createRigidArea(new Dimension(8, 35)));
		add(reclusterText);

		sdb.Trace("exit");

	}

	/**
	 * Nothing is refreshed when the panel is shown; the method only traces.
	 */
	@Override
	public void panelIsDisplayed() {

		sdb.Trace("entry");

		sdb.Trace("Exit");
	}

	@Override
	public boolean okToContinue() {
		boolean result = true;

		sdb.Trace("enter");
		proxy.setVariable("$VALIDATE_RECLUSTER$", "OK");

		// Both cluster flags are reset to No first, so any failing check below leaves them No;
		// they become Yes only after every check passes.
		if (jYesRadioButton.isSelected() == true) {
			// clear out CLUSTER_TSM
			proxy.setVariable("$CLUSTER_TSM$", "No");
			proxy.setVariable("$CLUSTER_ONLY$", "No");

			/*********************************************************/
			// Make sure the environment supports re-clustering
			/*********************************************************/

			result = sdb.instanceExists();
			// The checks run in order (instance exists, sdb.instanceIsWSE() is true, not already
			// clustered, database disks found), and each runs only if all before it passed, so
			// $VALIDATE_RECLUSTER$ names only the first failure; for example, a missing instance
			// gives NOINSTANCE and skips the rest.
			if (!result) {
				sdb.Trace("Setting VALIDATE_RECLUSTER to NOINSTANCE");
				proxy.setVariable("$VALIDATE_RECLUSTER$",
						"NOINSTANCE");
			}
			if (result) {
				result = sdb.instanceIsWSE();
				if (!result) {
					sdb.Trace("Setting VALIDATE_RECLUSTER to ESEINSTANCE");
					proxy.setVariable("$VALIDATE_RECLUSTER$",
							"ESEINSTANCE");
				}
			}

			if (result) {
				result = !sdb.instanceAlreadyClustered();
				if (!result) {
					sdb.Trace("Setting VALIDATE_RECLUSTER to INUSEINSTANCE");
					proxy.setVariable("$VALIDATE_RECLUSTER$",
							"INUSEINSTANCE");
				}
			}
			if (result) {
				// An empty disk list from getDisksUsedByDatabase(true) counts as a failure and is
				// recorded as GETDISKSFAILED.
				result = sdb.getDisksUsedByDatabase(true).size() != 0;
				if (!result) {
					proxy.setVariable("$ValidateClusterNetInfo$",
							"OK");
					proxy.setVariable("$VALIDATE_RECLUSTER$",
							"GETDISKSFAILED");
				}
			}

			if (result) {
				// All checks passed: the instance is marked for clustering only, with
				// $NEW_CLUSTER_ENV$ set to NO.
				proxy.setVariable("$CLUSTER_TSM$", "Yes");
				proxy.setVariable("$CLUSTER_ONLY$", "Yes");
				proxy.setVariable("$NEW_CLUSTER_ENV$", "NO");
			}

		} else // No was selected
		{
			// No clears both cluster flags and sets $NEW_CLUSTER_ENV$ to YES without running any
			// checks.
			proxy.setVariable("$CLUSTER_TSM$", "No");
			proxy.setVariable("$CLUSTER_ONLY$", "No");
			proxy.setVariable("$NEW_CLUSTER_ENV$", "YES");
		}

		sdb.Trace("exit, result " + result);
		return true;
	}

	// Set the labels for this panel
	@Override
	protected void SetLabels() {

		sdb.Trace("enter");

		// These variables are set before the texts are read, and the default note below contains
		// the $server_instance$ token, the same variable set here.
		proxy.setVariable("$trace_file$", sdb.getTraceFile());

		proxy.setVariable("$server_instance$", sdb.getInstanceName());

		// Each text falls back to a built-in English default when the message file has no entry or
		// an empty one.
		PanelTitle = proxy.getValue("WinClusterReclusterCheckPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0) {
			sdb.Trace("WinClusterReclusterCheckPanel.PanelTitle"
					+ " not found in msg file.");
			PanelTitle = "Cluster Instance";
		}

		PanelDesc = proxy.getValue("WinClusterReclusterCheckPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0) {
			sdb.Trace("WinClusterReclusterCheckPanel.PanelDesc"
					+ " not found in msg file.");
			PanelDesc = "Do you want to cluster the IBM Spectrum Protect server instance?";
		}

		radioNoLabel = proxy.getValue("WinClusterReclusterCheckPanel.radioNoLabel");
		if (radioNoLabel == null || radioNoLabel.length() == 0) {
			sdb.Trace("WinClusterReclusterCheckPanel.radioNoLabel" + " not found in msg file.");
			radioNoLabel = "No";
		}

		radioYesLabel = proxy.getValue("WinClusterReclusterCheckPanel.radioYesLabel");
		if (radioYesLabel == null || radioYesLabel.length() == 0) {
			sdb.Trace("WinClusterReclusterCheckPanel.radioYesLabel"
					+ " not found in msg file.");
			radioYesLabel = "Yes";
		}

		reclusterNote = proxy.getValue("WinClusterReclusterCheckPanel.reclusterNote");
		if (reclusterNote == null || reclusterNote.length() == 0) {
			sdb.Trace("WinClusterReclusterCheckPanel.reclusterNote"
					+ " not found in msg file.");
			reclusterNote = "*Note: If you select \"Yes\", the wizard will validate the cluster environment and attempt to cluster the "
					+ "$server_instance$"
					+ " instance.  If you do not want to cluster the "
					+ "$server_instance$"
					+ " instance, select \"No\" to overwrite it.";
		}

		sdb.Trace("exit");

	}// SetLabels()
}
