package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Select a running upgrade or start a new one.
 * If no upgrades are running only the Start a new upgrade radio
 * button is active.
 * If upgrades are running the second radio button is activated and the drop
 * down box is filled in.
 * The first item in the list is automatically highlighted.
 * 
 * On windows the drop down box contains instance keys.
 * On unix the drop down box contains upgrade instance (saved filenames).
 *
 */
public class SelectUpgradePanel extends CommonPanel implements ServerConfigConstants, ChangeListener
{
	/**
	 * Field of the serialization contract Swing components carry; the panel is never written out
	 * by this code.
	 */
	private static final long serialVersionUID = 1L;

	private UpgradeStatus[] statusList		= null;
	private TSMRadioButton  jRadioBegin		= null;
	private TSMRadioButton  jRadioContinue	= null;
	private JComboBox 		jComboBox		= null;
	/**
	 * These texts are static and set by SetLabels, so they must be loaded before initialize builds
	 * the buttons that read them.
	 */
	private static String   PanelDesc		= null;
	private static String   RadioBeginText	= null;
	private static String   RadioContinueText = null;
	
	protected void initialize() {
		String method = "initialize";
    	sdb.Trace(this, method, "enter");

    	commonInit(PanelDesc);
    	final int TEXT_FIELD_HEIGHT = 23;

		jRadioBegin = new TSMRadioButton(RadioBeginText);
		jRadioBegin.setFont(getFont());
		jRadioBegin.setSelected(true);
		jRadioBegin.setBackground(background);
		jRadioBegin.setOpaque(true);
		add(jRadioBegin);
		
		jRadioContinue = new TSMRadioButton(RadioContinueText);
		jRadioContinue.setFont(getFont());
		jRadioContinue.setBackground(background);
		jRadioContinue.setOpaque(true);
		// Only the continue button is watched; in a button group its deselection also fires, so
		// one listener covers both states.
		jRadioContinue.addChangeListener(this);
		add(jRadioContinue);
		
		// Put these two in a group.
		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(jRadioBegin);
		bGroup.add(jRadioContinue);
		
		// and now a ComboBox of the upgrades in progress
		jComboBox = new JComboBox(new String[0]);
		jComboBox.setEnabled(false);
		jComboBox.setEditable(false);
		jComboBox.setFont(getFont());
		jComboBox.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
		
		// and indent
       	JPanel gridRow = new JPanel(); 
		gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));
		gridRow.setBackground(background);
		gridRow.add(Box.createRigidArea(new Dimension(22, TEXT_FIELD_HEIGHT)));
		gridRow.add(jComboBox);
		add(gridRow);
	}
	
	/**
	 * Fill the combo box with the upgrades in progress, make it active,
	 * select the first one and select the 2nd radio button. With no
	 * upgrades in progress only the first radio button is usable.
	 *
	 */
	public void panelIsDisplayed() {
		super.panelIsDisplayed();
		// The list is read fresh on every display, so upgrades started or finished since the last
		// visit are reflected.
		statusList = UpgradeStatusList.getInstance().getUpgradeList();
		sdb.Trace(this, "panelIsDisplayed", "There are " + statusList.length + " upgrades in progress" ); 
		jComboBox.removeAllItems();
		// With no upgrades the continue choice is disabled and begin is forced, so okToContinue
		// never reads an empty combo box.
		if (statusList.length == 0) {
			jComboBox.setEnabled(false);
			jRadioContinue.setEnabled(false);
			jRadioBegin.setSelected(true);
		} else {
	   		// Windows lists instance keys and other platforms list disk file names; okToContinue
	   		// must look the selection up by the same kind of value.
	   		if (sdb.isWindows()) {
	            for(int i=0;i<statusList.length;i++)
	            	jComboBox.addItem(statusList[i].getInstanceKey());
	        } else {
	           	for(int i=0;i<statusList.length;i++)
	        		jComboBox.addItem(statusList[i].getDiskFile());
	        }
	   		jComboBox.setEnabled(true);
	   		jRadioContinue.setEnabled(true);
	   		// Index 0 exists here because the list has at least one entry.
	   		jComboBox.setSelectedIndex(0);
	   		jRadioContinue.setSelected(true);
	   		jRadioBegin.setSelected(false);
	    }
		sdb.Trace(this, "panelIsDisplayed", "exit"); 
	}
	
	/**
	 * Make the selected upgrade the current one and set
	 * $DsmservDskFile$, $OptionsFile$ and (if known) $UpgradeMethod$
	 * from it. Starting a new upgrade clears the current one.
	 */
	public boolean okToContinue() {
		UpgradeStatusList statusList = UpgradeStatusList.getInstance();
		sdb.Trace(this, "okToContinue", "enter");
		
		// Starting a new upgrade clears the current one so later panels do not pick up a stale
		// selection.
		if (jRadioBegin.isSelected())
			UpgradeStatusList.getInstance().setCurrent(null); 
		else {
			String selected = (String) jComboBox.getSelectedItem();
			sdb.Trace(this, "okToContinue", "Selected: " + selected);
	   		// The selected string is an instance key on Windows and a disk file name elsewhere,
	   		// matching how panelIsDisplayed filled the box.
	   		if (sdb.isWindows()) {
				statusList.setCurrentKey(selected);
				sdb.setWinInstanceKey(selected);
	   		} else {
	   			statusList.setCurrent(selected);
	   		}
	   		UpgradeStatus status = statusList.getCurrent();
	   		// The variables are set only when the lookup found a matching upgrade; otherwise they
	   		// keep any earlier values.
	   		if (status != null) {
	   		    String dskFile;
	   		    // On Windows the selection is a key, so the disk file comes from the status;
	   		    // elsewhere the selection already is the disk file.
	   		    if (sdb.isWindows())
	   		    	dskFile = status.getDiskFile();
	   		    else
	   		    	dskFile = selected;
	   			sdb.Trace(this, "okToContinue", "Setting $DsmservDskFile$ to " + dskFile);
	   			proxy.setVariable("$DsmservDskFile$", dskFile);
	   			sdb.Trace(this, "okToContinue", "Setting $OptionsFile$ to " + status.getOptFile());
	   			proxy.setVariable("$OptionsFile$", status.getOptFile());
		   		String um = status.getUpgradeMethod();
	   			// Set it only if there is a value.
	   		    if (um != null) {
	   		    	sdb.Trace(this, "okToContinue", "Setting $UpgradeMethod$ to " + um);
	   		    	proxy.setVariable("$UpgradeMethod$", um);
	   		    }
	   		}
		}
		sdb.Trace(this, "okToContinue", "exit");
		// Always allows the wizard to advance; nothing on this panel is validated.
		return true;
	}
	
	/**
     * Set the label and button text.
     */
    protected void SetLabels() {
    	sdb.Trace(this, "SetLabels", "enter");
    	sdb.Trace(this, "SetLabels", "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));
    	
    	PanelTitle = proxy.getValue("SelectUpgradePanel.PanelTitle");
		// Only the title gets a built-in fallback; the other texts are just traced when missing.
		if (PanelTitle == null || PanelTitle.length() == 0) {
			sdb.Trace(this, "SetLabels", "SelectUpgradePanel.PanelTitle not found in msg file.");
			PanelTitle = "Select Upgrade";
		}
		
		PanelDesc = proxy.getValue("SelectUpgradePanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0)
			sdb.Trace(this, "SetLabels", "SelectUpgradePanel.PanelDesc not found in msg file.");
		
		RadioBeginText = proxy.getValue("SelectUpgradePanel.RadioBegin");
		if (RadioBeginText == null || RadioBeginText.length() == 0)
			sdb.Trace(this, "SetLabels", "SelectUpgradePanel.RadioBegin not found in msg file.");

		RadioContinueText = proxy.getValue("SelectUpgradePanel.RadioContinue");
		if (RadioContinueText == null || RadioContinueText.length() == 0)
			sdb.Trace(this, "SetLabels", "SelectUpgradePanel.RadioContinue not found in msg file.");
		
		sdb.Trace(this, "SetLabels", "exit");
    }


	/**
	 * The combo box is active only while the second radio button is selected.
	 */
	public void stateChanged(ChangeEvent event) {
		// The combo box follows the continue button: enabled while selected, disabled otherwise.
		if (event.getSource() == jRadioContinue) {
			if (jRadioContinue.isSelected())
				jComboBox.setEnabled(true);
			else
				jComboBox.setEnabled(false);
		}
	}
}
