/*
 * Shows the progress and outcome of the Windows cluster configuration step in a read-only,
 * scrolling text area. Each time the panel is shown, panelIsDisplayed clears the output, disables
 * navigation and starts the work through sdb.doWindowsClusterConfigThreaded, handing over this
 * panel as the StatusNotifier. That work then reports back through signalEvent, which turns named
 * events and return codes into localized messages, and through addMessage, which appends raw text.
 * The initialize method uses the PanelDesc that SetLabels loads, and signalEvent appends the texts
 * SetLabels loads. The clusterFailed flag collects failures until the final tsmResCreated event
 * publishes it and re-enables Next.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.StatusNotifier;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * This panel doesn't display any input fields.  It's simply a panel to display the 
 * results of the windows cluster configuration step
 * 
 */
public class DoWinClusterPanel extends CommonPanel implements ServerConfigConstants, StatusNotifier {

	private static final long serialVersionUID = 1L;

	/**
	 * Only ever appended to by signalEvent and addMessage, and cleared once each time the panel is
	 * displayed.
	 */
	private JTextArea outputArea;	// Displays the text from the task

	// Language-dependent text, set in SetLabels
	private String PanelDesc = null;
	/**
	 * Summary template whose $final_rc$ placeholder is filled by proxy.substitute after the
	 * tsmResCreated event stores the return code in that variable.
	 */
	private String clusterRcText = null;
	private String winServiceCreated = null;
	private String winServiceNotCreated = null;
	private String winServiceUserMissing = null;
	private String winTsmClusterSuccess = null;
	private String winTsmClusterError = null;
	private String winDb2MscsStarted = null;
	private String winDb2MscsSuccess = null;
	private String winDb2MscsError = null;
	private String winDb2UpdateInstance = null;
	private String winDb2UpdateSuccess = null;
	/**
	 * Format string whose single %s receives the node name from args[0] of the setupWinNodeBegin
	 * event.
	 */
	private String winSetupWinNodeBegin = null;
	/**
	 * Format string whose %s receives the node name when a winService event succeeds and carries a
	 * node argument.
	 */
	private String winServiceCreatedWithNode = null;
	
	// Keep the status to report in the final messages
	private boolean clusterFailed = false;
	
	/**
	 * Builds the panel body below the common header that commonInit creates from PanelDesc. The
	 * text area is not editable, so only configuration messages change its content.
	 */
	@Override
	protected void initialize() {

		sdb.Trace("enter");
		
		commonInit(PanelDesc);

        outputArea = new JTextArea();
		outputArea.setLineWrap(false);
		outputArea.setEditable(false);
		outputArea.setFocusable(true);
		outputArea.setWrapStyleWord(false);
		outputArea.setFont(font);
		// The large fixed preferred size gives the scroll pane a big area to scroll over as output
		// piles up.
		outputArea.setPreferredSize(new Dimension(1600, 20000));
        outputArea.setOpaque(true);
        
        JScrollPane jScrollPane = new JScrollPane(outputArea,
					                              JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					                              JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setPreferredSize(new Dimension(600, 265));
        add(jScrollPane);

		sdb.Trace("exit");
	} 	

	/**
	 * Runs on every display, so resetting the output and the failure flag makes each run report
	 * only its own results. Next stays disabled until signalEvent handles tsmResCreated; this
	 * class never turns Previous back on.
	 */
	@Override
	public void panelIsDisplayed() {

		super.panelIsDisplayed();

		int rc = 0;
		sdb.Trace("enter");

		// Make sure the output area is clear
		outputArea.setText(null);
		clusterFailed = false;
		
		// Turn off both the previous and next buttons.
	    gui.setNextButtonEnabled(false);
	    gui.setPreviousButtonEnabled(false);
		
	    // Grab the trace file name so that we can show it when we're done.
	    proxy.setVariable("$trace_file$", sdb.getTraceFile());
	    
		// Kick off the cluster configuration.
	    sdb.doWindowsClusterConfigThreaded(this);

		sdb.Trace("exit, rc " + rc);
	}
	 
	/**
	 * Performs no checks and returns true; keeping Next disabled until the final event is what
	 * holds the user on this panel while configuration runs.
	 */
	@Override
	public boolean okToContinue(){
		
		String method = "okToContinue";
		
		sdb.Trace(this, method, "enter");

		sdb.Trace(this, method, "exit");
		return true;
	}

	
	
	/**
	 * Each text is read with proxy.getValue, and an English default is used when the key is
	 * missing or empty. The title and description reuse the DoFormatPanel keys.
	 */
	@Override
	protected void SetLabels() {

		sdb.Trace("enter");
		
	    // Set internationalized strings.
	    
        PanelTitle = proxy.getValue("DoFormatPanel.PanelTitle");
        if (PanelTitle == null || PanelTitle.length() == 0) {
            sdb.Trace("DoFormatPanel.PanelTitle not found in msg file.");
            PanelTitle = "Configure Instance";
        }
        
        PanelDesc = proxy.getValue("DoFormatPanel.PanelDesc");
        if (PanelDesc == null || PanelDesc.length() == 0) {
            sdb.Trace("DoFormatPanel.PanelDesc not found in msg file.");
            PanelDesc = "Please wait while the instance is being configured.  Configuration consists of many " +
            			"steps, and will take several minutes.  The progress of the configuration is shown below.";
        }
       
        clusterRcText = proxy.getValue("DoWinClusterPanel.clusterRcText");
        if (clusterRcText == null || clusterRcText.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.clusterRcText not found in msg file.");
        	clusterRcText = "The configuration of the IBM Spectrum Protect server completed with return code $final_rc$";
        }
        
        // The Windows service texts also reuse DoFormatPanel keys, shared with the format step's
        // panel.
        winServiceCreated = proxy.getValue("DoFormatPanel.winServiceCreated");
        if (winServiceCreated == null || winServiceCreated.length() == 0) {
        	sdb.Trace("DoFormatPanel.winServiceCreated not found in msg file.");
        	winServiceCreated = "A windows service has been created for this server instance.";
        }
        
        winServiceUserMissing = proxy.getValue("DoFormatPanel.winServiceUserMissing");
        if (winServiceUserMissing == null || winServiceUserMissing.length() == 0) {
        	sdb.Trace("DoFormatPanel.winServiceUserMissing not found in msg file.");
        	winServiceUserMissing = "The logon property of the service must be updated to use the\n" +
			"instance user ID and password before it can be used.";
        }
        
        winServiceNotCreated = proxy.getValue("DoFormatPanel.winServiceNotCreated");
        if (winServiceNotCreated == null || winServiceNotCreated.length() == 0) {
        	sdb.Trace("DoFormatPanel.winServiceNotCreated not found in msg file.");
        	winServiceNotCreated = "A windows service could not be created for this server instance.";
        }
		
        winTsmClusterSuccess = proxy.getValue("DoWinClusterPanel.TsmClusterSuccess");
        if (winTsmClusterSuccess == null || winTsmClusterSuccess.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.TsmClusterSuccess not found in msg file.");
        	winTsmClusterSuccess = "The automatic failover configuration completed successfully.";
        }
        
        winTsmClusterError = proxy.getValue("DoWinClusterPanel.TsmClusterError");
        if (winTsmClusterError == null || winTsmClusterError.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.TsmClusterError not found in msg file.");
        	winTsmClusterError = "The server configuration for automatic failover did not complete successfully.\n " +
        						 "Review the other messages above to find the errors.";
        }
        		        
        winDb2MscsStarted = proxy.getValue("DoWinClusterPanel.Db2mscsStarted");
        if (winDb2MscsStarted == null || winDb2MscsStarted.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.Db2mscsStarted not found in msg file.");
        	winDb2MscsStarted = "The db2 instance is now being configured for automatic failover.";
        }
        
        winDb2MscsSuccess = proxy.getValue("DoWinClusterPanel.Db2mscsSuccess");
        if (winDb2MscsSuccess == null || winDb2MscsSuccess.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.Db2mscsSuccess not found in msg file.");
        	winDb2MscsSuccess = "The db2 configuration for automatic failover completed successfully.";
        }
        
        winDb2MscsError = proxy.getValue("DoWinClusterPanel.Db2mscsError");
        if (winDb2MscsError == null || winDb2MscsError.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.Db2mscsError not found in msg file.");
        	winDb2MscsError = "The db2 configuration for automatic failover did not complete successfully.";
        }
        
        winDb2UpdateInstance = proxy.getValue("DoWinClusterPanel.Db2UpdateInstance");
        if (winDb2UpdateInstance == null || winDb2UpdateInstance.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.Db2UpdateInstance not found in msg file.");
        	winDb2UpdateInstance = "The database manager instance will now be updated.";
        }
        
        winDb2UpdateSuccess = proxy.getValue("DoWinClusterPanel.Db2UpdateInstanceSuccess");
        if (winDb2UpdateSuccess == null || winDb2UpdateSuccess.length() == 0) {
        	sdb.Trace("DoWinClusterPanel.Db2UpdateInstanceSuccess not found in msg file.");
        	winDb2UpdateSuccess = "The database manager instance was updated successfully.";
        }
        
        winSetupWinNodeBegin = proxy.getValue("DoWinClusterPanel.SetupWinNodeBegin");
        if (winSetupWinNodeBegin == null || winSetupWinNodeBegin.length() == 0){
        	sdb.Trace("DoWinClusterPanel.SetupWinNodeBegin not found in msg file.");
        	winSetupWinNodeBegin = "The server is now being configured for automatic failover on %s";
        }
        
        winServiceCreatedWithNode = proxy.getValue("DoWinClusterPanel.ServiceCreatedWithNode");
        if (winServiceCreatedWithNode == null || winServiceCreatedWithNode.length() == 0){
        	sdb.Trace("DoWinClusterPanel.ServiceCreatedWithNode not found in msg file.");
        	winServiceCreatedWithNode = "A windows service has been created for this server instance on %s.";
        }

		sdb.Trace("exit");
	} /* end SetLabels */


	/*
	 * Implementation of StatusNotifier interface methods
	 */
	@Override
	public void signalEvent(String event, int rc, String... args){
		
        // Picks the message by comparing the event name against each known name in turn; an
        // unknown name appends nothing but still scrolls to the end. For example, db2clusterDone
        // with rc 3 appends winDb2MscsError and sets clusterFailed.
        sdb.Trace("enter, event=" + event + ", rc=" + rc);
        
        if (event.equals("db2clusterBegin")){
        	outputArea.append(winDb2MscsStarted);
        	outputArea.append("\n");
        }
        
        else if (event.equals("db2clusterDone")){
        	if (rc == 0){
        		outputArea.append(winDb2MscsSuccess);
        	}
        	else {
        		outputArea.append(winDb2MscsError);
        		clusterFailed = true;
        	}
           	outputArea.append("\n");        	
        }
        
        else if (event.equals("db2updateBegin")){
        	// A nonzero rc here appends only a blank line; unlike db2clusterDone, it does not mark
        	// the cluster as failed.
        	if (rc == 0){
        		outputArea.append(winDb2UpdateInstance);
        	}
        	outputArea.append("\n");        	
        }
        
        else if (event.equals("db2updateEnd")){
        	if (rc == 0){
        		outputArea.append(winDb2UpdateSuccess);
        	}
        	outputArea.append("\n");    
        }
        
        else if (event.equals("setupWinNodeBegin")){
        	// Add the node name to the string
        	if (args.length > 0){
        		// Reached only when a node name was passed; without one this event adds no text at
        		// all.
        		outputArea.append("\n");
        		outputArea.append(String.format(winSetupWinNodeBegin, args[0]));
        		outputArea.append("\n");
        	}
        }

        else if (event.equals("tsmResCreated")){
        	
        	// tsmResCreated is the event that ends the run: every code other than RC_OK appends
        	// the error text and sets clusterFailed, and the default case treats unlisted codes
        	// the same way.
        	switch (rc){
        	
        	case RC_OK:
        		outputArea.append(winTsmClusterSuccess);
        		break;
        		
        	case RC_NO_DB2_RESOURCE:
        	case RC_NO_DB2_SHARE_RESOURCE:
        	case RC_NO_IP_RESOURCE:
        	case RC_NO_NETWORKNAME_RESOURCE:
        	case RC_DLL_COPY_FAILED:
        	case RC_MSCS_FAILED:
        		outputArea.append(winTsmClusterError);
        		clusterFailed = true;
        		break;
        		
        	// A missing service gets its own line before the general cluster error, so the user
        	// sees both causes.
        	case RC_WIN_SERVICE_NOT_CREATED:
        		outputArea.append(winServiceNotCreated + "\n");
        		outputArea.append(winTsmClusterError);
        		clusterFailed = true;
        		break;
        		
        	default:
        		// Any other code is an unexpected failure.
        		clusterFailed = true;
        		outputArea.append(winTsmClusterError);
        		break;
        	}
           	
           	outputArea.append("\n");
        	
        	// Display a summary message also
        	proxy.setVariable("$final_rc$", Integer.toString(rc));
        	// With rc 0, $final_rc$ is set to "0" just before this substitution, so the summary
        	// ends with return code 0.
        	outputArea.append(proxy.substitute(clusterRcText) + "\n");
        	
        	// Set a variable that points out that the cluster configuration failed.
        	// Just in case.
        	if (clusterFailed){
        		// Written only on failure; this class never sets the variable to any other value.
        		proxy.setVariable("$WinClusterFailed$", "True");
        	}

        	// Enable the next button now so that the user can proceed
        	gui.setNextButtonEnabled(true);
        	
        }
        
        else if (event.equals("winService")){
        	// A zero rc names the node when one was passed. RC_WIN_SERVICE_CREATED_WO_USER adds
        	// the logon warning, and any other code appends nothing. No branch here sets
        	// clusterFailed.
        	if (rc == 0){
        		// Service created with a node or not.  The parameters will determine which
        		// message to display
        		if (args.length > 0){
        			outputArea.append("\n" + String.format(winServiceCreatedWithNode, args[0]) + "\n");
        		}
        		else {
        			outputArea.append("\n" + winServiceCreated + "\n");
        		}
        	}
        	else if (rc == RC_WIN_SERVICE_CREATED_WO_USER){
        		outputArea.append("\n" + winServiceCreated + "\n");
        		outputArea.append(winServiceUserMissing + "\n");
        	}
        	else if (rc == RC_WIN_SERVICE_NOT_CREATED){
        		outputArea.append("\n" + winServiceNotCreated + "\n");
        	}
        }
        
        // Show the output
    	outputArea.setCaretPosition(outputArea.getDocument().getLength());

	}
	
	// Just add a message, don't interpret anything
	@Override
	public void addMessage(String newMsg){
		
    	// The text is appended as given, so the caller must supply any line breaks.
    	outputArea.append(newMsg);
    	// Moving the caret to the document end scrolls the area so the newest text is visible.
    	outputArea.setCaretPosition(outputArea.getDocument().getLength());		
	}

	
}
