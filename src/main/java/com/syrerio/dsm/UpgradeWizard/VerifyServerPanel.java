/*
 * Shows the selected server's dsmserv.dsk file so the user can confirm the right instance before
 * upgrading. SetLabels loads the title and description, falling back to built-in English text when
 * a key is missing. initialize builds a read-only scroll area, and panelIsDisplayed refills it
 * with the file's non-comment lines each time the panel is shown. When the user moves on,
 * okToContinue registers a new entry in UpgradeStatusList from the dsk and options file variables.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>Displays the contents of the dsmserv.dsk file to let the user verify the
 * correct server instance has been selected.</p>
 */
public class VerifyServerPanel
	extends CommonPanel
	implements ServerConfigConstants
{
	private static final long serialVersionUID = 1L;

	/**
	 * GUI object
	 */
	private JTextArea outputArea;

	/**
	 * Static, so the text loaded by SetLabels is shared by every instance of this panel.
	 */
	private static String PanelDesc = null;

	/**
	 * commonInit gets whatever PanelDesc holds at this point; if SetLabels has not run yet it is
	 * still null.
	 */
	@Override
	protected void initialize()
	{
		final String method = "initialize";
		sdb.Trace(this,method,"enter");
		
		commonInit(PanelDesc);
		
		outputArea = new JTextArea((String) null);
		outputArea.setLineWrap(false);
		outputArea.setEditable(false);
		outputArea.setFocusable(true);
		outputArea.setWrapStyleWord(false);
		outputArea.setFont(getFont());
		outputArea.setBackground(background);
		outputArea.setPreferredSize(new Dimension(1600, 2000));
		outputArea.setOpaque(true);
		JScrollPane jScrollPane = new JScrollPane(outputArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jScrollPane.setPreferredSize(new Dimension(600, 265));
		add(jScrollPane);
		
		sdb.Trace(this,method,"exit");
	}

	/**
	 * Always returns true after adding a new UpgradeStatusList entry; the two variable values are
	 * trimmed first so stray spaces do not become part of the stored paths.
	 */
	@Override
	public boolean okToContinue()
	{
		sdb.Trace(this,"okToContinue","enter");
		String dskFileName = proxy.substitute("$DsmservDskFile$");
		String optFileName = proxy.substitute("$OptionsFile$");
		UpgradeStatusList.getInstance().addNew(dskFileName.trim(),optFileName.trim());
		sdb.Trace(this,"okToContinue","exit");
		return true;
	}

	/**
	 * Clears and rebuilds the text on every display, so a dsk file changed between visits is shown
	 * as it is now.
	 */
	@Override
	public void panelIsDisplayed()
	{
		super.panelIsDisplayed();
		sdb.Trace(this,"panelIsDisplayed","enter");
		outputArea.setText(null);
		
		String dskFileName = proxy.substitute("$DsmservDskFile$");
		String dskFileContents[] = sdb.readUpgradeFileAR(dskFileName);
		// A null or empty result is treated as an unreadable file: Next is disabled and the user
		// is told to go back, so okToContinue cannot be reached with it.
		if (dskFileContents == null || dskFileContents.length == 0)
		{
			sdb.Trace(this,"panelIsDisplayed","The dsmserv.dsk file just disappeared");
			gui.setNextButtonEnabled(false);
			outputArea.append(proxy.getValue("VerifyServerPanel.CannotReadDskFile") + "\n");
			outputArea.append(proxy.getValue("VerifyServerPanel.GoBack") + "\n");
		}
		else
		{
			// Only a '#' in the first column marks a comment line; a line indented before its '#'
			// is still shown.
			for (int i = 0; i < dskFileContents.length; i++)
			{
				// filter out lines that start with #
				if (!dskFileContents[i].startsWith("#"))
				{
					outputArea.append(dskFileContents[i] + "\n");
				}
			}
		}
		sdb.Trace(this,"panelIsDisplayed","exit");
	}

	/**********************************************************************************************************************************************
	 * Used to set up labels which will be shown on the panel
	 **********************************************************************************************************************************************/
	@Override
	protected void SetLabels()
	{
		final String method = "SetLabels";
		sdb.Trace(this, method, "enter");

		// Traces the installer locale to help tell which message file the lookups below should
		// have used.
		sdb.Trace(this,method,"The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));
		
		PanelTitle = proxy.getValue("VerifyServerPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0){
			sdb.Trace(this, method, "VerifyServerPanel.PanelTitle not found in msg file.");
			// Unlike ValidateManifest, missing keys fall back to built-in English text, so the
			// panel always has a title and a description.
			PanelTitle = "Verify Server Selection";
		}
		
		PanelDesc = proxy.getValue("VerifyServerPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0){
			sdb.Trace(this, method, "VerifyServerPanel.PanelDesc not found in msg file.");
			PanelDesc = "Verify the correct paths of the database and log files being upgraded.  " +
						"Click the 'Next' button to upgrade these files to a level sufficient for " +
						"extraction and insertion into the new server instance.";
		}

		sdb.Trace(this, method, "exit");
	}
}
