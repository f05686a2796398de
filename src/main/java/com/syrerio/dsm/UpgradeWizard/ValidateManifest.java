/*
 * Decides whether the upgrade wizard must stop because the selected instance's manifest fails
 * validation, and if so shows why. setupUI runs first: it builds the manifest path from the
 * current UpgradeStatus, points ServerDB at that instance directory, and calls
 * ServerDB.validateManifest. The panel is shown only when that call returns nonzero.
 * panelIsDisplayed then writes the messages loaded by SetLabels, plus any bad file names
 * validation collected into the shared badFiles list. okToContinue returns false, so a shown panel
 * always blocks the wizard.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ValidateManifest
	extends CommonPanel
	implements ServerConfigConstants, UpgradeConstants
{
	private static final long serialVersionUID = 1L;

	private JTextArea outputArea;

	private String PanelDesc = null;

	private String validatingText = null;

	private String badManifestText = null;

	private String badFilesText = null;

	private String fixErrorsText = null;

	private String manifestFile = null;
	
	/**
	 * Null unless the device type is "FILE"; when it is a list, validateManifest is given it and
	 * the file names it adds are shown by panelIsDisplayed.
	 */
	private ArrayList<String> badFiles = null;

	/**
	 * Returns true only when a manifest path is known and validation reports a nonzero result;
	 * with no current UpgradeStatus the path stays null, validation is skipped and the panel is
	 * hidden.
	 */
	@Override
	public boolean setupUI(CustomCodePanelProxy panelProxy)
	{
		final String method = "setupUI";
		boolean displayPanel = false;
		
		sdb = ServerDB.getInstance();
		sdb.Trace(this,method,"enter");
		
		proxy = panelProxy;
		
		SetLabels();
		
		// UpgradeWizard specific instance needs to be set.
		UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();
		if (us != null)
		{
			String iDir = us.getInstanceDir();
			manifestFile = iDir + "/" + MANIFEST_FILE;
			// Keeps ServerDB's instance directory in step with the selected upgrade instance
			// before validation runs; the setter is called only when the directory differs.
			if (!sdb.getInstanceDir().equals(iDir))
			{
				sdb.setInstanceDir(iDir);
			}
	
			// Publishes the path as an installer variable; "*Unknown*" is used below when no
			// upgrade instance is current.
			proxy.setVariable("$manifest_file$",manifestFile);
			
			if (proxy.substitute("$FormatRan$").equals("true"))
			{
				proxy.setVariable("$FormatRan$","false");
			}
		}
		else
		{
			proxy.setVariable("$manifest_file$","*Unknown*");
			manifestFile = null;
		}
		
		// Guarded so a missing UpgradeStatus gives a null type, which takes the no-list branch
		// rather than throwing.
		String devType = (us != null) ? us.getDeviceType() : null;
		sdb.Trace(this,method,"Device type is " + devType);
		if (devType != null && devType.equals("FILE"))
		{
			badFiles = new ArrayList<String>();
		}
		else
		{
			badFiles = null;
		}
			
		if (manifestFile != null)
		{
			if (sdb.validateManifest(manifestFile,badFiles) != 0)
			{
				// isSetup keeps the text area and scroll pane from being added again when setupUI
				// runs more than once for the same panel.
				if (!isSetup)
				{
					commonInit(PanelDesc);

					outputArea = new JTextArea((String) null);
					outputArea.setLineWrap(false);
					outputArea.setEditable(false);
					outputArea.setFocusable(true);
					outputArea.setWrapStyleWord(false);
					outputArea.setFont(getFont());
					outputArea.setBackground(background);
					outputArea.setPreferredSize(new Dimension(1600, 120000));
					outputArea.setOpaque(true);
					JScrollPane jScrollPane = new JScrollPane(outputArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
					jScrollPane.setPreferredSize(new Dimension(600, 265));
					add(jScrollPane);
					isSetup = true;
				}
				// Set whenever validation fails, even if the components were built on an earlier
				// call.
				displayPanel = true;
			}
		}
		sdb.Trace(this,method,"exit, displayPanel is " + displayPanel);
		return displayPanel;
	}

	@Override
	public void panelIsDisplayed()
	{
		super.panelIsDisplayed();
		final String method = "panelIsDisplayed";
		// Next is disabled on every display, and together with okToContinue returning false the
		// user cannot move forward from this panel.
		gui.setNextButtonEnabled(false);
		sdb.Trace(this,method,"enter");
		
		outputArea.setText(null);

		outputArea.append(proxy.substitute(validatingText) + "\n\n");
		// With no collected names (a non-FILE device gives null, or a FILE device reported none)
		// the generic bad-manifest text is shown instead of a file list.
		if (badFiles == null || badFiles.size() == 0)
		{
			outputArea.append(proxy.substitute(badManifestText)+ "\n");
		}
		else
		{
			outputArea.append(proxy.substitute(badFilesText) + "\n\n");
			for (int j = 0; j < badFiles.size(); j++)
			{
				outputArea.append(badFiles.get(j) + "\n");
			}
		}
		outputArea.append("\n" + fixErrorsText + "\n");
		
		sdb.Trace(this,method,"exit");
	}

	/**
	 * Always false: reaching this panel means validation failed, so the wizard may not advance
	 * past it.
	 */
	@Override
	public boolean okToContinue()
	{
		return false;
	}

	/*******************************************************************************************************************************************************************************************************************************************************
	 * Used to set up labels which will be shown on the panel
	 ******************************************************************************************************************************************************************************************************************************************************/
	@Override
	protected void SetLabels()
	{
		final String method = "SetLabels";
		sdb.Trace(this, method, "enter");
		// Missing keys are only traced, not replaced by defaults, so the fields can stay null or
		// empty and reach the text area as they are.
		PanelTitle = proxy.getValue("ValidateManifest.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0)
		{
			sdb.Trace(this, method, "ValidateManifest.PanelTitle not found in msg file.");
		}
		
		PanelDesc = proxy.getValue("ValidateManifest.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0) 
		{
			sdb.Trace(this, method, "ValidateManifest.PanelDesc not found in msg file.");
		}
		
		validatingText = proxy.getValue("ValidateManifest.Validating");
		if (validatingText == null || validatingText.length() == 0)
		{
			sdb.Trace(this,method,"ValidateManifest.Validating not found in msg file.");
		}
		
		badManifestText = proxy.getValue("ValidateManifest.BadManifest");
		if (badManifestText == null || badManifestText.length() == 0)
		{
			sdb.Trace(this,method,"ValidateManifest.BadManifest not found in msg file.");
		}

		badFilesText = proxy.getValue("ValidateManifest.BadVolumes");
		if (badFilesText == null || badFilesText.length() == 0)
		{
			sdb.Trace(this,method,"ValidateManifest.BadVolumes not found in msg file.");
		}
		
		fixErrorsText = proxy.getValue("ValidateManifest.FixErrors");
		if (fixErrorsText == null || fixErrorsText.length() == 0)
		{
			sdb.Trace(this,method,"ValidateManifest.FixErrors not found in msg file.");
		}

		sdb.Trace(this, method, "exit");

	} // end SetLabels
} // end ValidateManifest
