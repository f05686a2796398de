package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.StatusNotifier;

import java.awt.Dimension;
import java.io.File;
import java.net.ConnectException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * DoExtractPanel.java
 * 
 * This panel runs the database extract and shows its output
 */
public class DoExtractPanel extends CommonPanel implements ServerConfigConstants, StatusNotifier, UpgradeConstants
{
	private static final long serialVersionUID = 1L;

	private JTextArea outputArea;

	private String PanelDesc = null;
	private String beginExtractText = null;
	private String endExtractText = null;
	private String manifest = null;

	/**
	 * Builds the panel contents
	 */
	protected void initialize()
	{
		String method = "initialize";
		sdb.Trace(this, method, "enter");

		// Set up the common stuff
		commonInit(PanelDesc); // load common elements

		// Set up the JTextArea and make it fill out the frame
		outputArea = new JTextArea((String) null);
		outputArea.setLineWrap(false);
		outputArea.setEditable(false);
		outputArea.setFocusable(true);
		outputArea.setWrapStyleWord(false);
		outputArea.setFont(getFont());
		outputArea.setBackground(background);
		// The fixed large preferred size lets the scroll pane scroll through long extract output
		// without the text area resizing itself.
		outputArea.setPreferredSize(new Dimension(1600, 120000));
		outputArea.setOpaque(true);

		// 22 and 30 are the JScrollPane "as needed" scrollbar policies for vertical and
		// horizontal.
		JScrollPane jScrollPane = new JScrollPane(outputArea, 22, 30);
		jScrollPane.setPreferredSize(new Dimension(600, 265));

		// Add the contents to the frame
		add(jScrollPane);

		sdb.Trace(this, method, "exit");
	}

	/**
	 * Called when the panel is about to be displayed
	 */
	public void panelIsDisplayed()
	{
		super.panelIsDisplayed();
		int rc = 0;
		int numVols = 0;
		sdb.Trace(this, "panelIsDisplayed", "enter");

		// Disable the next and back buttons
		gui.setPreviousButtonEnabled(false);
		// Both buttons stay off until signalEvent reports the extract finished, or the extract
		// fails to start.
		gui.setNextButtonEnabled(false);

		// Clear before displaying the panel
		outputArea.setText(null);
		outputArea.append(beginExtractText + "\n\n");

		// Convert the number of volumes to an integer
		try
		{
			// A missing or non-numeric volume count leaves numVols at 0, so no volume list is
			// passed (volumes stays null).
			numVols = Integer.parseInt(proxy.substitute("$SpecifyMedia_vols$"));
		}
		catch (NumberFormatException nfe) {}

		// Get the list of volumes to mount (if any)
		String[] volumes = null;
		if (numVols > 0)
		{
			volumes = new String[numVols];
			for (int ndx = 0; ndx < numVols; ndx++)
				volumes[ndx] = proxy.substitute("$SpecifyMedia_vol" + ndx + "$");
		}

		//
		// The working directory is the directory that holds the dskfile
		//
		String workingDir = new File(proxy.substitute("$DsmservDskFile$")).getParent();

		RemoteAccess ra = sdb.getRootRA();
		try
		{
			// The manifest path uses the root connection's separator and falls back to '/' if the
			// OS cannot be queried.
			manifest = workingDir + ra.getOS().getSeparator() + MANIFEST_FILE;
		}
		catch (ConnectException ce)
		{
			sdb.Trace(this, "panelIsDisplayed", "Connection Exception with rootRA");
			sdb.Trace(this, "panelIsDisplayed", ce);
			manifest = workingDir + "/" + MANIFEST_FILE;
		}

		// Now kick off the extract process
		rc = sdb.extract(this, workingDir, proxy.substitute("$OptionsFile$"), proxy.substitute("$SpecifyMedia_dc$"), volumes, proxy.substitute("$SpecifyMedia_UseScratch$"), manifest);

		// A nonzero rc means the extract did not start, so no completion event will arrive to
		// enable Next.
		if (rc != 0)
		{
			// The extract could not be started; let the user move on
			gui.setNextButtonEnabled(true);
		}

		sdb.Trace(this, "panelIsDisplayed", "exit, rc " + rc);
	}

	/**
	 * Called when the user is ready to navigate to the next panel.
	 */
	public boolean okToContinue()
	{
		String method = "okToContinue";
		sdb.Trace(this, method, "enter");
		UpgradeStatus statusObj = null;

		// Get a handle to the currently active upgrade status object
		sdb.Trace(this, method, "getting current upgrade object");
		statusObj = UpgradeStatusList.getInstance().getCurrent();

		// Update the status flag
		String merge = proxy.substitute("$extract_rc$");

		// $extract_rc$ is set only by signalEvent. The manifest is recorded, and later copied by
		// CopyFiles, only after a zero return code; status 4 marks success and 5 failure.
		if (merge.equals("0"))
		{
			statusObj.setManifestFile(manifest);
			statusObj.setStatus(UpgradeStatus.STATUS_EXTRACT_COMPLETED);
		}
   		else
   		{
   			statusObj.setStatus(UpgradeStatus.STATUS_EXTRACT_FAILED);
   		}
		sdb.Trace(this, method, "exit");
		return true;
	}

	/**
	 * sets up the label values from the msg file passed in
	 */
	protected void SetLabels()
	{
		String method = "SetLabels";
		sdb.Trace(this, method, "enter");
		// Enumerate the messages that are displayed on this panel.
		// It is important to grab them now, since we are sure to
		// be running under the correct locale at this time.
		sdb.Trace(this, method, "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

		PanelTitle = proxy.getValue("DoExtractPanel.PanelTitle");
		if (PanelTitle == null || PanelTitle.length() == 0)
			sdb.Trace(this, method, "DoExtractPanel.PanelTitle not found in msg file.");

		PanelDesc = proxy.getValue("DoExtractPanel.PanelDesc");
		if (PanelDesc == null || PanelDesc.length() == 0)
			sdb.Trace(this, method, "DoExtractPanel.PanelDesc not found in msg file.");

		beginExtractText = proxy.getValue("DoExtractPanel.BeginExtract");
		if (beginExtractText == null || beginExtractText.length() == 0)
			sdb.Trace(this, method, "DoExtractPanel.BeginExtract not found in msg file.");

		endExtractText = proxy.getValue("DoExtractPanel.EndExtract");
		if (endExtractText == null || endExtractText.length() == 0)
			sdb.Trace(this, method, "DoExtractPanel.EndExtract not found in msg file.");

		sdb.Trace(this, method, "exit");
	}

	public void signalEvent(String event, int rc, String... args)
	{
		String method = "signalEvent";
		sdb.Trace(this, method, "enter, event=" + event + ", rc=" + rc);

		//
		// This event is sent in when the extract process completes
		//
		if (event.equals("extractDbDone"))
		{
			outputArea.append("\n");
			//
			// Set the return code as a variable for retrieval later
			//
			proxy.setVariable("$extract_rc$", rc);

			// Write the appropriate message
			outputArea.append(proxy.substitute(endExtractText) + "\n");
			// Moving the caret to the end keeps the newest output in view.
			outputArea.setCaretPosition(outputArea.getDocument().getLength());

			// Enable the next button.
			gui.setNextButtonEnabled(true);
		}
	}

	public void addMessage(String newMsg)
	{
		outputArea.append(newMsg);
		outputArea.setCaretPosition(outputArea.getDocument().getLength());
	}
}
