package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This class is the User Interface Panel implementation for specifying the
 * instance directory for the server instance being configured.
 */
public class InstDirPanel extends CommonPanel implements
		ServerConfigConstants, ActionListener
{

	private static final long serialVersionUID = 1L;

	// UI components
	private JTextField jTextField = null;

    private JCheckBox jClusterCheckBox = null;

	// Other instance variables
	private String instDir = null;
	
	// Static definitions
	private static final String buttonAction = "InstanceDir";	
	
	private String PanelDesc = null;
	private String TextFieldLabel = null;
	private String ButtonText = null;
    private String ClusterNote = null;
    private String ClusterQuest = null;

	/**
	 * This method is responsible for initializing the panel.
	 */
	protected void initialize()
	{
		String method = "initialize";
        // Only the exact string "True" counts as an upgrade; any other value, including an unset
        // variable, is treated as a fresh configuration.
        boolean isUpgrade = 
            proxy.substitute("$IsUpgrade$").equals("True") ? true : false;
		
		sdb.Trace(this, method, "enter");
	
		// Initialize as usual
		commonInit(PanelDesc);
	
		final int TEXT_FIELD_HEIGHT = 23;		
		
		//////////////////////////////////////////////////////////////
		// Description
		JLabel jLabel = new JLabel(TextFieldLabel);
		jLabel.setFocusable(false);
		jLabel.setFont(font);
		jLabel.setBackground(background);
		jLabel.setPreferredSize(new Dimension(75, TEXT_FIELD_HEIGHT));
		jLabel.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel.setOpaque(true);
		this.add(jLabel);

		//////////////////////////////////////////////////////////////
		// Instance directory text field 
		if (sdb.getPlatform() != PLATFORM_WINDOWS) {
			instDir = "/tsminst1";
		} else {
			// Suggest the instance directory already known to the installer
			instDir = proxy.substitute("$inst_dir$");
		}
		
		sdb.Trace(this, method, "Suggested instance dir: " +instDir );
		
		jTextField = new JTextField(instDir);
		jTextField.setFocusable(true);
		jTextField.setFont(font);
		jTextField.setSize(new Dimension(75, TEXT_FIELD_HEIGHT));
		jTextField.setHorizontalAlignment(SwingConstants.LEFT);
		jTextField.setOpaque(true);
		jLabel.setLabelFor(jTextField);

		
		/////////////////////////////////////////////////////////////////
		// Button for directory selection window
		JButton jBrowseButton = new JButton(ButtonText);
		jBrowseButton.setVerticalTextPosition(AbstractButton.CENTER);
		jBrowseButton.setHorizontalTextPosition(AbstractButton.CENTER);
		jBrowseButton.setActionCommand(buttonAction);
		jBrowseButton.addActionListener(this);
		
		/////////////////////////////////////////////////////////////////
		// Panel to contain both the label field and the button

		JPanel gridRow = new JPanel();
		gridRow.setLayout(new BoxLayout(gridRow, BoxLayout.X_AXIS));
		gridRow.setBackground(background);
		gridRow.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT));

		gridRow.add(jTextField);
		gridRow.add(jBrowseButton);
		this.add(gridRow);
		this.add(Box.createRigidArea(new Dimension(0, 8)));
        
        /////////////////////////////////////////////////////////////////
        // Cluster associated checkbox
        jClusterCheckBox = new JCheckBox();
        jClusterCheckBox.setFocusable(false);
        jClusterCheckBox.setFont(font);
        jClusterCheckBox.setBackground(background);
        jClusterCheckBox.setOpaque(true);

        JTextArea jClusterQuestText = new JTextArea(ClusterQuest);
        jClusterQuestText.setLineWrap(true);
        jClusterQuestText.setEditable(false);
        jClusterQuestText.setFocusable(false);
        jClusterQuestText.setHighlighter(null);
        jClusterQuestText.setWrapStyleWord(true);
        jClusterQuestText.setFont(font);
        jClusterQuestText.setBackground(background);
        jClusterQuestText.setOpaque(true);
        
        JPanel gridRow2 = new JPanel();
        gridRow2.setLayout(new BoxLayout(gridRow2, BoxLayout.X_AXIS));
        gridRow2.setBackground(background);
        gridRow2.setPreferredSize(new Dimension(200, TEXT_FIELD_HEIGHT*2));
        
        // The cluster question is shown only on AIX and only when not upgrading. Elsewhere
        // the checkbox is never added, stays unselected, and okToContinue always records "NO".
        if ( sdb.getPlatform() == PLATFORM_AIX && (!isUpgrade)) {            
            gridRow2.add(jClusterCheckBox);
            gridRow2.add(jClusterQuestText);
        }
        // The row is added even when empty so the panel layout keeps the same vertical spacing on
        // every platform.
        this.add(gridRow2);

        /////////////////////////////////////////////////////////////////
        // Cluster associated note field
        JTextArea jClusterNoteText = new JTextArea(ClusterNote);
        jClusterNoteText.setLineWrap(true);
        jClusterNoteText.setEditable(false);
        jClusterNoteText.setFocusable(false);
        jClusterNoteText.setHighlighter(null);
        jClusterNoteText.setWrapStyleWord(true);
        jClusterNoteText.setFont(font);
        jClusterNoteText.setBackground(background);
        jClusterNoteText.setOpaque(true);

        this.add(jClusterNoteText);

        sdb.Trace(this, method, "exit");
		
	}

	/** 
	 * This method validates the input fields and stores the results in
	 * installer variables.
	 * 
	 * @returns always true.
	 */
	public boolean okToContinue()
	{
	
		sdb.Trace(this, "okToContinue", "enter");
			
		instDir=jTextField.getText();
        
		// Update server data block with the state of the cluster checkbox
		sdb.setIsSecondaryNode(jClusterCheckBox.isSelected());
        
        if( sdb.isSecondaryNode() ) {
            sdb.Trace(this, "okToContinue", "this is a seconday node");
            proxy.setVariable("$isSecondaryNode$", "YES");
        }
        else {
            sdb.Trace(this, "okToContinue", "this is not a seconday node");
            proxy.setVariable("$isSecondaryNode$", "NO");
        }
         
		
		// An empty or whitespace-only entry becomes "" after trimming and is reported as "Missing"
		// without calling setInstanceDir, so sdb keeps its previous instance directory.
		if (instDir==null) instDir="";
		// Strip surrounding whitespace from the path
		instDir = instDir.trim();

		sdb.Trace(this, "okToContinue", "Setting $inst_dir$ to " + instDir);

		// "OK" and a create flag of "0" are the defaults; the branches below overwrite
		// $ValidateInstDir$ only when something is wrong, so each visit starts from a clean
		// result.
		proxy.setVariable("$ValidateInstDir$","OK");
		proxy.setVariable("$inst_dir$", instDir); 
		proxy.setVariable("$INST_DIR_CREATE$", "0");

		if (instDir.length() == 0)
		{

			proxy.setVariable("$ValidateInstDir$","Missing");
					
		} else {

			// Keep the sdb in sync with any changes that may have been made.
			// Validation is based on the rc value returned by setInstanceDir
			int rc=sdb.setInstanceDir(instDir,false);
			
			// Each known rc from setInstanceDir maps to a named validation result; any other
			// non-zero rc is passed through as its decimal text by the default branch.
			switch(rc) {
			case RC_FAT_VOLUME_DETECTED :
				proxy.setVariable("$ValidateInstDir$", "FATVolumeDetected");
				break;

			case RC_INSUFFICIENT_AUTH :
				proxy.setVariable("$ValidateInstDir$", "PermError");
				break;

			case RC_INST_ALREADY_CREATED:
				proxy.setVariable("$ValidateInstDir$","InstExist");
				proxy.setVariable("$InstanceName$",sdb.getInstanceName());
				break;

			case RC_DIR_ALREADY_INUSE:
				proxy.setVariable("$ValidateInstDir$","DiffInstExist");
				break;

			case RC_SHARED_INST_NOT_FOUND:
				proxy.setVariable("$ValidateInstDir$","InstNotExist");
				break;

			case RC_DIRECTORY_NOT_SHARED:
				proxy.setVariable("$ValidateInstDir$","DirectoryNotShared");
				break;

			case RC_INSUFFICIENT_FREE_SPACE:
				proxy.setVariable("$ValidateInstDir$", "NotEnoughSpace");
				break;

            case RC_DIRECTORY_NOT_FOUND:
                    // The same not-found rc gets a separate result for a secondary node, where the
                    // directory is expected to exist already rather than be created.
                    if( sdb.isSecondaryNode() ) {
                        proxy.setVariable("$ValidateInstDir$", "NotFoundSecondaryNode");
                    }
                    else {
                        proxy.setVariable("$ValidateInstDir$", "NotFound");
                    }
                    break;

            case RC_DIR_IN_TSM_ROOT:
                proxy.setVariable("$ValidateInstDir$", "DirInTsmRoot");
				break;
									
			case RC_OK: 
				/*
				 * If we are creating a secondary node instance, and we get
				 * all the way here, then we can grab the instance config
				 * info from the instance dir... so pass it through to the
				 * userdata summary page...
				 */
				
				if(sdb.isSecondaryNode()) {
					// The summary is built only for a secondary node whose directory validated
					// with rc 0, since its instance data is read back from that directory.
					proxy.setVariable("$summary_html$", formatSummary());
				}
				break;
				
			default:
				proxy.setVariable("$ValidateInstDir$",Integer.toString(rc));
				break;
			
			}
			
            /*
             * On a windows cluster, tell the installer whether the disks
             * need to be validated, as reported by WinClusterInfo.
             */
            if( rc == 0 || rc == RC_INST_ALREADY_CREATED ) {
                if (sdb.isWindowsCluster() ) {
                    WinClusterInfo info = WinClusterInfo.getInstance();
                    if( info.getValidateDisks() ) {
                        proxy.setVariable("$ValidateDisks$", "True");
                    } else {
                        proxy.setVariable("$ValidateDisks$", "False");
                    }
                }
            }
		}
		
		sdb.Trace(this, "okToContinue", "exit");

		// Always true; the installer decides whether to stay on the panel by reading
		// $ValidateInstDir$, not from this return value.
		return true;
	}

	/**
	 * This method formats the config info from an existing node...
	 * 
	 * @return An HTML formatted string containing the instance config info
	 */
	private String formatSummary() {
		
		/*
		 * Collects the user name of the instance holder and the
		 * instance directory location.
		 */
		
		ServerDB sdb=ServerDB.getInstance();
		String result="<div style=\"font-family:san-serif;font-size:12\" >";
		
	
		//User ID
		String s = proxy.substitute("$inst_userid$");
		result=result + "<b>"+proxy.getValue("ConfigSummary.InstanceId")+
			"</b><br>&nbsp;&nbsp;" + s;
				result=result+"<br><br>";
		
		//Instance Location
		s=sdb.getInstanceDir();
		result=result + "<b>"+proxy.getValue("ConfigSummary.InstanceDir")+
			"</b><br>&nbsp;&nbsp;"+s;
		result=result+"<br><br>";
		

		
		sdb.Trace(this,"formatSummary","Returning: "+result);
		
		return result;
	}

	/**
	 * This method retrieves the labels for fields within this panel so that they
	 * can be displayed in a locale specific manner.
	 */
	protected void SetLabels()
	{
			
			sdb.Trace(this, "SetLabels", "enter");

			sdb.Trace(this, "SetLabels", "The wizard is being run in " + proxy.substitute("$INSTALLER_LOCALE$"));

			PanelTitle = proxy.getValue("InstDirPanel.PanelTitle");
			if (PanelTitle == null || PanelTitle.length() == 0)
			{
				sdb.Trace(this, "SetLabels", "InstDirPanel.PanelTitle not found in msg file.");
				PanelTitle = "Instance Directory";
			}
			
			PanelDesc = proxy.getValue("InstDirPanel.PanelDesc");
			if (PanelDesc == null || PanelDesc.length() == 0)
			{
				sdb.Trace(this, "SetLabels", "InstDirPanel.PanelDesc not found in msg file.");
				PanelDesc = "The instance directory is the storage location for the server instance information.  The recommended directory location is given by the user's home directory.";
			}
			
			TextFieldLabel = proxy.getValue("InstDirPanel.TextFieldLabel");
			
			if (TextFieldLabel == null || TextFieldLabel.length() == 0)
			{
				sdb.Trace(this, "SetLabels", "InstDirPanel.TextFieldLabel not found in msg file.");
				TextFieldLabel = "*Instance Directory:";
			}
			
			// Unlike the other labels this one has no fallback, so a missing message leaves the
			// browse button without text.
			ButtonText = proxy.getValue("FindFileOrFolderPanel.chooseTitle");
			
            ClusterQuest = proxy.getValue("InstDirPanel.ClusterQuest");

            if (ClusterQuest == null || ClusterQuest.length() == 0)
            {
                sdb.Trace(this, "SetLabels", "InstDirPanel.ClusterQuest not found in msg file.");
                ClusterQuest = "Check this if you are configuring the server instance on a secondary node of a high availability cluster.";
            }
            
            ClusterNote = proxy.getValue("InstDirPanel.ClusterNote");

            if (ClusterNote == null || ClusterNote.length() == 0)
            {
                sdb.Trace(this, "SetLabels", "InstDirPanel.ClusterNote not found in msg file.");
                ClusterNote = "Note: " +
                "If you intend to have this instance participate in high availability operations, the " +
                "instance directory must be in a file system on disks which can be shared between the " +
                "clustered systems.";
            }

			sdb.Trace(this, "SetLabels", "exit");
		
	}


	/**
	 * Handles only the browse button; any other action command is traced and ignored.
	 */
	public void actionPerformed(ActionEvent event)
	{
		sdb.Trace(this, "actionPerformed", "enter, event: " + event.getActionCommand());

		if (event.getActionCommand().equals(buttonAction))
		{
			// Ask the user for a directory
			TSMFileChooser dirChooser;
			
			if(sdb.isWindows())
			{
				// On Windows the chooser is opened without a user id; elsewhere it uses the
				// instance owner's id.
				dirChooser=new TSMFileChooser(null,"/");
			} else {
				dirChooser=new TSMFileChooser(proxy.substitute("$inst_userid$"),"/");
			}
			
			dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			
			// Tell the dialog to go to the selected directory
			dirChooser.setCurrentDirectory(new File(jTextField.getText()));
			
			int rc=dirChooser.showOpenDialog(gui.getFrame());

			if (rc == JFileChooser.APPROVE_OPTION)
			{
				
				// They approved it so we'll pick up the directory name
				try {
					// The canonical path resolves relative parts and links. If it fails, instDir
					// keeps its previous value and that value is written back to the field.
					instDir = dirChooser.getSelectedFile().getCanonicalPath();
				} catch (IOException e) {}
	
				//Store it in the text field
				jTextField.setText(instDir);
			
				sdb.Trace(this, "actionPerformed", "You chose directory " + instDir);
			}
		}
		
		sdb.Trace(this, "actionPerformed", "exit");
	}
}
