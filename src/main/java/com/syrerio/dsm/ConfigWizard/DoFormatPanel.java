/*
 * Drives the wizard's instance-configuration step and shows its progress in a read-only text area.
 * When the panel is displayed it writes the options file (primary node only), locks navigation,
 * and starts either secondary-node setup or format through sdb, passing itself as the
 * StatusNotifier. The running work reports back through signalEvent, which appends localized
 * messages, records outcome variables such as $final_rc$ in proxy, and re-enables Next on terminal
 * events. A successful non-upgrade format chains into server configuration, which later reports
 * configDone. SetLabels fills every message field used by initialize and signalEvent, so it has to
 * run before them.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.OptionsFile;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.StatusNotifier;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel that both starts the configuration work and receives its progress callbacks; the same
 * instance is handed to sdb as the notifier, so every message lands in this panel's outputArea.
 */
public class  DoFormatPanel extends CommonPanel implements ServerConfigConstants, StatusNotifier
{
    private static final long serialVersionUID = 1L;
    /**
     * Created in initialize and only appended to afterwards. It is cleared each time the panel is
     * shown, so it holds one run's log.
     */
    private JTextArea outputArea;
    /**
     * Set by SetLabels and passed to commonInit in initialize; if initialize ran first, null would
     * be passed.
     */
    private String PanelDesc = null;
    /**
     * These message fields start as null and are each filled by SetLabels from the message file,
     * or from an English default when the key is missing or empty.
     */
    private String creatingInstanceText = null;
    private String createdInstanceText = null;
    private String createErrorText = null;
    private String instanceExistsText = null;
    private String beginFormatText = null;
    private String beginCatalogText = null;
    private String beginFindFsText = null;
    private String formatRcText = null;
    private String configDoneText = null;
    private String catalogDoneText = null;
    private String beginConfigText = null;
    private String winServiceCreated = null;
    private String winServiceNotCreated = null;
    private String winServiceUserMissing = null;
    private String clusterSummary = null;
    private String clusterFsNeeded = null;
    private String clusterFindFsFailed = null;
    private String clusterDbFsTitle = null;
    private String clusterDbFsNotFound = null;
    private String clusterActiveLogFsTitle = null;
    private String clusterActiveLogFsNotFound = null;
    private String clusterArchiveLogFsTitle = null;
    private String clusterArchiveLogFsNotFound = null;
    private String clusterMirrorLogFsTitle = null;
    private String clusterMirrorLogFsNotFound = null;
    private String winTsmClusterSuccess = null;
    private String winTsmClusterError = null;
    private String winDb2MscsStarted = null;
    private String winDb2MscsSuccess = null;
    private String winDb2MscsError = null;
    private String winDb2UpdateInstance = null;
    private String winDb2UpdateSuccess = null;
    private String winSetupWinNodeBegin = null;
    private String winServiceCreatedWithNode = null;
    private String configFailedWithMessage = null;
  
    /**
     * Set once in initialize from $IsUpgrade$. It changes both the format call and whether format
     * is followed by doConfig.
     */
    private boolean isUpgrade = false;
    /**
     * Sticky flag: set to true by failing Windows cluster events and never reset in this class.
     * configDone reads it to turn an otherwise successful rc into RC_CLUSTER_FAILED.
     */
    private boolean clusterFailed = false;

    @Override
    protected void initialize()
    {
        String method ="initialize";
        sdb.Trace(this, method, "enter");
        // Only the exact string "True" counts as an upgrade. Any other result, including a
        // variable substituted to an empty or different value, leaves isUpgrade false.
        if (proxy.substitute("$IsUpgrade$").equals("True")) {
        	isUpgrade = true;
        } 
        sdb.Trace(this, method, "This is " + (isUpgrade?"":"not ") + "an upgrade");
        // Uses the description loaded by SetLabels; the header text comes from the base class.
        commonInit(PanelDesc);
        outputArea = new JTextArea();
        // Wrapping is off, so long tool output stays on one line and the horizontal scrollbar
        // handles it.
        outputArea.setLineWrap(false);
        outputArea.setEditable(false);
        // Focusable, though not editable, so the user can select and copy the log text.
        outputArea.setFocusable(true);
        outputArea.setWrapStyleWord(false);
        outputArea.setFont(font);
        // A large fixed preferred size makes the viewport scroll rather than grow with content.
        // Text beyond roughly this area would not be reachable by scrolling.
        outputArea.setPreferredSize(new Dimension(1600,20000));
        outputArea.setOpaque(true);
        // Vertical scrollbar is always present because the log is expected to grow past the
        // 265-pixel viewport.
        JScrollPane jScrollPane=new JScrollPane(outputArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jScrollPane.setPreferredSize(new Dimension(600,265));        
        add(jScrollPane);
        sdb.Trace(this,method,"exit");
    }
    
    @Override
    public void panelIsDisplayed()
    {
    	super.panelIsDisplayed();
        int rc = 0;
        sdb.Trace( this,"panelIsDisplayed", "enter");
        // The secondary node skips writing the options file; only the primary node writes it
        // before formatting.
        if ( !sdb.isSecondaryNode() )
        {
            OptionsFile optFile = sdb.getOptionsFile();
            optFile.write();
        }
        // Clears any log from an earlier visit so a rerun starts with an empty area.
        outputArea.setText(null);
        // Both buttons stay disabled until a terminal event or a start failure re-enables Next.
        // Previous is never re-enabled here.
        gui.setNextButtonEnabled(false);
        gui.setPreviousButtonEnabled(false);
        // Publishes the trace file path so later panels or substitutions can show it to the user.
        proxy.setVariable("$trace_file$", sdb.getTraceFile());
        
        ///
        // call the secondary node setup function here if this is a secondary
        // node, otherwise call the format function.
        ///
        
        if ( sdb.isSecondaryNode() )
        {
            sdb.Trace(this,"panelIsDisplayed","isSecondaryNode=True");
            sdb.Trace(this,"panelIsDisplayed","calling setupSecondaryNode");
            // The secondary node creates or reuses the instance and catalogs the database rather
            // than formatting it, which is why createInstanceDone announces the catalog step on
            // this path.
            rc = sdb.setupSecondaryNode(this);
            sdb.Trace(this,"panelIsDisplayed","done calling setupSecondaryNode");
        }
        else
        {
            // The true argument and isUpgrade are passed straight to format; this panel is the
            // callback target for its events.
            rc = sdb.format(this, true, isUpgrade);
        }
        
        // don't do anything here now, wait for the signal from 
        // the format code to say that it is complete.
        if (rc != 0)
        {
            sdb.Trace("Got a non-zero return code from format: " + rc);
            gui.setNextButtonEnabled(true);
            proxy.setVariable("$final_rc$", Integer.toString(rc));
        }
        sdb.Trace( this,"panelIsDisplayed", "exit, rc " + rc);
    }
 
    @Override
    public boolean okToContinue()
    {
        sdb.Trace(this, "okToContinue","enter");
        sdb.Trace(this, "okToContinue", "exit");
        return true;
    }
 
    @Override
    protected void SetLabels()
    {
        sdb.Trace(this, "SetLabels","enter");
        PanelTitle = proxy.getValue("DoFormatPanel.PanelTitle");
        if ( PanelTitle == null  ||  PanelTitle.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.PanelTitle not found in msg file.");
            PanelTitle  = "Configure Instance";
        }
        PanelDesc = proxy.getValue("DoFormatPanel.PanelDesc");
        if ( PanelDesc  == null  ||  PanelDesc.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.PanelDesc not found in msg file.");
            PanelDesc = "Please wait while the instance is being " +
            "configured." +
            "  Configuration consists of many steps, and will " +
            "take several minutes.  The progress of the " +
            "configuration is shown below.";
        }
        creatingInstanceText = proxy.getValue("DoFormatPanel.CreatingInstance");
        if ( creatingInstanceText == null  ||  creatingInstanceText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.CreatingInstance not found in msg file.");
            creatingInstanceText = "Creating the database manager instance.";
        }
        createdInstanceText = proxy.getValue("DoFormatPanel.CreatedInstance");
        if ( createdInstanceText == null  ||  createdInstanceText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.CreatedInstance not found in msg file.");
            createdInstanceText = "The database manager instance was created successfully.";
        }
        createErrorText = proxy.getValue("DoFormatPanel.CreateError");
        if ( createErrorText  == null  ||  createErrorText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.CreateError not found in msg file.");
            createErrorText  = "An error occurred while creating the database manager instance:";
        }
        instanceExistsText = proxy.getValue("DoFormatPanel.InstanceExists");
        if ( instanceExistsText == null  ||  instanceExistsText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.InstanceExists not found in msg file.");
            instanceExistsText = "The database manager instance already exists.";
        }
        beginFormatText = proxy.getValue("DoFormatPanel.BeginFormat");
        if ( beginFormatText == null  ||  beginFormatText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.BeginFormat not found in msg file.");
            beginFormatText = "Formatting the server database...";
        }
        beginCatalogText = proxy.getValue("DoFormatPanel.BeginCatalog");
        if ( beginCatalogText == null  ||  beginCatalogText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.BeginCatalog not found in msg file.");
            beginCatalogText = "Cataloging the server database...";
        }
        beginFindFsText = proxy.getValue("DoFormatPanel.BeginFindFs");
        if ( beginFindFsText == null  ||  beginFindFsText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.BeginFindFs not found in msg file.");
            beginFindFsText = "Searching for all required filesystems...";
        }
        formatRcText = proxy.getValue("DoFormatPanel.formatRc");
        if ( formatRcText == null  ||  formatRcText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.formatRc not found in msg file.");
            // The $format_rc$ placeholder is not filled here. The formatDone branch sets that
            // variable and then runs this text through proxy.substitute.
            formatRcText = "Format completed with return code $format_rc$";
        }
        beginConfigText = proxy.getValue("DoFormatPanel.beginConfig");
        if ( beginConfigText == null  ||  beginConfigText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.beginConfig not found in msg file.");
            beginConfigText = "Beginning initial configuration...";
        }
        configDoneText = proxy.getValue("DoFormatPanel.configDone");
        if ( configDoneText == null  ||  configDoneText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.configDone not found in msg file.");
            configDoneText = "Configuration step complete.";
        }
        catalogDoneText = proxy.getValue("DoFormatPanel.catalogDone");
        if ( catalogDoneText == null  ||  catalogDoneText.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.configDone not found in msg file.");
            catalogDoneText = "Catalog database step complete.";
        }
        winServiceCreated = proxy.getValue("DoFormatPanel.winServiceCreated");
        if ( winServiceCreated == null  ||  winServiceCreated.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.winServiceCreated not found in msg file.");
            winServiceCreated = "A windows service has been created for this server instance.";
        }
        winServiceUserMissing = proxy.getValue("DoFormatPanel.winServiceUserMissing");
        if ( winServiceUserMissing == null  ||  winServiceUserMissing.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.winServiceUserMissing not found in msg file.");
            // Embedded newline splits the note over two lines in the output area.
            winServiceUserMissing = "The logon property of the service must be updated to use the\n"+
                           "instance user ID and password before it can be used.";
        }

        winServiceNotCreated = proxy.getValue("DoFormatPanel.winServiceNotCreated");
        if ( winServiceNotCreated == null  ||  winServiceNotCreated.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.winServiceNotCreated not found in msg file.");
            winServiceNotCreated = "A windows service could not be created for this server instance.";
        }
        clusterSummary = proxy.getValue("DoFormatPanel.clusterSummary");
        if (clusterSummary == null || clusterSummary.length() ==0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterSummary not found in msg file.");
        	// Used by formatUnixClusterSummary as the opening paragraph of the HTML summary.
        	clusterSummary = "The sever instance has been configured on this node of the cluster."
        	+ " Before starting the server on this system, please ensure all shared resources are mounted "
        	+ "on this system and are accessible.";
        }
        clusterFsNeeded = proxy.getValue("DoFormatPanel.clusterFsNeeded");
        if (clusterFsNeeded == null || clusterFsNeeded.length() ==0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterFsNeeded not found in msg file.");
        	clusterFsNeeded = "*Note: The filesystems below are required to be mounted on this"
        	+ " node before the server can be started.  The information is gathered by running the"
        	+ " dsmclustfs script located in the server bin directory.";        	
        }
        clusterFindFsFailed = proxy.getValue("DoFormatPanel.clusterFindFsFailed");
        if (clusterFindFsFailed==null || clusterFindFsFailed.length() == 0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterFindFsFailed not found in msg file.");
        	// Shown in place of the filesystem list when find_all_fs_done reports
        	// RC_FIND_FS_FAILED.
        	clusterFindFsFailed = "*Note: The configuration wizard was unable to detect the filesystems "
        		+ "required to be mounted on this node before starting IBM Spectrum Protect.  You can manually run the dsmclustfs script "
        		+ "in the server bin directory to display this information.";
        }
        // The title and not-found pairs below are picked by formatUnixClusterSummary, depending on
        // whether sdb returned a value for each filesystem.
        clusterDbFsTitle = proxy.getValue("DoFormatPanel.clusterDbFsTitle");
        if(clusterDbFsTitle==null || clusterDbFsTitle.length() ==0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterDbFsTitle not found in msg file.");
        	clusterDbFsTitle = "File systems required for the DB2 database: ";
        }
        clusterDbFsNotFound = proxy.getValue("DoFormatPanel.clusterDbFsNotFound");
        if (clusterDbFsNotFound == null || clusterDbFsNotFound.length() == 0)
        {
        	sdb.Trace(this,"SetLabels","DoFormatPanel.clusterDbFsNotFound not found in msg file.");
        	clusterDbFsNotFound = "No DB2 database filesystems were found for this database.";
        }
        clusterActiveLogFsTitle = proxy.getValue("DoFormatPanel.clusterActiveLogFsTitle");
        if (clusterActiveLogFsTitle == null || clusterActiveLogFsTitle.length() == 0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterActiveLogFsTitle not found in msg file.");
        	clusterActiveLogFsTitle = "File system required for the Active Log: ";
        }
        clusterActiveLogFsNotFound = proxy.getValue("DoFormatPanel.clusterActiveLogFsNotFound");
        if (clusterActiveLogFsNotFound == null || clusterActiveLogFsNotFound.length() == 0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterActiveLogFsNotFound not found in msg file.");
        	clusterActiveLogFsNotFound = "No active log filesystem was found for this database.";
        }
        clusterArchiveLogFsTitle = proxy.getValue("DoFormatPanel.clusterArchiveLogFsTitle");
        if (clusterArchiveLogFsTitle== null || clusterArchiveLogFsTitle.length() == 0)
        {
        	sdb.Trace(this,"SetLabels", "DoFormatPanel.clusterArchiveLogFsTitle not found in msg file.");
        	clusterArchiveLogFsTitle = "File system required for the Archive Log: ";
        }
        clusterArchiveLogFsNotFound = proxy.getValue("DoFormatPanel.clusterArchiveLogFsNotFound");
        if (clusterArchiveLogFsNotFound == null || clusterArchiveLogFsNotFound.length() == 0 )
        {
        	sdb.Trace(this, "SetLabels", "DoFormatPanel.clusterArchiveLogFsNotFound not found in msg file.");
        	clusterArchiveLogFsNotFound = "No archive log filesystem was found for this database.";
        }
        clusterMirrorLogFsTitle = proxy.getValue("DoFormatPanel.clusterMirrorLogFsTitle");
        if (clusterMirrorLogFsTitle == null || clusterMirrorLogFsTitle.length() == 0)
        {
        	sdb.Trace(this,"SetLabels","DoFormatPanel.clusterMirrorLogFsTitle not found in msg file.");
        	clusterMirrorLogFsTitle = "File system required for the Mirror Log: ";
        }
        clusterMirrorLogFsNotFound = proxy.getValue("DoFormatPanel.clusterMirrorLogFsNotFound");
        if (clusterMirrorLogFsNotFound == null || clusterMirrorLogFsNotFound.length() == 0)
        {
        	sdb.Trace(this,"SetLabels","DoFormatPanel.clusterMirrorLogFsNotFound not found in msg file.");
        	clusterMirrorLogFsNotFound = "No mirror log filesystem was found for this database.";
        }
        // The Windows cluster messages use the DoWinClusterPanel key prefix, so they share
        // message-file entries with that panel.
        winTsmClusterSuccess = proxy.getValue("DoWinClusterPanel.TsmClusterSuccess");
        if ( winTsmClusterSuccess == null  ||  winTsmClusterSuccess.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.TsmClusterSuccess not found in msg file.");
            winTsmClusterSuccess = "The automatic failover configuration completed successfully.";
        }
        winTsmClusterError = proxy.getValue("DoWinClusterPanel.TsmClusterError");
        if ( winTsmClusterError == null  ||  winTsmClusterError.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.TsmClusterError not found in msg file.");
            // Appended after other messages in the tsmResCreated branch. It carries its own
            // embedded newline but no trailing one; the branch adds that.
            winTsmClusterError = "The server configuration for automatic failover did not complete successfully.\n"+
            		             " Review the other messages above to find the errors.";
        }
        winDb2MscsStarted = proxy.getValue("DoWinClusterPanel.Db2mscsStarted");
        if ( winDb2MscsStarted == null  ||  winDb2MscsStarted.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.Db2mscsStarted not found in msg file.");
            winDb2MscsStarted = "The db2 instance is now being configured for automatic failover.";
        }
        winDb2MscsSuccess = proxy.getValue("DoWinClusterPanel.Db2mscsSuccess");
        if ( winDb2MscsSuccess == null  ||  winDb2MscsSuccess.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.Db2mscsSuccess not found in msg file.");
            winDb2MscsSuccess = "The db2 configuration for automatic failover completed successfully.";
        }
        winDb2MscsError = proxy.getValue("DoWinClusterPanel.Db2mscsError");
        if ( winDb2MscsError == null  ||  winDb2MscsError.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.Db2mscsError not found in msg file.");
            winDb2MscsError = "The db2 configuration for automatic failover did not complete successfully.";
        }
        winDb2UpdateInstance = proxy.getValue("DoWinClusterPanel.Db2UpdateInstance");
        if ( winDb2UpdateInstance == null  ||  winDb2UpdateInstance.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.Db2UpdateInstance not found in msg file.");
            winDb2UpdateInstance = "The database manager instance will now be updated.";
        }
        winDb2UpdateSuccess = proxy.getValue("DoWinClusterPanel.Db2UpdateInstanceSuccess");
        if ( winDb2UpdateSuccess == null  ||  winDb2UpdateSuccess.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.Db2UpdateInstanceSuccess not found in msg file.");
            winDb2UpdateSuccess = "The database manager instance was updated successfully.";
        }
        winSetupWinNodeBegin = proxy.getValue("DoWinClusterPanel.SetupWinNodeBegin");
        if ( winSetupWinNodeBegin == null  ||  winSetupWinNodeBegin.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.SetupWinNodeBegin not found in msg file.");
            // The %s is filled by String.format with the first event argument in the
            // setupWinNodeBegin branch, e.g. a node name "NODEA" yields "...automatic failover on
            // NODEA".
            winSetupWinNodeBegin = "The server is now being configured for automatic failover on %s";
        }
        winServiceCreatedWithNode = proxy.getValue("DoWinClusterPanel.ServiceCreatedWithNode");
        if ( winServiceCreatedWithNode == null  ||  winServiceCreatedWithNode.length() == 0 )
        {
        	sdb.Trace("DoWinClusterPanel.ServiceCreatedWithNode not found in msg file.");
            // Formatted with args[0] in the winService branch when the event carries a node name.
            winServiceCreatedWithNode = "A windows service has been created for this server instance on %s.";
        }    
        configFailedWithMessage = proxy.getValue("DoFormatPanel.ConfigFailedWithMessage");
        if ( configFailedWithMessage == null  ||  configFailedWithMessage.length() == 0 )
        {
        	sdb.Trace(" not found in msg file.");
            // Formatted with args[0] only when configDone reports a non-zero rc and supplies a
            // message argument.
            configFailedWithMessage = "The server configuration failed with message: %s.";
        }          
        sdb.Trace(this, "SetLabels","exit");
    }

    @Override
    public void signalEvent(String event, int rc, String ... args)
    {
        sdb.Trace(this, "signalEvent", "enter, event=" + event + ", rc=" + rc);
        // The create-instance events are handled in their own if-chain. They match none of the
        // names in the chain below, so each event still triggers at most one branch.
        if ( event.equals("createInstanceStart") )
        {
            outputArea.append(creatingInstanceText + "\n");
        }
        else if ( event.equals("createInstanceDone") )
        {
            // The instance steps run before the main work, so a successful or already-existing
            // instance is followed by announcing the next step: cataloging on a secondary node,
            // formatting on the primary.
            switch (rc)
            {
            case RC_OK:  // we created the instance
                outputArea.append(createdInstanceText + "\n\n");
                if ( sdb.isSecondaryNode() )
                {
                    outputArea.append(beginCatalogText + "\n\n");
                }
                else
                {
                    outputArea.append(beginFormatText + "\n\n");
                }
                break;
            // An existing instance is not an error; it takes the same path as RC_OK, differing
            // only in the message.
            case RC_DB2_INSTANCE_ALREADY_EXISTS: // instance already exists
                outputArea.append(instanceExistsText + "\n\n");
                if ( sdb.isSecondaryNode() )
                {
                    outputArea.append(beginCatalogText + "\n\n");
                }
                else
                {
                    outputArea.append(beginFormatText + "\n\n");
                }
                break;
            // Any other rc ends the run: the error and rc are printed, Next is enabled and the rc
            // becomes $final_rc$, e.g. rc 5 prints the error text followed by " 5".
            default:
                outputArea.append(createErrorText + " " + rc + "\n");
                gui.setNextButtonEnabled(true);
                proxy.setVariable("$final_rc$", Integer.toString(rc));
            }
        }  
        
        if ( event.equals("db2clusterBegin") )
        {
        	outputArea.append(winDb2MscsStarted);
            outputArea.append("\n");
        }
        else if( event.equals("db2clusterDone") )
        {
            if (rc == 0)
            {
                outputArea.append(winDb2MscsSuccess);
            }
            else
            {
                outputArea.append(winDb2MscsError);
                // Failure is only remembered here. The rc reported at configDone decides how it
                // surfaces as $final_rc$.
                clusterFailed = true;
            }
            outputArea.append("\n");
        }
        else if( event.equals("db2updateBegin") )
        {
            // The instance-update message is printed only for rc 0, but the newline is always
            // added, so a failed begin leaves a blank line.
            if (rc == 0)
            {
                outputArea.append(winDb2UpdateInstance);
            }
            outputArea.append("\n");
        }
        else if( event.equals("db2updateEnd") )
        {
            if (rc == 0)
            {
                outputArea.append(winDb2UpdateSuccess);
            }
            outputArea.append("\n");
        }
        else if( event.equals("tsmResCreated") )
        {
        	// Only RC_OK counts as success. Every other rc, listed or not, sets clusterFailed and
        	// prints the cluster error; RC_WIN_SERVICE_NOT_CREATED also prints the service message
        	// first.
        	switch (rc)
        	{
        	   case RC_OK:
                   outputArea.append(winTsmClusterSuccess);
                   break;
        	   case RC_WIN_SERVICE_NOT_CREATED:
        		   outputArea.append(winServiceNotCreated);
        		   outputArea.append(winTsmClusterError);
        		   clusterFailed = true;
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
        	 // This catches defined rc's and also non-defined rc's
        	 // In the case that the specific steps where successful
        	 // but determining rc's haven't been defined.
               default:
            	   clusterFailed = true;
                   outputArea.append(winTsmClusterError);
                   break;
        	}
        	outputArea.append("\n");
    		sdb.Trace("clusterFailed:" + clusterFailed);
    		sdb.Trace("res created rc:" + rc);	
    		// $WinClusterFailed$ is set as soon as this event fails, not only at configDone. A
    		// failure earlier in the run (db2clusterDone) also sets it here, because the flag is
    		// sticky.
    		if (clusterFailed)
    		{	
    			// Something failed so remember to go to the fail screen
    			proxy.setVariable("$WinClusterFailed$", "True"); 
    		}
        }
        else if( event.equals("setupWinNodeBegin") )
        {
        	// With no argument there is nothing to fill the %s, so nothing is printed.
        	if (args.length > 0)
        	{
        		outputArea.append("\n");
        		outputArea.append(String.format(winSetupWinNodeBegin, args[0]));
        		outputArea.append("\n");
        	}
        }
        else if ( event.equals("formatDone") )
        {
            // Both variables are set before substitution so the message shows this rc. With the
            // default text, rc 0 prints "Format completed with return code 0".
            outputArea.append("\n");
            proxy.setVariable("$final_rc$", Integer.toString(rc));
            proxy.setVariable("$format_rc$", Integer.toString(rc));
            outputArea.append(proxy.substitute(formatRcText) + "\n");
            sdb.Trace("format done rc:" + rc);
            // This is the last code for format excecuting.  If it
            // completes ok, and this is NOT an upgrade, then make
            // format kick off the new config code.
            if ( rc == 0 )
            {
                // The auto-start choice is applied only after a successful format, and only the
                // exact value "instance" enables it.
                if ( proxy.substitute("$auto_start$").equals("instance") )
                {
                	sdb.setAutoStart(true);
                }
                else
                {
                	sdb.setAutoStart(false);
                }
                // A fresh configuration continues into doConfig, which reports back with
                // configDone. An upgrade ends at format, so Next is enabled at once.
                if (!isUpgrade)
                {
                    outputArea.append(beginConfigText + "\n\n");
                    // Passes this panel as the notifier plus the options file's language decoder;
                    // Next stays disabled until configDone arrives.
                    sdb.getServerConfig().doConfig(this, sdb.getOptionsFile().getLanguageDecoder());
                }
                else 
                {
                	gui.setNextButtonEnabled(true);
                }
            }
            else 
            {
                // A failed format stops the chain; $final_rc$ already holds the failing rc from
                // above.
                gui.setNextButtonEnabled(true);
            }
        }
        else if ( event.equals("find_all_fs_begin" ))
        {
            outputArea.append("\n" + beginFindFsText + "\n");
        }
        else if ( event.equals("find_all_fs_done"))
        {
        	// Terminal event on the path that searches for required filesystems. It always enables
        	// Next and builds the HTML summary for a later screen.
        	boolean findFsFailed = false; 
        	// The rc 704 means finding the filesystems failed.
	    	if (rc == RC_FIND_FS_FAILED)
	    	{
	    		// With this override, a failed search yields $final_rc$ 0 and findFsFailed true,
	    		// so the summary shows a note instead of the filesystem list.
	    		rc = 0; // override the rc 704 because we are going to present
				// it as informational during our Summary Screen.
	    		findFsFailed = true;
	    	}
	    	outputArea.append("\n" + configDoneText + "\n");
	    	gui.setNextButtonEnabled(true);
	    	proxy.setVariable("$final_rc$", Integer.toString(rc));
	    	// Stored as HTML, built by formatUnixClusterSummary from sdb's filesystem values.
	    	proxy.setVariable("$final_cluster_summary$",
	    			formatUnixClusterSummary(findFsFailed));
        }
        
        else if ( event.equals("configDone") )
        {
    		// Terminal event of doConfig. It prints completion whether or not the rc is zero, then
    		// picks the final rc.
    		outputArea.append("\n" + configDoneText + "\n");
            gui.setNextButtonEnabled(true);
            sdb.Trace("config done RC: " + rc);
            sdb.Trace("clusterFailed: " + clusterFailed);
    		// A non-zero configuration rc takes priority over cluster failure. It becomes
    		// $final_rc$ unchanged, and $WinClusterFailed$ is not set in this branch.
    		if (rc != 0)
    		{
    			sdb.Trace("Config failed with a non zero rc " + rc);
    			proxy.setVariable("$final_rc$", Integer.toString(rc));
                if (args.length > 0)
                {
                    // The message is preceded by two newlines; e.g. args[0] "disk full" prints
                    // "The server configuration failed with message: disk full."
                    outputArea.append("\n" + String.format("\n" + configFailedWithMessage, args[0]) + "\n");
                }
                
    		}
    		else
    		{
    	        // An rc of 0 with an earlier cluster failure is reported as RC_CLUSTER_FAILED, so
    	        // the wizard can tell a working server from a working cluster setup.
    	        if ( clusterFailed )
    	        {
        			sdb.Trace(" Cluster steps failed, setting WinClusterFailed to True. ");
        			proxy.setVariable("$final_rc$", Integer.toString(RC_CLUSTER_FAILED));
        			proxy.setVariable("$WinClusterFailed$", "True");
    	        }
    	        else
    	        {
    	        	sdb.Trace("Everything worked.  Final RC : " + rc);
    	        	proxy.setVariable("$final_rc$", Integer.toString(rc));
    	        }
    		}
        }
        else if ( event.equals("catalogDatabaseDone"))
        {
    		// Informational only; it neither enables Next nor sets any variable.
    		outputArea.append("\n" + catalogDoneText + "\n");
        }
        else if ( event.equals("winService") )
        {
            // rc 0 prints the node-specific text when a node argument is given, otherwise the
            // generic one. The two known error codes print their notes, and any other rc prints
            // nothing.
            if ( rc == 0 )
            {
                if (args.length > 0)
                {
                    outputArea.append(String.format("\n" + winServiceCreatedWithNode + "\n" , args[0]));
                }
                else
                {
                    outputArea.append("\n" + winServiceCreated + "\n");
                }
            }
            else if ( rc == RC_WIN_SERVICE_CREATED_WO_USER )
            {
                // error logging on
                outputArea.append("\n" + winServiceCreated  + "\n" );
                // The service exists but still needs its logon user updated, so both messages are
                // shown.
                outputArea.append(winServiceUserMissing  + "\n" );
            }
    		else if ( rc == RC_WIN_SERVICE_NOT_CREATED )
    		{
                // error creating windows service
                outputArea.append("\n" + winServiceNotCreated  + "\n" );
    		}
        }
        // move the mark to the end of the output area.
        outputArea.setCaretPosition(outputArea.getDocument().getLength());
    }

    @Override
    public void addMessage(String newMsg)
    {
        outputArea.append(newMsg);
        // move the mark to the end of the output area.
        outputArea.setCaretPosition(outputArea.getDocument().getLength());
    }
    
    /**
     * Builds the HTML summary for the UNIX cluster case. It returns an opening paragraph followed
     * by either the detection-failed note or four labeled filesystem entries in the order
     * database, active log, archive log and mirror log.
     */
    private String formatUnixClusterSummary(boolean findFsFailed)
    {
    	String result = "";
    	// sdb is read once up front. The values are used only when findFsFailed is false.
    	String dbFs = sdb.getDbFileSystems();
    	String acFs = sdb.getActiveLogFileSystem();
    	String arFs = sdb.getArchLogFileSystem();
    	String mrFs = sdb.getMirrorLogFileSystem();
    	result += "<div style=\"font-family:san-serif;font-size:12\" >";
    	result += "<p>";
    	result += clusterSummary;
    	result += "</p><p>";
    	// On failure the note closes the second paragraph and no filesystem lines follow.
    	if (findFsFailed)
    	{
    		result += this.clusterFindFsFailed + "</p>";
    	}
    	else
    	{
    		result += this.clusterFsNeeded;
    		result += "</p>";
            // Only null counts as not found; an empty string still prints the title with nothing
            // after it. For example, dbFs "/tsmdb" gives the bold title followed by "/tsmdb" and a
            // line break.
            if (dbFs != null)
            {
            	result += "<b>" + this.clusterDbFsTitle + "</b>";
            	result += dbFs;
            }
            else
            {
            	result += "<b>" + this.clusterDbFsNotFound + "</b>";
            }
            // Each entry ends with a break pair, so the four entries appear on separate lines
            // whether found or not.
            result += "<br></br>";
            if (acFs != null)
            {
            	result += "<b>" + this.clusterActiveLogFsTitle + "</b>";
            	result += acFs;
            }
            else
            {
            	result += "<b>" + this.clusterActiveLogFsNotFound + "</b>";
            }
            result += "<br></br>";
            if (arFs != null)
            {
            	result += "<b>" + this.clusterArchiveLogFsTitle + "</b>";
            	result += arFs;
            }
            else
            {
            	result += "<b>" + this.clusterArchiveLogFsNotFound + "</b>";
            }
            result += "<br></br>";
            if (mrFs != null)
            {
            	result += "<b>" + this.clusterMirrorLogFsTitle + "</b>";
            	result += mrFs;
            }
            else
            {
            	result += "<b>" + this.clusterMirrorLogFsNotFound + "</b>";
            }
            result += "<br></br>";
        }
    	// Returns the div content as built; the div is never closed by this method.
    	return result;
    }
}
