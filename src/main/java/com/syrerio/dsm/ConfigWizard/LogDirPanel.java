/*
 * A wizard panel that collects the database recovery log settings: an active log size in GB and
 * four directory paths (active, mirror, primary archive, secondary archive), each with a browse
 * button. SetLabels fills the shared static label strings from proxy message lookups, and
 * initialize builds the rows from those strings, so the labels are null until SetLabels has run.
 * The browse buttons route through actionPerformed, which opens a directory chooser and writes the
 * chosen path back into the matching text field. okToContinue reads the fields through
 * GetPanelValues and hands the size and directories to sdb one by one, stopping at the first
 * nonzero result. The outcome is reported only through proxy variables such as $ValidateLogs$,
 * because the method returns true in every case.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Also acts as the ActionListener for its own four browse buttons, and uses the RC_ result codes
 * from ServerConfigConstants when mapping validation results.
 */
public class LogDirPanel extends CommonPanel implements ServerConfigConstants, ActionListener {
    private static final long serialVersionUID = 1L;

    // Constants
    private final static int MIN_LOG_SIZE_GB = 2;
    /**
     * Together with MIN_LOG_SIZE_GB, these bound both the spinner model and the clamp in
     * GetPanelValues, so any value outside 2..128 is pulled back inside that range.
     */
    private final static int MAX_LOG_SIZE_GB = 128;
    private final static int DEF_LOG_SIZE_GB = 16;
    // Data fields
    private JSpinner jLogSizeSpinner = null;
    private JTextField jActLog = null;
    private JTextField jMirrorLog = null;
    private JTextField jArchLog1 = null;
    private JTextField jArchLog2 = null;
    /**
     * These hold trimmed copies of the text fields, refreshed by GetPanelValues on each
     * okToContinue call; after that call they are never null, only possibly empty.
     */
    private String actLogDir = null;
    private String mirrorLogDir = null;
    private String archLog1Dir = null;
    private String archLog2Dir = null;
    /**
     * Size in GB passed to sdb.setLogSize; it keeps its previous value when the spinner yields
     * null, starting from 0, which the clamp raises to 2.
     */
    private long logSize = 0;
    // Misc. stuff
    private static final String actLogButtonAction = "actLog";
    /**
     * Action commands set on the browse buttons; actionPerformed compares against these to choose
     * which text field seeds the chooser and receives its result.
     */
    private static final String mirrorLogButtonAction = "mirrorLog";
    private static final String archLog1ButtonAction = "archLog1";
    private static final String archLog2ButtonAction = "archLog2";
    /**
     * Static, so every instance shares the strings most recently loaded by SetLabels; buttonText
     * has no fallback and stays null if its message is missing.
     */
    private static String panelDesc = null;
    private static String logSizeLabel = null;
    private static String actLogLabel = null;
    private static String mirrorLogLabel = null;
    private static String archLog1Label = null;
    private static String archLog2Label = null;
    private static String buttonText = null;

    @Override
    protected void initialize() {
	final String method = "initialize";
	sdb.Trace(this, method, "enter");
	// Field labels and the panel description are stored in the message
	// file.
	commonInit(panelDesc);
	// Shared height for the spinner's maximum size and for the preferred size of each path field
	// and row.
	int TEXT_FIELD_HEIGHT = 23;
	// Log size. This is a spinner with step size of 1GB.
	SpinnerNumberModel logModel = new SpinnerNumberModel(new Integer(DEF_LOG_SIZE_GB), new Integer(MIN_LOG_SIZE_GB),
		new Integer(MAX_LOG_SIZE_GB), new Integer(1));
	// Starts at 16 and steps by 1 between 2 and 128, so only whole gigabytes can be chosen.
	jLogSizeSpinner = new JSpinner(logModel);
	jLogSizeSpinner.setFont(font);
	jLogSizeSpinner.setMaximumSize(new Dimension(60, TEXT_FIELD_HEIGHT));
	jLogSizeSpinner.setOpaque(true);
	jLogSizeSpinner.getEditor().setOpaque(true);
	// Log size label
	JLabel jLogSizeLabel = new JLabel(logSizeLabel);
	jLogSizeLabel.setFont(font);
	jLogSizeLabel.setBackground(background);
	jLogSizeLabel.setOpaque(true);
	// Binds the label to the spinner, so the label's mnemonic and accessibility info point at it.
	jLogSizeLabel.setLabelFor(jLogSizeSpinner);
	// A grid bag won't work here because the field size varies too much.
	// Therefore, instead of trying to put the fields in a K row by J
	// column grid, I'm going to have K rows by 1 column where each field
	// is put in a row that is J columns wide.
	JPanel gridRow1 = new JPanel();
	gridRow1.setLayout(new BoxLayout(gridRow1, BoxLayout.X_AXIS));
	gridRow1.setBackground(background);
	gridRow1.add(jLogSizeLabel);
	gridRow1.add(jLogSizeSpinner);
	add(gridRow1);
	// A fixed 8-pixel vertical gap separates this row from the next; the same gap follows each
	// directory row.
	add(Box.createRigidArea(new Dimension(0, 8)));
	// Active log directory
	JLabel jActLogLabel = new JLabel(actLogLabel);
	jActLogLabel.setFont(font);
	jActLogLabel.setBackground(background);
	jActLogLabel.setOpaque(true);
	// Active log path
	jActLog = new JTextField(null);
	jActLogLabel.setLabelFor(jActLog);
	jActLog.setFocusable(true);
	// Path fields take the panel's own font, while labels and the spinner use the font field.
	jActLog.setFont(this.getFont());
	jActLog.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	jActLog.setHorizontalAlignment(JTextField.LEFT);
	jActLog.setOpaque(true);
	// Button to browse for directory
	JButton jActLogChooser = new JButton(buttonText);
	jActLogChooser.setVerticalTextPosition(AbstractButton.CENTER);
	jActLogChooser.setHorizontalTextPosition(AbstractButton.CENTER);
	jActLogChooser.setActionCommand(actLogButtonAction);
	// This panel is the listener for all four buttons; the action command is what tells them apart
	// in actionPerformed.
	jActLogChooser.addActionListener(this);
	JPanel gridRow2 = new JPanel();
	gridRow2.setLayout(new BoxLayout(gridRow2, BoxLayout.X_AXIS));
	gridRow2.setBackground(background);
	gridRow2.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	gridRow2.add(jActLog);
	gridRow2.add(jActLogChooser);
	// The label is added on its own line above the field-and-button row, not beside it.
	add(jActLogLabel);
	add(gridRow2);
	add(Box.createRigidArea(new Dimension(0, 8)));
	// Primary archive directory
	JLabel jArchLog1Label = new JLabel(archLog1Label);
	jArchLog1Label.setFont(font);
	jArchLog1Label.setBackground(background);
	jArchLog1Label.setOpaque(true);
	// Primary archive path
	jArchLog1 = new JTextField(null);
	jArchLog1Label.setLabelFor(jArchLog1);
	jArchLog1.setFocusable(true);
	jArchLog1.setFont(this.getFont());
	jArchLog1.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	jArchLog1.setHorizontalAlignment(JTextField.LEFT);
	jArchLog1.setOpaque(true);
	// Button to browse for directory
	JButton jArchLog1Chooser = new JButton(buttonText);
	jArchLog1Chooser.setVerticalTextPosition(AbstractButton.CENTER);
	jArchLog1Chooser.setHorizontalTextPosition(AbstractButton.CENTER);
	jArchLog1Chooser.setActionCommand(archLog1ButtonAction);
	jArchLog1Chooser.addActionListener(this);
	JPanel gridRow3 = new JPanel();
	gridRow3.setLayout(new BoxLayout(gridRow3, BoxLayout.X_AXIS));
	gridRow3.setBackground(background);
	gridRow3.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	gridRow3.add(jArchLog1);
	gridRow3.add(jArchLog1Chooser);
	add(jArchLog1Label);
	add(gridRow3);
	add(Box.createRigidArea(new Dimension(0, 8)));
	// Mirror log directory
	JLabel jMirrorLogLabel = new JLabel(mirrorLogLabel);
	jMirrorLogLabel.setFont(font);
	jMirrorLogLabel.setBackground(background);
	jMirrorLogLabel.setOpaque(true);
	// Mirror log path
	jMirrorLog = new JTextField(null);
	jMirrorLogLabel.setLabelFor(jMirrorLog);
	jMirrorLog.setFocusable(true);
	jMirrorLog.setFont(this.getFont());
	// The mirror field asks for a width of 75 rather than 200, although its row asks for 200 like
	// the others.
	jMirrorLog.setPreferredSize(new Dimension(75, TEXT_FIELD_HEIGHT));
	jMirrorLog.setHorizontalAlignment(JTextField.LEFT);
	jMirrorLog.setOpaque(true);
	// Button to browse for directory
	JButton jMirrorLogChooser = new JButton(buttonText);
	jMirrorLogChooser.setVerticalTextPosition(AbstractButton.CENTER);
	jMirrorLogChooser.setHorizontalTextPosition(AbstractButton.CENTER);
	jMirrorLogChooser.setActionCommand(mirrorLogButtonAction);
	jMirrorLogChooser.addActionListener(this);
	JPanel gridRow4 = new JPanel();
	gridRow4.setLayout(new BoxLayout(gridRow4, BoxLayout.X_AXIS));
	gridRow4.setBackground(background);
	gridRow4.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	gridRow4.add(jMirrorLog);
	gridRow4.add(jMirrorLogChooser);
	add(jMirrorLogLabel);
	add(gridRow4);
	add(Box.createRigidArea(new Dimension(0, 8)));
	// Secondary archive log directory
	JLabel jArchLog2Label = new JLabel(archLog2Label);
	jArchLog2Label.setFont(font);
	jArchLog2Label.setBackground(background);
	jArchLog2Label.setOpaque(true);
	// Secondary archive path
	jArchLog2 = new JTextField(null);
	jArchLog2Label.setLabelFor(jArchLog2);
	jArchLog2.setFocusable(true);
	jArchLog2.setFont(this.getFont());
	jArchLog2.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	jArchLog2.setHorizontalAlignment(JTextField.LEFT);
	jArchLog2.setOpaque(true);
	// Button to browse for directory
	JButton jArchLog2Chooser = new JButton(buttonText);
	jArchLog2Chooser.setVerticalTextPosition(AbstractButton.CENTER);
	jArchLog2Chooser.setHorizontalTextPosition(AbstractButton.CENTER);
	jArchLog2Chooser.setActionCommand(archLog2ButtonAction);
	jArchLog2Chooser.addActionListener(this);
	JPanel gridRow5 = new JPanel();
	gridRow5.setLayout(new BoxLayout(gridRow5, BoxLayout.X_AXIS));
	gridRow5.setBackground(background);
	gridRow5.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));
	gridRow5.add(jArchLog2);
	gridRow5.add(jArchLog2Chooser);
	add(jArchLog2Label);
	add(gridRow5);
	add(Box.createRigidArea(new Dimension(0, 8)));
	sdb.Trace(this, method, "exit");
    }

    @Override
    public boolean okToContinue() {
	// Zero means success so far; -1 marks a missing mandatory directory and skips every backend
	// call and the result mapping below.
	int rc = 0;
	sdb.Trace(this, "okToContinue", "enter");
	// Get the dialog settings from GUI
	GetPanelValues();
	// Default to OK
	proxy.setVariable("$ValidateLogs$", "OK");
	// Save log size
	sdb.setLogSize(logSize);
	// Active and primary archive logs are mandatory. Check them first.
	if (actLogDir.length() == 0) {
	    // Only one missing field is reported: if both are empty, ActiveMissing is set and the
	    // archive check is never reached.
	    sdb.Trace(this, "install", "Active log directory not specified");
	    proxy.setVariable("$ValidateLogs$", "ActiveMissing");
	    rc = -1;
	} else if (archLog1Dir.length() == 0) {
	    sdb.Trace(this, "install", "Archive log directory not specified");
	    proxy.setVariable("$ValidateLogs$", "ArchiveMissing");
	    rc = -1;
	}
	// Each step below runs only while rc is still 0, so the first backend failure stops the chain
	// and its code is what the switch maps.
	if (rc == 0) {
	    // Have the SD Backend validate the active log
	    rc = sdb.setActiveLogDir(actLogDir);
	    // Set after each call, so on failure $ValidateLogs_dir$ names the directory whose call
	    // just failed; for example, if setArchiveLogDir returns nonzero, it holds archLog1Dir.
	    proxy.setVariable("$ValidateLogs_dir$", actLogDir);
	    // Validate the primary archive log
	    if (rc == 0) {
		rc = sdb.setArchiveLogDir(archLog1Dir);
		proxy.setVariable("$ValidateLogs_dir$", archLog1Dir);
	    }
	    // Validate the mirror log, if applicable
	    if (rc == 0) {
		// An empty mirror field calls setMirrorLogDir with null to clear any value set on an
		// earlier pass; the return code of that clearing call is ignored.
		if (mirrorLogDir.length() > 0) {
		    rc = sdb.setMirrorLogDir(mirrorLogDir);
		    proxy.setVariable("$ValidateLogs_dir$", mirrorLogDir);
		} else {
		    // User specified that he did not want a mirror log.
		    // Make sure to explicitly unset it.
		    sdb.setMirrorLogDir(null);
		}
	    }
	    // Validate the secondary archive log, if applicable
	    if (rc == 0) {
		if (archLog2Dir.trim().length() > 0) {
		    rc = sdb.setArchFailLogDir(archLog2Dir);
		    proxy.setVariable("$ValidateLogs_dir$", archLog2Dir);
		} else {
		    // User specified that he did not want to use a
		    // secondary archive log directory.
		    // Make sure to explicitly unset it.
		    sdb.setArchFailLogDir(null);
		}
	    }
	    // Okay, validate the log directories
	    if (rc == 0) {
		// Runs only after every directory has been passed to sdb; the directory variable is
		// cleared because a failure here is not tied to one path.
		rc = sdb.validateLogDirs(true);
		proxy.setVariable("$ValidateLogs_dir$", "");
	    }
	    // Store the short local hostname, upper-cased
	    if (rc == 0) {
		String hostname = null;
		try {
		    // The upper-cased name is cut at the first dot, so a lookup returning db7.lab.local
		    // stores DB7; a name without dots is kept whole.
		    hostname = (InetAddress.getLocalHost()).getHostName().toUpperCase();
		    int firstDot = hostname.indexOf(".");
		    if (firstDot != -1) {
			hostname = hostname.substring(0, firstDot);
		    }
		} catch (UnknownHostException uhe) {
		    // When the local host cannot be resolved, a fixed name is stored instead and the
		    // exception is traced.
		    hostname = "SERVER1";
		    sdb.Trace(this, "okToContinue", uhe);
		}
		proxy.setVariable("$hostnamex$", hostname);
	    }
	    // Translates the final rc into the status string; RC_OK leaves the "OK" set at the start,
	    // and RC_INSUFFICIENT_AUTH shares "NotFound" with a missing directory.
	    switch (rc) {
	    case RC_OK:
		break;
	    case RC_DIR_IN_TSM_ROOT:
		// Directory lies in the TSM root
		proxy.setVariable("$ValidateLogs$", "DirInTsmRoot");
		break;
	    case RC_INSUFFICIENT_AUTH:
	    case RC_DIRECTORY_NOT_FOUND:
		// Given directory does not exist
		proxy.setVariable("$ValidateLogs$", "NotFound");
		break;
	    case RC_INSUFFICIENT_FREE_SPACE:
		// Insufficient disk space
		proxy.setVariable("$ValidateLogs$", "NotEnoughSpace");
		break;
	    case RC_DIRECTORY_NOT_EMPTY:
		// Directory contains data
		proxy.setVariable("$ValidateLogs$", "NotEmpty");
		break;
	    case RC_DIRECTORY_NOT_SHARED:
		// Directory does not exist on shared volume
		proxy.setVariable("$ValidateLogs$", "DirectoryNotShared");
		break;
	    case RC_DUPLICATE_DIRECTORY:
		// Log directories must be unique
		proxy.setVariable("$ValidateLogs$", "DuplicateDir");
		break;
	    case RC_FAT_VOLUME_DETECTED:
		// FAT volume detected
		proxy.setVariable("$ValidateLogs$", "FATVolumeDetected");
		break;
	    default:
		// Unmapped codes are stored as their decimal text, for example 17 becomes "17".
		proxy.setVariable("$ValidateLogs$", Integer.toString(rc));
		break;
	    }
	}
	sdb.Trace(this, "okToContinue", "exit");
	// The caller must inspect $ValidateLogs$ to learn whether validation failed, since the return
	// value never does.
	return true;
    }

    private void GetPanelValues() {
	sdb.Trace(this, "GetPanelValues", "enter");
	// Active log directory
	actLogDir = jActLog.getText();
	if (actLogDir == null) {
	    actLogDir = "";
	}
	actLogDir = actLogDir.trim();
	sdb.Trace(this, "GetPanelValues", "Active log: " + actLogDir);
	// Mirror log directory
	mirrorLogDir = jMirrorLog.getText();
	if (mirrorLogDir == null) {
	    mirrorLogDir = "";
	}
	mirrorLogDir = mirrorLogDir.trim();
	sdb.Trace(this, "GetPanelValues", "Mirror log: " + mirrorLogDir);
	// Primary archive log directory
	archLog1Dir = jArchLog1.getText();
	if (archLog1Dir == null) {
	    archLog1Dir = "";
	}
	archLog1Dir = archLog1Dir.trim();
	sdb.Trace(this, "GetPanelValues", "Primary archive log: " + archLog1Dir);
	// Secondary archive log directory
	archLog2Dir = jArchLog2.getText();
	if (archLog2Dir == null) {
	    archLog2Dir = "";
	}
	archLog2Dir = archLog2Dir.trim();
	sdb.Trace(this, "GetPanelValues", "Secondary archive log: " + archLog2Dir);
	// Log size from the spinner, clamped to the allowed range
	Integer logSizeValue = (Integer) jLogSizeSpinner.getValue();
	sdb.Trace(this, "GetPanelValues", "Before adjusting, log size is " + logSizeValue.toString());
	// On null, logSize keeps whatever it held before, and the clamps below still apply.
	if (logSizeValue != null) {
	    logSize = logSizeValue.longValue();
	}
	// For example, a stored 1 becomes 2 and a stored 200 becomes 128; values from 2 to 128 pass
	// through unchanged.
	if (logSize < MIN_LOG_SIZE_GB) {
	    logSize = MIN_LOG_SIZE_GB;
	}
	if (logSize > MAX_LOG_SIZE_GB) {
	    logSize = MAX_LOG_SIZE_GB;
	}
	sdb.Trace(this, "GetPanelValues", "After adjusting, log size is " + logSize);
	sdb.Trace(this, "GetPanelValues", "exit");
	return;
    }

    @Override
    protected void SetLabels() {
	sdb.Trace(this, "SetLabels", "enter");
	// Each lookup follows one rule: a missing or empty message is traced and replaced by a
	// built-in English default.
	PanelTitle = proxy.getValue("LogDirPanel.title");
	if ((PanelTitle == null) || (PanelTitle.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.title not found in msg file.");
	    PanelTitle = "Recovery Log Directories";
	}
	panelDesc = proxy.getValue("LogDirPanel.PanelDesc");
	if ((panelDesc == null) || (panelDesc.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.PanelDesc not found in msg file.");
	    panelDesc = "Please specify the directories for the database recovery logs.";
	}
	logSizeLabel = proxy.getValue("LogDirPanel.LogSizeLabel");
	if ((logSizeLabel == null) || (logSizeLabel.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.LogSizeLabel not found in msg file.");
	    logSizeLabel = "*Active log size (GB):";
	}
	// A trailing colon gets a space appended, so "*Active log size (GB):" becomes "*Active log
	// size (GB): " and the text does not touch the spinner in the row.
	if (logSizeLabel.endsWith(":")) {
	    logSizeLabel += " ";
	}
	actLogLabel = proxy.getValue("LogDirPanel.ActLogLabel");
	if ((actLogLabel == null) || (actLogLabel.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.ActLogLabel not found in msg file.");
	    actLogLabel = "*Active log directory:";
	}
	mirrorLogLabel = proxy.getValue("LogDirPanel.MirrorLogLabel");
	if ((mirrorLogLabel == null) || (mirrorLogLabel.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.MirrorLogLabel not found in msg file.");
	    mirrorLogLabel = "Active log mirror directory:";
	}
	archLog1Label = proxy.getValue("LogDirPanel.ArchLog1Label");
	if ((archLog1Label == null) || (archLog1Label.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.ArchLog1Label not found in msg file.");
	    archLog1Label = "*Primary archive log directory:";
	}
	archLog2Label = proxy.getValue("LogDirPanel.ArchLog2Label");
	if ((archLog2Label == null) || (archLog2Label.length() == 0)) {
	    sdb.Trace(this, "SetLabels", "LogDirPanel.ArchLog2Label not found in msg file.");
	    archLog2Label = "Secondary archive log directory:";
	}
	// The browse button text is looked up under another panel's key and is used as it comes back.
	buttonText = proxy.getValue("FindFileOrFolderPanel.chooseTitle");
	sdb.Trace(this, "SetLabels", "exit");
	return;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
	String newDir = "";
	String thisEvent = event.getActionCommand(); // get event
	sdb.Trace(this, "actionPerformed", "enter, event: " + thisEvent);
	// Only the four browse commands open a chooser; any other command just passes through to the
	// exit trace.
	if (thisEvent.equals(actLogButtonAction) || thisEvent.equals(mirrorLogButtonAction)
		|| thisEvent.equals(archLog1ButtonAction) || thisEvent.equals(archLog2ButtonAction)) {
	    // Create a file chooser
	    TSMFileChooser dirChooser = null;
	    // The chooser is built differently per platform; outside Windows it gets the value
	    // substituted for $inst_userid$ and "/".
	    if (sdb.isWindows()) {
		dirChooser = new TSMFileChooser(null, "");
	    } else {
		dirChooser = new TSMFileChooser(proxy.substitute("$inst_userid$"), "/");
	    }
	    // Restricts selection to directories, so getSelectedFile returns a directory.
	    dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    if (thisEvent.equals(actLogButtonAction)) {
		// Each chooser starts from the text currently in the field that launched it.
		dirChooser.setCurrentDirectory(new File(jActLog.getText()));
	    } else if (thisEvent.equals(mirrorLogButtonAction)) {
		dirChooser.setCurrentDirectory(new File(jMirrorLog.getText()));
	    } else if (thisEvent.equals(archLog1ButtonAction)) {
		dirChooser.setCurrentDirectory(new File(jArchLog1.getText()));
	    } else if (thisEvent.equals(archLog2ButtonAction)) {
		dirChooser.setCurrentDirectory(new File(jArchLog2.getText()));
	    }
	    // Show file chooser
	    int rc = dirChooser.showOpenDialog(gui.getFrame());
	    if (rc == JFileChooser.APPROVE_OPTION) {
		try {
		    // The canonical path is stored in the field; if it cannot be computed, newDir stays
		    // empty.
		    newDir = dirChooser.getSelectedFile().getCanonicalPath();
		} catch (IOException e) {
		    // Leave the directory empty
		}
		// An empty result leaves the field's existing text unchanged instead of blanking it.
		if (newDir != null && newDir.length() != 0) {
		    // Update appropriate path component
		    if (thisEvent.equals(actLogButtonAction)) {
			jActLog.setText(newDir);
		    } else if (thisEvent.equals(mirrorLogButtonAction)) {
			jMirrorLog.setText(newDir);
		    } else if (thisEvent.equals(archLog1ButtonAction)) {
			jArchLog1.setText(newDir);
		    } else if (thisEvent.equals(archLog2ButtonAction)) {
			jArchLog2.setText(newDir);
		    }
		}
		// Traced for every approved selection, including one whose path came back empty.
		sdb.Trace(this, "actionPerformed", "You chose directory " + newDir);
	    }
	}
	sdb.Trace(this, "actionPerformed", "exit");
    }
}
