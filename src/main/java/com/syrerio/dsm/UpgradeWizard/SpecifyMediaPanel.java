/*
 * Lets the user pick one device class from the current upgrade's devconfig files and either
 * scratch volumes or a typed list of volume names, then publishes those choices as installer
 * variables. setupUI runs on every display: it reads the labels, builds the widgets once through
 * initialize, and refills the combo box through getDevClasses and readDevConfigFiles. Those two
 * load the options file named by the current UpgradeStatus and then the devconfig files that it
 * lists. They leave devClasses and statusObj set, and okToContinue reads both, so setupUI must run
 * before okToContinue. stateChanged enables the volume area and the secondary check box only while
 * the selected-volumes button is chosen.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.ServerConfig.DevConfig;
import com.syrerio.dsm.ServerConfig.OptionsFile;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpecifyMediaPanel extends CommonPanel implements ServerConfigConstants, ChangeListener
{
	private static final long serialVersionUID = 1L;

	private JComboBox 		jDevclassBox			= null;
	private TSMRadioButton  jUseScratchButton		= null;
	private TSMRadioButton  jUseSelectedButton		= null;
	private JCheckBox		jUseScratchWithVolumes	= null;
	private JTextArea		volumesArea				= null;
	
	/**
	 * Read by SetLabels and passed to commonInit in initialize; setupUI calls SetLabels first, so
	 * the text is present when the widgets are built.
	 */
	private String 			PanelDesc			= null;
	private String 			devclassLabelText	= null;
	private String 			useScratchText		= null;
	/**
	 * Label of the check box that allows scratch volumes in addition to the typed volume list.
	 */
	private String 			useScratch2Text		= null;  // secondary
	private String 			useSelectedText		= null;
	/**
	 * Rows of {device class name, device type}, in the same order as the combo box items, so a
	 * combo box index is also a row index here.
	 */
	private String[][]		devClasses			= null;
	/**
	 * Current upgrade, captured in getDevClasses; readDevConfigFiles takes its disk file path and
	 * okToContinue stores the chosen device type on it.
	 */
	private UpgradeStatus	statusObj			= null;

	protected void initialize() {
		sdb.Trace(this, "initialize", "enter");

    	commonInit(PanelDesc);
    	final int TEXT_FIELD_HEIGHT = 23;
    	 	
		// First the labels and boxes
		JLabel jDevclassLabel = new JLabel(devclassLabelText);
		jDevclassLabel.setFont(font);
		jDevclassLabel.setBackground(background);
		jDevclassLabel.setOpaque(true);
		add(jDevclassLabel);

		// Starts empty; refreshComboBox fills it on each display.
		String[] blanks = new String[0];
		jDevclassBox	  = new JComboBox(blanks);
		jDevclassLabel.setLabelFor(jDevclassBox);
		jDevclassBox.setEnabled(true);
		jDevclassBox.setEditable(false);
		jDevclassBox.setFont(font);
		jDevclassBox.setPreferredSize(new Dimension(100, TEXT_FIELD_HEIGHT));
		add(jDevclassBox);
		add(Box.createRigidArea(new Dimension(0, 8)));

		// then the radio buttons
		jUseScratchButton = new TSMRadioButton(useScratchText);
		jUseScratchButton.setFont(font);
		jUseScratchButton.setBackground(background);
		jUseScratchButton.setOpaque(true);
		add(jUseScratchButton);
		
		jUseSelectedButton = new TSMRadioButton(useSelectedText);
		jUseSelectedButton.setFont(font);
		jUseSelectedButton.setBackground(background);
		jUseSelectedButton.setOpaque(true);
		// Only this button has a listener; in a ButtonGroup, selecting either button changes this
		// button's selection, so one listener sees every switch.
		jUseSelectedButton.addChangeListener(this);
		add(jUseSelectedButton);

		ButtonGroup rbg = new ButtonGroup();
		rbg.add(jUseScratchButton);
		rbg.add(jUseSelectedButton);
		// Scratch is the default, which matches the volume area and check box starting disabled
		// below.
		jUseScratchButton.setSelected(true);

		// Then the text area. 
		volumesArea = new JTextArea("");
		volumesArea.setLineWrap(false);
		volumesArea.setEditable(true);
		volumesArea.setFocusable(true);
		volumesArea.setWrapStyleWord(false);
		volumesArea.setFont(font);
		volumesArea.setBackground(background);
		// A fixed preferred size makes the scrolled view 1000 by 1000 pixels whatever the text
		// length, so the 600 by 100 scroll pane always has that range to scroll.
		volumesArea.setPreferredSize(new Dimension(1000, 1000));
		volumesArea.setOpaque(true);
		volumesArea.setEnabled(false);
		
		JScrollPane jScrollPane = new JScrollPane(volumesArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jScrollPane.setPreferredSize(new Dimension(600, 100));
		// Add it, but indented
		JPanel gridRow = new JPanel(); 
		gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));
		gridRow.setBackground(background);
		gridRow.add(Box.createRigidArea(new Dimension(22, TEXT_FIELD_HEIGHT)));
		gridRow.add(jScrollPane);
		add(gridRow);

		jUseScratchWithVolumes = new JCheckBox(useScratch2Text);
		jUseScratchWithVolumes.setFocusable(true);
		jUseScratchWithVolumes.setEnabled(false);
		jUseScratchWithVolumes.setFont(font);
		jUseScratchWithVolumes.setHorizontalAlignment(SwingConstants.LEFT);
		jUseScratchWithVolumes.setBackground(background);
		jUseScratchWithVolumes.setOpaque(true);
		JPanel gridRow2 = new JPanel(); 
		gridRow2.setLayout(new BoxLayout(gridRow2, BoxLayout.X_AXIS));
		gridRow2.setBackground(background);
		gridRow2.add(Box.createRigidArea(new Dimension(22, TEXT_FIELD_HEIGHT)));
		gridRow2.add(jUseScratchWithVolumes);
		add(gridRow2);
		sdb.Trace(this, "initialize", "exit");
	}
	
	/**
	 * Reload the device classes of the current upgrade and refill the
	 * combo box, keeping the previous selection if it is still present.
	 *
	 */
	
	private void refreshComboBox() {
		sdb.Trace(this, "refreshComboBox", "enter");

		// Also refreshes statusObj, so a different upgrade chosen since the last display is picked
		// up here.
		devClasses = getDevClasses();
		sdb.Trace(this, "refreshComboBox", "num devClasses is " + (devClasses == null  ? 0 : devClasses.length));
		
		// Captured before removeAllItems, because emptying the box clears its selection.
		String currentSelection = (String) jDevclassBox.getSelectedItem();
		sdb.Trace(this, "refreshComboBox", "Before refresh, current selection: " + currentSelection);
		jDevclassBox.removeAllItems();
		// Example: the old selection "TAPE1" with new names {DISK, TAPE1} reselects index 1; if
		// TAPE1 is gone, index 0 is chosen. Names are already unique, so at most one row matches.
		// A null or empty list leaves the box empty.
		if (devClasses != null && devClasses.length > 0) {
			boolean selectedOne = false;
			for (int i=0; i<devClasses.length; i++) {
				jDevclassBox.addItem(devClasses[i][0]);
				if (currentSelection != null && currentSelection.equals(devClasses[i][0])) {
					jDevclassBox.setSelectedIndex(i);
					selectedOne = true;
				}
			}
			if (!selectedOne)
				jDevclassBox.setSelectedIndex(0);
		}
		sdb.Trace(this, "refreshComboBox", "exit");
	}
	
	/**
	 * Called every time we need to display. Refreshes the device class
	 * box; with no device classes $SpecifyMedia$ is set to NoDevClasses
	 * and false is returned.
	 */
    public boolean setupUI(CustomCodePanelProxy arg0)  {
    	// sdb and proxy must be assigned before SetLabels, which uses both.
    	sdb = ServerDB.getInstance();
        proxy = arg0;
        SetLabels();
    	sdb.Trace(this, "setupUI", "enter");
		// Widgets are built only on the first display; later displays only reload labels and
		// device classes.
		if (!isSetup)
			initialize();
        isSetup = true;
   		refreshComboBox();
   		sdb.Trace(this, "setupUI", "exit");
   		// Returning false together with NoDevClasses lets the installer branch away from this
   		// panel when there is nothing to choose.
   		if (devClasses == null || devClasses.length == 0) {
   			proxy.setVariable("$SpecifyMedia$", "NoDevClasses");
   			return false;
   		}
        return true;
   }
    
	/**
	 * The next button has been released. Set the installer variables
	 * for scratch use, the selected device class and the volumes
	 * entered in the box, one per non-blank line with blanks trimmed.
	 * If no volumes were entered $SpecifyMedia$ is set to NoVolsSpecified.
	 */
	public boolean okToContinue() {
	
		sdb.Trace(this, "okToContinue", "enter");

		// Starts as OK and is changed to NoVolsSpecified below only when the typed list has no
		// names.
		proxy.setVariable("$SpecifyMedia$", "OK");
		// Scratch use is YES if either the scratch radio button or the secondary check box is
		// selected.
		if (jUseScratchButton.isSelected() || jUseScratchWithVolumes.isSelected())
			proxy.setVariable("$SpecifyMedia_UseScratch$", "YES");
		else
			proxy.setVariable("$SpecifyMedia_UseScratch$", "NO");
		sdb.Trace(this, "okToContinue", "Using scratch volumes? " + proxy.substitute("$SpecifyMedia_UseScratch$"));
		
		// Regardless, we will always have a single devclass we attach
		String devClass = (String) jDevclassBox.getSelectedItem();
		proxy.setVariable("$SpecifyMedia_dc$", devClass);
		// Valid because refreshComboBox added the items in the order of devClasses rows.
		String devType = devClasses[jDevclassBox.getSelectedIndex()][1];
		statusObj.setDeviceType(devType);
		sdb.Trace(this, "okToContinue", "Using devclass " + devClass + " of type " + devType);
		
		if (jUseSelectedButton.isSelected()) {
			// depending on radio buttons we need to set some strings
			String tmpVols = volumesArea.getText();
			if (tmpVols != null) {
				int	 count = 0;
				// Example: "VOL1\n\n  VOL2 \n" splits into ["VOL1", "", "  VOL2 "], because split
				// drops trailing empty strings. The blank line is skipped, giving vol0=VOL1,
				// vol1=VOL2 and a count of 2. trim also removes a trailing carriage return.
				String[] vols = tmpVols.split("\n");
				sdb.Trace(this, "okToContinue", "There were " + vols.length + " volumes specified");

				for (int i=0; i<vols.length; i++) {
					if (vols[i].trim().length() > 0) {
						sdb.Trace(this, "okToContinue", "Setting $SpecifyMedia_vol" + count + "$ to " + vols[i].trim());
						// Numbering follows non-blank lines only, so the variables run from 0 to
						// count-1 with no gaps.
						proxy.setVariable("$SpecifyMedia_vol" + count + "$", vols[i].trim());
						count++;
					}
				}
				sdb.Trace(this, "okToContinue", count + " valid volumes specified");

				// In this branch $SpecifyMedia_vols$ is not set.
				if (count == 0) {
					proxy.setVariable("$SpecifyMedia$", "NoVolsSpecified");
					sdb.Trace(this, "okToContinue", "No volumes specified in box");
				} else
					proxy.setVariable("$SpecifyMedia_vols$", Integer.toString(count));
			}
		} else
			proxy.setVariable("$SpecifyMedia_vols$", Integer.toString(0));

		sdb.Trace(this, "okToContinue", "exit");
		return true;
	}
	

	/**
	 * Use the UpgradeStatus object to identify the options file.
	 * From this read all of the devconfig files and build
	 * an array of devclass names for the drop down box.
	 */
	private String[][] getDevClasses() {

		String[][]	devClasses = null;

		sdb.Trace(this, "getDevClasses", "enter");
		// Set by the select-upgrade panel's okToContinue through setCurrent or setCurrentKey.
		statusObj = UpgradeStatusList.getInstance().getCurrent();
	
		OptionsFile optFile = sdb.setUpgradeOptionsFile(statusObj.getOptFile());
		
		// A null options file makes this method return null, which setupUI treats as having no
		// device classes.
		if (optFile != null)
			devClasses = readDevConfigFiles(optFile.getDevConfig());
		else
			sdb.Trace(this, "getDevClasses", "Counld't read options file");
			
		sdb.Trace(this, "getDevClasses", "exit");
		return devClasses;
	}
	
	/**
	 * Read the indicated files and build a 2d array of the unique devclass
	 * names and their device types. Files that can't be read are skipped.
	 */
	private String[][] readDevConfigFiles(String[] files) {
		ArrayList<String>	devClassArray = new ArrayList<String>();
		// Has the same index as files; an entry stays null for a file that could not be opened.
		DevConfig[] dc = new DevConfig[files.length];
		RemoteAccess upgradeRootRA = sdb.getUpgradeRootRA();
		
		sdb.Trace(this, "readDevConfigFiles", files.length + " files specified");

		// The files are read relative to the directory of the upgrade's disk file
		String baseDir = statusObj.getDiskFile();
		// Devconfig names are read relative to the directory that holds the upgrade's disk file,
		// which becomes the current directory of the remote access object.
		baseDir = new File(baseDir).getParent();
		sdb.Trace(this, "readDevConfigFiles", "Base directory is " + baseDir);
		
		try {
			upgradeRootRA.setCurrentDirectory(baseDir);
		} catch (ConnectException ce) {
			sdb.Trace(this, "readDevConfigFiles", "ConnectException setting current directory");
			sdb.Trace(this, "readDevConfigFiles", ce);
			// A null baseDir skips all reading, so the method returns a zero-length array.
			baseDir = null;
		} catch (FileNotFoundException fnfe) {
			sdb.Trace(this, "readDevConfigFiles", "FileNotFoundException setting current directory");
			sdb.Trace(this, "readDevConfigFiles", fnfe);
			baseDir = null;
		}
		
		if (baseDir != null) {
			int i;
			// Open the files and remember info for later
			for(i=0; i<files.length; i++) {
				try {
					dc[i] = new DevConfig(files[i], upgradeRootRA, false, sdb.getUpgradeOptionsFile());
				} catch (FileNotFoundException fnfe) {
					sdb.Trace(this, "readDevConfigFiles", "File " + files[i] + " was not found");
					dc[i] = null;
				} catch (IOException ioe) {
					sdb.Trace(this, "readDevConfigFiles", "IOException reading devclass file " + files[i]);
					sdb.Trace(this, "readDevConfigFiles", ioe);
					dc[i] = null;
				}
			}
			
			// Now build the list of unique devclasses
			for (i=0; i<files.length; i++) {
				if (dc[i] != null) {
					String[][] tmpClasses = dc[i].getDevClasses();
					if (tmpClasses != null) {
						for (int j=0; j<tmpClasses.length; j++) {
							boolean found = false;
							for (int k=0; k<devClassArray.size() && !found; k+=2) {
								if (devClassArray.get(k).equals(tmpClasses[j][0]))
									found = true;
							}
							if (!found) {
								devClassArray.add(tmpClasses[j][0]);
								// The stored type is the value returned by DevConfig.findDevType
								// for the raw second column, not the raw column itself.
								String devType = DevConfig.findDevType(tmpClasses[j][1]);
								devClassArray.add(devType);
								sdb.Trace(this, "readDevConfigFiles", "Added device class " + tmpClasses[j][0] + " of devtype " + devType);
							}
						}
					}
				}
			}
		}
		// Build the string array to return to caller
		String[][] result = new String[devClassArray.size()/2][2];
		for(int i=0, j=0; i<devClassArray.size(); i+=2, j++) {
			result[j][0] = devClassArray.get(i);
			result[j][1] = devClassArray.get(i+1);
		}
    
		return result;
	}

	/** 
	 * The volume box and the scratch check box are active only while
	 * the selected volumes radio button is selected.
	 */
	public void stateChanged(ChangeEvent event) {
		// Reads the button state rather than the event source, because only jUseSelectedButton is
		// registered.
		if (jUseSelectedButton.isSelected()) {
			volumesArea.setEnabled(true);
			jUseScratchWithVolumes.setEnabled(true);
		} else {
			volumesArea.setEnabled(false);
			jUseScratchWithVolumes.setEnabled(false);
		}
	}	
	
	/**
     * Set the label and button text.
     */
    protected void SetLabels() {
    	sdb.Trace(this, "SetLabels", "enter");
    	
    	// Missing entries are only traced; each field keeps whatever getValue returned, even null
    	// or empty, and that text goes onto the widget.
    	PanelTitle = proxy.getValue("SpecifyMediaPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0) {
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.PanelTitle not found in msg file.");
			
		}
		
		PanelDesc = proxy.getValue("SpecifyMediaPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0)
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.PanelDesc not found in msg file.");
		
		devclassLabelText = proxy.getValue("SpecifyMediaPanel.devclassLabelText");
		if (devclassLabelText == null || devclassLabelText.length() == 0) 
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.devclassLabelText not found in msg file.");
		
		useScratchText = proxy.getValue("SpecifyMediaPanel.UseScratchText");
		if (useScratchText == null || useScratchText.length() == 0) 
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.UseScratchText not found in msg file.");

		useScratch2Text = proxy.getValue("SpecifyMediaPanel.UseScratch2Text");
		if (useScratch2Text == null || useScratch2Text.length() == 0) 
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.UseScratch2Text not found in msg file.");

		useSelectedText = proxy.getValue("SpecifyMediaPanel.UseSelectedText");
		if (useSelectedText == null || useSelectedText.length() == 0) 
			sdb.Trace(this, "SetLabels", "SpecifyMediaPanel.UseSelectedText not found in msg file.");
		
		sdb.Trace(this, "SetLabels", "exit");
    }


}
