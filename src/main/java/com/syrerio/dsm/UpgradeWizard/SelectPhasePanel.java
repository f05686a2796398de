/*
 * Offers the upgrade phases as five radio buttons in one group and passes the chosen phase on to
 * the wizard. SetLabels loads the shared static label strings from the message proxy, falling back
 * to built-in English for the title, the description and the configure-instance label. initialize
 * builds the buttons from those strings, so text loaded afterwards does not reach buttons that
 * already exist. Each time the panel is shown, panelIsDisplayed enables and preselects buttons
 * from the current UpgradeStatus and the $UpgradeMethod$ variable. okToContinue then writes the
 * selected phase name into $NextPhase$.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import javax.swing.ButtonGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Allows the user to choose the upgrade phase to run next. The phases that
 * can be chosen depend on the status of the current upgrade (if any).
 */
public class SelectPhasePanel extends CommonPanel implements ServerConfigConstants, ChangeListener, UpgradeConstants
{
	private static final long serialVersionUID = 1L;

	// **************************************************************************
	// GUI widgets unique to this panel
	// **************************************************************************
	private TSMRadioButton jPrepareButton			= null;
	private TSMRadioButton jSelectMethodButton		= null;
	private TSMRadioButton jExtractButton			= null;
	private TSMRadioButton jConfigInstanceButton	= null;
	private TSMRadioButton jLoadButton				= null;

	// **************************************************************************
	// GUI text translated to user's locale
	// **************************************************************************
	private static String PanelDesc = null;
  	/**
  	 * These strings are static, so every instance of this panel shares whatever values the latest
  	 * SetLabels call loaded.
  	 */
  	private static String prepareText        = null;
  	private static String selectMethodText	= null;
  	private static String extractText			= null;
  	private static String configInstanceText		= null;
 	private static String loadText            = null;

	/**
	 * Init the panel
	 */
	protected void initialize ()
	{
	  	final String method = "initialize";
		sdb.Trace(this, method, "enter");
	  	// PanelDesc is the static description that SetLabels loads, so it is still null if
	  	// SetLabels has not run yet.
	  	commonInit(PanelDesc);

		// **********************************************************************
		// Instantiate GUI widgets
		// **********************************************************************
		jPrepareButton = new TSMRadioButton(prepareText);
		jPrepareButton.setFont(font);
		jPrepareButton.setBackground(background);
		jPrepareButton.setOpaque(true);
		jPrepareButton.addChangeListener(this);
		add(jPrepareButton);

		jSelectMethodButton = new TSMRadioButton(selectMethodText);
		jSelectMethodButton.setFont(font);
		jSelectMethodButton.setBackground(background);
		jSelectMethodButton.setOpaque(true);
		jSelectMethodButton.addChangeListener(this);
		add(jSelectMethodButton);

		jExtractButton = new TSMRadioButton(extractText);
		jExtractButton.setFont(font);
		jExtractButton.setBackground(background);
		jExtractButton.setOpaque(true);
		jExtractButton.addChangeListener(this);
		add(jExtractButton);

		jConfigInstanceButton = new TSMRadioButton(configInstanceText);
		jConfigInstanceButton.setFont(font);
		jConfigInstanceButton.setBackground(background);
		jConfigInstanceButton.setOpaque(true);
		jConfigInstanceButton.addChangeListener(this);
		add(jConfigInstanceButton);

		jLoadButton = new TSMRadioButton(loadText);
		jLoadButton.setFont(font);
		jLoadButton.setBackground(background);
		jLoadButton.setOpaque(true);
		jLoadButton.addChangeListener(this);
 		add(jLoadButton);

		// Tie them all together so they act like radio buttons
		ButtonGroup rbg = new ButtonGroup();
		// Adding all five buttons to one ButtonGroup means that selecting one clears the others,
		// so okToContinue sees at most one selected button.
		rbg.add(jPrepareButton);
		rbg.add(jSelectMethodButton);
		rbg.add(jExtractButton);
		rbg.add(jConfigInstanceButton);
		rbg.add(jLoadButton);

		sdb.Trace(this, method, "exit");
	}

	/**
	 * This method is called whenever the panel is about to be displayed. It sets the 
	 * buttons depending upon the status of the current upgrade (if any).
	 */
	public void panelIsDisplayed() 
	{
		super.panelIsDisplayed(); 

		sdb.Trace(this, "setButtons", "enter");
		
		// Switch on the status
		UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();

		// A null status means no upgrade is recorded yet, so Prepare is the only phase that can be
		// chosen.
		if (us == null)
		{
			// Doing a whole new upgrade
			sdb.Trace(this, "setButtons", "New upgrade in progress");
		    jPrepareButton.setEnabled(true);
		    jSelectMethodButton.setEnabled(false);
		    jExtractButton.setEnabled(false);
		    jConfigInstanceButton.setEnabled(false);
		    jLoadButton.setEnabled(false);
		    jPrepareButton.setSelected(true);
		}
		else
		{
			// Restarting an upgrade
			sdb.Trace(this, "setButtons", "Current upgrade status: " + us.toString());
			// Each completed phase enables the phase after it and selects it, and a failed phase
			// re-offers that same phase. For example, STATUS_EXTRACT_COMPLETED or
			// STATUS_CONFIG_INSTANCE_FAILED both select Configure Instance. Prepare stays enabled
			// in every listed case, and Select Method is enabled in every case from
			// STATUS_PREPARE_COMPLETED onward.
			switch (us.getStatus())
			{
				case UpgradeStatus.STATUS_NOT_STARTED:
				case UpgradeStatus.STATUS_PREPARE_FAILED:
				    jPrepareButton.setEnabled(true);
				    jSelectMethodButton.setEnabled(false);
				    jExtractButton.setEnabled(false);
				    jConfigInstanceButton.setEnabled(false);
				    jLoadButton.setEnabled(false);
				    jPrepareButton.setSelected(true);
					break;
	
				case UpgradeStatus.STATUS_PREPARE_COMPLETED:
				    jPrepareButton.setEnabled(true);
				    jSelectMethodButton.setEnabled(true);
				    jExtractButton.setEnabled(false);
				    jConfigInstanceButton.setEnabled(false);
				    jLoadButton.setEnabled(false);
				    jSelectMethodButton.setSelected(true);
					break;

				case UpgradeStatus.STATUS_METHOD_SELECTED:
				case UpgradeStatus.STATUS_EXTRACT_FAILED:
				    jPrepareButton.setEnabled(true);
				    jSelectMethodButton.setEnabled(true);
					// Only the media method has an extract phase. Any other $UpgradeMethod$ value
					// takes the else branch, which disables Extract and selects Configure Instance
					// as the next phase.
					if (proxy.substitute("$UpgradeMethod$").equals(UPGRADE_METHOD_MEDIA))
					{
						jExtractButton.setEnabled(true);
						jConfigInstanceButton.setEnabled(false);	// grayed out
						jExtractButton.setSelected(true);
					}
					else
					{
					jExtractButton.setEnabled(false);
					jConfigInstanceButton.setEnabled(true);
					jConfigInstanceButton.setSelected(true);
					}
				    jLoadButton.setEnabled(false);	
					break;
			
				// Configure Instance is enabled and selected here for either method, and Extract
				// stays enabled under the media method so extraction can be run again.
				case UpgradeStatus.STATUS_EXTRACT_COMPLETED:
				case UpgradeStatus.STATUS_CONFIG_INSTANCE_FAILED:
				    jPrepareButton.setEnabled(true);
				    jSelectMethodButton.setEnabled(true);
					if (proxy.substitute("$UpgradeMethod$").equals(UPGRADE_METHOD_MEDIA))
					{
						jExtractButton.setEnabled(true);
					}
					else
					{
					jExtractButton.setEnabled(false);
					}
				    jConfigInstanceButton.setEnabled(true);
					jLoadButton.setEnabled(false);	
				    jConfigInstanceButton.setSelected(true);
					break;
			
				// This is the only case that enables Load, so Load is offered only once the
				// instance has been configured or an earlier load has failed.
				case UpgradeStatus.STATUS_CONFIG_INSTANCE_COMPLETED:
				case UpgradeStatus.STATUS_LOAD_FAILED:
				    jPrepareButton.setEnabled(true);
				    jSelectMethodButton.setEnabled(true);
					if (proxy.substitute("$UpgradeMethod$").equals(UPGRADE_METHOD_MEDIA))
					{
						jExtractButton.setEnabled(true);
					}
					else
					{
					jExtractButton.setEnabled(false);
					}
				    jConfigInstanceButton.setEnabled(true);
				    jLoadButton.setEnabled(true);	
				    jLoadButton.setSelected(true);
					break;
	
				// An unlisted status changes no button, so the buttons keep the enabled and
				// selected states they already had.
				default:
			    	sdb.Trace(this, "setButtons", "I haven't written the code yet");
					break;
			}
		}

	 	sdb.Trace(this, "setButtons", "exit");
	}

	/**
	 * This method is called when one of the radio buttons is selected.
	 */
	public void stateChanged(ChangeEvent e)
	{
		if (e.getSource() == jPrepareButton)
		{
		}
	}

	/**
	 * @see com.syrerio.dsm.ConfigWizard.CommonPanel#okToContinue()
	 */
	public boolean okToContinue()
	{
		sdb.Trace(this, "okToContinue", "enter");
		// The checks run in button order and the first selected button wins. The final else writes
		// Load even when no button is selected, so $NextPhase$ always receives a value.
		if (jPrepareButton.isSelected())
		{
			proxy.setVariable("$NextPhase$", "Prepare");
		}
		else if (jSelectMethodButton.isSelected())
		{
			proxy.setVariable("$NextPhase$", "Select");
		}
		else if (jExtractButton.isSelected())
		{
			proxy.setVariable("$NextPhase$", "Extract");
		}
		else if (jConfigInstanceButton.isSelected())
		{
			proxy.setVariable("$NextPhase$", "ConfigInstance");
		}
		else
		{
			// Default to run load
			proxy.setVariable("$NextPhase$", "Load");
		}
	    sdb.Trace(this, "okToContinue", "exit, going to phase: " + proxy.substitute("$NextPhase$"));
		// The method always returns true; the wizard learns the user's choice only through
		// $NextPhase$.
		return true;
	}

	/**
	 * Set panel Strings
	 */
	protected void SetLabels ()
	{
		sdb.Trace(this, "SetLabels", "enter");

		// See what language to display the panel in
		String install_locale = proxy.substitute("$INSTALLER_LOCALE$");
		sdb.Trace(this, "SetLabels", "The wizard is being run in " + install_locale);

		// **********************************************************************
		// Panel title
		// **********************************************************************
		PanelTitle = proxy.getValue ("SelectPhasePanel.PanelTitle");
		if ((PanelTitle == null) || (PanelTitle.length () == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.PanelTitle not found in msg file.");
			PanelTitle = "Select Upgrade Phase";
		}

		// **********************************************************************
		// Main panel description
		// **********************************************************************
		PanelDesc = proxy.getValue("SelectPhasePanel.PanelDesc");
		if ((PanelDesc == null) || (PanelDesc.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.PanelDesc not found in msg file.");
			PanelDesc="Select the upgrade phase to be performed.";
		}

		// **********************************************************************
		// GUI Text
		// **********************************************************************
		// Load the prepareText text
		prepareText = proxy.getValue("SelectPhasePanel.PrepareDB");
		if ((prepareText == null) || (prepareText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.PrepareDB not found in msg file.");
		}

		// Load the selectMethodText text
		selectMethodText = proxy.getValue("SelectPhasePanel.SelectMethod");
		if ((selectMethodText == null) || (selectMethodText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.SelectMethodDB not found in msg file.");
		}

		// Load the extractText text
		extractText = proxy.getValue("SelectPhasePanel.ExtractMedia");
		if ((extractText == null) || (extractText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.ExtractMedia not found in msg file.");
		}

		// Load the configInstanceText text
		configInstanceText = proxy.getValue("SelectPhasePanel.CreateInstance");
		if ((configInstanceText == null) || (configInstanceText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.CreateInstance not found in msg file.");
			// This default is used when the CreateInstance key is missing or empty, so the
			// Configure Instance button always has visible text.
			configInstanceText = "Configure the new server instance";
		}

		// Load the loadText text
		loadText = proxy.getValue("SelectPhasePanel.Load");
		if ((loadText == null) || (loadText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "SelectPhasePanel.Load not found in msg file.");
		}

		sdb.Trace(this, "SetLabels", "exit");
	}
}
