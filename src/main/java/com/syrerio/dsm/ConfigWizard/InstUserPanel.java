package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.WinClusterInfo;
import com.syrerio.dsm.UpgradeWizard.UpgradeStatus;
import com.syrerio.dsm.UpgradeWizard.UpgradeStatusList;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InstUserPanel extends CommonPanel implements ServerConfigConstants, FocusListener 
{
    private static final long serialVersionUID = 1L;

    private JTextField      jInstance       = null;
    private JTextField      jUserid 		= null;
	private JPasswordField  jPassword 		= null;

	private String			PanelDesc		= null;
	private String			instanceLabel	= null;
	private String			useridLabel		= null;
	private String			passwordLabel	= null;
	private String			sshNote			= null;
	private String			upgradeInstKey	= null;
	private String			domainUserNote	= null;
	private String			userIdDefault	= "<domain>\\<account_name>";
	private boolean			isUpgrade		= false;
	private boolean			isWindows		= false;

	private static final int COLUMN1_WIDTH = 100;      
	private static final int COLUMN2_WIDTH = 180;      
	private static final int TEXT_FIELD_HEIGHT = 28;      
	private static final int UNIX_GRID_HEIGHT = 56;      
	private static final int WIN_GRID_HEIGHT = 90;      
	

// PUBLIC METHODS	
	
	// Constructor
	
	public InstUserPanel()
	{
		super();
	}

	@Override
	protected void initialize()
	{
		sdb.Trace("enter");

        // PanelDesc must already be filled in by SetLabels, or the panel is built with a null
        // description.
        commonInit(PanelDesc);

        isWindows = sdb.isWindows();
        
		// Windows needs the taller grid because it shows an extra instance row above the user and
		// password rows.
		int gridHeight = isWindows ? WIN_GRID_HEIGHT : UNIX_GRID_HEIGHT;
		if (proxy.substitute("$IsUpgrade$").equals("True"))
		{
			isUpgrade = true;
		}
		sdb.Trace("Is Upgrade? " + isUpgrade);

        JLabel jInstanceLabel = new JLabel(instanceLabel);
        jInstanceLabel.setFocusable(false);
        jInstanceLabel.setFont(font);
        jInstanceLabel.setBackground(background);
        jInstanceLabel.setPreferredSize(new Dimension(COLUMN1_WIDTH, TEXT_FIELD_HEIGHT));
        jInstanceLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        jInstanceLabel.setVerticalAlignment(SwingConstants.CENTER);
        jInstanceLabel.setOpaque(true);

        JLabel jUseridLabel = new JLabel(useridLabel);        
        jUseridLabel.setFocusable(false);
        jUseridLabel.setFont(font);
        jUseridLabel.setBackground(background);
        jUseridLabel.setPreferredSize(new Dimension(COLUMN1_WIDTH, TEXT_FIELD_HEIGHT));
        jUseridLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        jUseridLabel.setVerticalAlignment(SwingConstants.CENTER);
        jUseridLabel.setOpaque(true);
        
        JLabel jPasswordLabel = new JLabel(passwordLabel);        
        jPasswordLabel.setFocusable(false);
        jPasswordLabel.setFont(font);
        jPasswordLabel.setBackground(background);
        jPasswordLabel.setPreferredSize(new Dimension(COLUMN1_WIDTH, TEXT_FIELD_HEIGHT));
        jPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        jPasswordLabel.setVerticalAlignment(SwingConstants.CENTER);
        jPasswordLabel.setOpaque(true);
        
        JPanel col1 = new JPanel();
        col1.setLayout(new BoxLayout(col1, BoxLayout.Y_AXIS));
        col1.setBackground(background);
        col1.setPreferredSize(new Dimension(COLUMN1_WIDTH, gridHeight));
        
        // The instance label and field are added only on Windows. Both columns must add the same
        // rows, or the labels and fields will not line up.
        if (isWindows)
        {
            col1.add(jInstanceLabel);
            // The gap of 11 pixels (28 - 17) lets the labels line up with the text fields in col2,
            // which are separated by 5-pixel gaps.
            col1.add(Box.createRigidArea(new Dimension(0, TEXT_FIELD_HEIGHT - 17)));            

        }
        col1.add(jUseridLabel);
        col1.add(Box.createRigidArea(new Dimension(0, TEXT_FIELD_HEIGHT - 17)));            
        col1.add(jPasswordLabel);
        
		String instKey = null;
		if (isUpgrade)
		{
			// Since the user is upgrading, we will use the instance key
			// they had on Windows last time the program was run.
			
			instKey = sdb.getWinInstanceKey();
			// If we got a non-null return then it was successfully retrieved
			if (instKey != null)
			{
				// Remember the prior key so okToContinue can accept an existing instance with this
				// exact name.
				upgradeInstKey = instKey;
			}
		}
		// Fall back to a fresh instance when this is not an upgrade, or when no previous key could
		// be read.
		if (instKey == null)
		{
			instKey = sdb.getNextInstance();			
		}
		
        jInstance = new JTextField(instKey);
        jInstance.setFocusable(true);
        jInstance.setEnabled(true);
        jInstance.setFont(font);
        jInstance.setPreferredSize(new Dimension(COLUMN2_WIDTH, TEXT_FIELD_HEIGHT));
        jInstance.setHorizontalAlignment(JTextField.LEFT);
        jInstance.setOpaque(true);
        jInstanceLabel.setLabelFor(jInstance);
        
        jUserid = new JTextField((String) null);
        jUserid.setFocusable(true);
        jUserid.setFont(font);
        jUserid.setPreferredSize(new Dimension(COLUMN2_WIDTH, TEXT_FIELD_HEIGHT));
        jUserid.setHorizontalAlignment(JTextField.LEFT);
        jUserid.setOpaque(true);
        // On Windows the field starts with the placeholder. The focus listener clears it when the
        // field gains focus and restores it when the field is left empty.
        if (isWindows)
		{
			jUserid.setText(userIdDefault);
	        jUserid.addFocusListener(this);
		}
        jUseridLabel.setLabelFor(jUserid);
               
        jPassword = new JPasswordField((String) null);
        jPassword.setFocusable(true);
        jPassword.setFont(font);
        jPassword.setPreferredSize(new Dimension(COLUMN2_WIDTH, TEXT_FIELD_HEIGHT));
        jPassword.setHorizontalAlignment(JTextField.LEFT);
        jPassword.setOpaque(true);
        jPasswordLabel.setLabelFor(jPassword);

        JPanel col2 = new JPanel();
        col2.setLayout(new BoxLayout(col2, BoxLayout.Y_AXIS));
        col2.setBackground(background);
        col2.setPreferredSize(new Dimension(COLUMN2_WIDTH, gridHeight));
        if (isWindows)
        {
            col2.add(jInstance);
            col2.add(Box.createRigidArea(new Dimension(0, 5)));            
        }
        col2.add(jUserid);
        col2.add(Box.createRigidArea(new Dimension(0, 5)));                    
        col2.add(jPassword);

        JPanel grid1 = new JPanel();
        grid1.setLayout(new BoxLayout(grid1, BoxLayout.X_AXIS));
        grid1.setBackground(background);        
        grid1.add(col1);
        grid1.add(Box.createRigidArea(new Dimension(2, gridHeight)));            
        grid1.add(col2);
        
        add(grid1);
        
        add(Box.createRigidArea(new Dimension(0, 8)));            

        JTextArea jNote = new JTextArea(sshNote);
        jNote.setFocusable(false);
        jNote.setLineWrap(true);
        jNote.setWrapStyleWord(true);
        jNote.setFont(font);
        jNote.setBackground(background);
        jNote.setPreferredSize(new Dimension(400, 4 * TEXT_FIELD_HEIGHT));
        jNote.setOpaque(true);
        
        add(jNote);
		
	      // If this is an upgrade, we can popuplate the Userid field
	      // from the Upgrade Status Vector.  However, note that we can 
	      // only do this the first time that we load this panel during
	      // the upgrade session (since the status vector has no use after
	      // that)
	      
	      if (isUpgrade && proxy.substitute("$NextPhase$").equals("Load"))
	      {
	    	  UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();
	    	  if (us != null)
	    	  {
		    	  String userid = us.getInstanceUser();
		    	  sdb.Trace("Instance user from Upgrade Status is " + userid);
		    	  if (userid != null)
		    	  {
		    		  jUserid.setText(userid);
		    		  jUserid.setEnabled(false);
		    	  }
	    	  }
	      }

		  sdb.Trace("exit");
	}

	/**
	 * Always returns true, even when validation fails. The outcome travels through $ValidateUser$,
	 * and rc only decides which later checks run.
	 */
	@Override
	public boolean okToContinue()
	{
		sdb.Trace("enter");
		int rc = 0;
		boolean domainUser = false;
		boolean clusters = false;

		// Get the User ID provided and verify that it is not all blanks
		String userid = jUserid.getText();
		if (userid == null)
		{
			userid = "";
		}
		else
		{
			userid = userid.trim();
		}
		
		// Obtain the password from the password field
		char[] pw = jPassword.getPassword();
	    
		// State is the current state of the user ID.  Initialize to OK.
		
		proxy.setVariable("$CLUSTER_TSM$", "No");
		// Start from OK on every call. Each failure branch below overwrites it with a single
		// reason.
		proxy.setVariable("$ValidateUser$", "OK");
		
		// On Windows the placeholder text counts as an empty user ID, because focusLost puts it
		// back whenever the field is left blank.
		if ((userid.length() == 0) || (isWindows && userid.equals(userIdDefault)))
		{
			proxy.setVariable("$ValidateUser$", "UserMissing");
			rc = -1;
		}
		else if (userid.equals("root"))
		{
			proxy.setVariable("$ValidateUser$", "RootNotAllowed");
			rc = -1;
		}
		else if ( userid.contains(" ") )
		{
			proxy.setVariable("$ValidateUser$", "SpacesNotAllowed");
			rc = -1;
		}	
		else if ((pw == null) || (pw.length == 0))
		{
			proxy.setVariable("$ValidateUser$", "PwMissing");
			rc = -1;
		}
		else
		{
			switch (sdb.validateUserForDB2(userid))
			{
			case RC_OK:
				
				// User may be valid so lets try to connect with it (which
				// will also cause validation of the password)
				
				switch (sdb.connectAsUser(userid, pw))
				{
				case RC_OK:
					// Good to go!
					proxy.setVariable("$inst_userid$", userid);
					break;
				// Both of these codes are reported as a missing HOME directory.
				case RC_INSUFFICIENT_AUTH:
				case RC_DIRECTORY_NOT_FOUND:
					// No HOME directory
					proxy.setVariable("$ValidateUser$", "NoHome");
					// rc is 202 here, not -1. It is still nonzero, so the Windows instance step,
					// the home-directory check and $inst_dir$ are all skipped.
					rc = RC_DIRECTORY_NOT_FOUND;
					break;
				default:
					// Something else wrong (maybe incorrect password)
					proxy.setVariable("$ValidateUser$", "CantConnect");
					rc = -1;
					break;
				}
				break;
			case RC_DB2_INVALID_USERID:
				// Invalid user ID
				proxy.setVariable("$ValidateUser$", "InvalidUser");
				rc = -1;
				break;
			case RC_DB2_INVALID_GROUP:
				// Invalid group name
				proxy.setVariable("$ValidateUser$", "InvalidGroup");
				rc = -1;
				break;
			default:
				// Some other error
				proxy.setVariable("$ValidateUser$", "InvalidUser");
				rc = -1;
				break;
			}
		}
			
		// If the windows DB2 instance name is specified then we should use it
		// and register it in the DB2 Registry. Note that this will cause an
		// error if the instance name is already taken.
		
		if ((rc == 0) && isWindows)
		{
			String instName = jInstance.getText();
			if (instName == null)
			{
				instName = "";
			}
			else
			{
				instName = instName.trim();
			}

			sdb.Trace("Instance name is " + instName);
			
			if (userid.indexOf("\\") > 0)
			{
			    // The regex "\\\\" matches one literal backslash. For "DOM\bob" the parts are
			    // "DOM" and "bob".
			    String[] parts = userid.split("\\\\");
			    if (!parts[0].equals("."))
			    {
			        domainUser = true;
			    }
			}
			
			if (instName.length() == 0)
			{
				sdb.Trace("Instance name is empty");
				proxy.setVariable("$ValidateUser$", "InstNameMissing");
				rc = -1;
			}
			else
			{ 
			    if (domainUser)
			    {
			        // The cluster check runs only for domain users, so clusters stays false for
			        // local accounts.
			        clusters = WinClusterInfo.isClusterEnvironment();                
			    }
			    
			    sdb.Trace("Cluster environment?: " + clusters);
			    sdb.Trace("Domain User? " + domainUser);
			    sdb.Trace("Cluster_TSM: " + proxy.substitute("$CLUSTER_TSM$"));
			    
				rc = sdb.setInstanceName(instName);
				switch (rc)
				{
				case RC_OK:
					// O.K. let's carry on
					proxy.setVariable("$inst_name$", instName);
					if (clusters && domainUser)
					{
					    proxy.setVariable("$NEW_CLUSTER_ENV$", "YES");
					}
					break;
		 		// rc stays 310 here, so the later home-directory and instance-dir steps are
		 		// skipped. The typed name is still stored in $inst_name$.
		 		case RC_INVALID_INSTANCE_NAME:
		 			// Invalid Instance name (keep it)
		 			sdb.Trace("Instance name is invalid: " + instName);
		 			proxy.setVariable("$inst_name$", instName);
					proxy.setVariable("$ValidateUser$", "InvalidInstanceName");
					break;
		        case RC_TSM_INSTANCE_ALREADY_EXISTS: // Instance exists - check for both new install and upgrade scenario	    	   
		            if ( !isUpgrade && clusters && domainUser )
		            {
		                // Need to ask if they would like to cluster
		                sdb.Trace("Need to ask if they would like to cluster");
		                proxy.setVariable("$inst_name$", instName);
		                proxy.setVariable("$RECLUSTER_TSM$", "Yes");
		            }			        
		            else if ( (upgradeInstKey != null) && upgradeInstKey.equals(instName) )
		            {
		                // They already have an instance associated to this
		                // installation ID.  There is nothing wrong.
		                if ( clusters )
		                {
		                    // Need to bounce things
		                    proxy.setVariable("$NEW_CLUSTER_ENV$", "YES");
		                    
		                }
		            }
		            else 
		            {
		                // They already have an instance but it is not associated to
		                // their installation ID.
						proxy.setVariable("$inst_name$", instName);
						proxy.setVariable("$ValidateUser$", "InstanceExists");
						if ( clusters )
						{
						    // Need to bounce things
						    proxy.setVariable("$NEW_CLUSTER_ENV$", "YES");
						    
						}
		            }
		            // Every instance-exists case is reset to 0, so validateHomeDirectory still
		            // runs. The result is reported through $ValidateUser$ when it is set to
		            // InstanceExists.
		            rc = 0;
		            break;
		 		default:
		 			// Some other error 
					proxy.setVariable("$ValidateUser$", Integer.toString(rc));
					break;
				}
			}
		}
		
		sdb.Trace("Cluster_TSM: " + proxy.substitute("$CLUSTER_TSM$"));
		sdb.Trace("Checkpoint, $ValidateUser$ is " + proxy.substitute("$ValidateUser$") + ", rc is " + rc);
		    
		if (rc == 0)
		{		    
			// Validate the home directory of the instance user
			rc = sdb.validateHomeDirectory();
			sdb.Trace("rc from validateHomeDirectory was " + rc);
			
			switch (rc)
			{
			case RC_OK:
		    	break;
			
			case RC_INVALID_DIRECTORY:
				// invalid home directory or home dir doesn't exist
				proxy.setVariable("$ValidateUser$", "NoHome");
				rc = -1;
				break;

			case RC_DB2_INCONSISTENT_INSTANCE:

				// Inconsistent state.

				proxy.setVariable("$ValidateUser$", "Inconsistent");
				rc = -1;
				break;

		    case RC_DB2_DB2ILIST_FAILED:
		    	// DB2 error
				proxy.setVariable("$ValidateUser$", "DB2Error");
				rc = -1;
				break;
		    	
			case RC_DB2_DATABASE_ALREADY_EXISTS:
				// DB2 DB already exists: at the Load phase of an upgrade it is the one that the
				// upgrade made, in the instance directory that its status holds
				UpgradeStatus us = UpgradeStatusList.getInstance().getCurrent();
				if (isUpgrade && us != null && proxy.substitute("$NextPhase$").equals("Load")
						&& sdb.setInstanceDir(us.getInstanceDir()) == 0)
				{
					rc = 0;
					break;
				}
				proxy.setVariable("$ValidateUser$", "DbExists");
				rc = -1;
				break;
				
			default:
				// Unexpected return code
				proxy.setVariable("$ValidateUser$", Integer.toString(rc));
		    	rc = -1;
		    	break;
			}
		}
		
	    if (rc == 0)
	    {
	    	String instDir = sdb.getInstanceDir();
	    	sdb.Trace("Setting $inst_dir$ to " + instDir);
	    	proxy.setVariable("$inst_dir$", instDir);
	    }
		
		sdb.Trace("$ValidateUser$ is " + proxy.substitute("$ValidateUser$"));
	    sdb.Trace("exit");
	    return true;
	}
		
	@Override
	protected void SetLabels()
	{
		final String method = "SetLabels";
		String key;
		
		sdb.Trace(this, method, "enter");
		
		// This local variable hides the field. The field is set later, in initialize.
		boolean isWindows = sdb.isWindows();
		
	    sdb.Trace(this, method, "The wizard is being run in " +
	        proxy.substitute("$INSTALLER_LOCALE$"));

	    PanelTitle = proxy.getValue("InstUserPanel.PanelTitle");
	    if ((PanelTitle == null) || PanelTitle.length() == 0)
	    	sdb.Trace(this, method, "InstUserPanel.PanelTitle not found in msg file.");

	    // The PanelDesc message differs depending on the type of system.

		if (isWindows)
		{
			key = "InstUserPanel.WinPanelDesc";
		}
		else
		{
			key = "InstUserPanel.PanelDesc";
		}
		
	    PanelDesc = proxy.getValue(key);
	    if ((PanelDesc == null) || PanelDesc.length() == 0)
	    	sdb.Trace(this, method, key + " not found in msg file.");

	    // Only this label has a hard-coded fallback. The other missing messages are just traced.
	    instanceLabel = proxy.getValue("InstUserPanel.Instance");
	    if ((instanceLabel == null) || instanceLabel.length() == 0)
	    	instanceLabel = "Instance:";

	    useridLabel = proxy.getValue("InstUserPanel.Userid");
	    if ((useridLabel == null) || useridLabel.length() == 0)
	    	sdb.Trace(this, method, "InstUserPanel.Userid not found in msg file.");

	    passwordLabel = proxy.getValue("InstUserPanel.Password");
	    if ((passwordLabel == null) || passwordLabel.length() == 0)
	    	sdb.Trace(this, method, "InstUserPanel.Password not found in msg file.");

	 	// The SSHNote message differs depending on the type of system.

		if (isWindows)
		{
			key = "InstUserPanel.WinNote";
		}
		else
		{
			key = "InstUserPanel.UnixNote";
		}
		
		sshNote = proxy.getValue(key);
	    if ((sshNote == null) || sshNote.length() == 0)
	    	sdb.Trace(this, method, key + " not found in msg file.");

	    domainUserNote = proxy.getValue("InstUserPanel.DomainUserNote");
	    if ((domainUserNote == null) || domainUserNote.length() == 0)
	    	sdb.Trace("InstUserPanel.DomainUserNote not found in msg file.");

		sdb.Trace(this, method, "exit");
	}
    
    @Override
    public void focusGained(FocusEvent e)
    {
        sdb.Trace("Got Focus, cleaing field");
        // Clear the field only if it still holds the placeholder, so text the user typed is kept.
        if (jUserid.getText().equals(userIdDefault))
        {            
	        jUserid.setText("");
        }
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        sdb.Trace("Lost Focus, setting default (if blank)");
        // Put the placeholder back only when the field is left completely empty. Whitespace alone
        // is kept.
        if (jUserid.getText().equals(""))
        {            
	        jUserid.setText(userIdDefault);
        }        
    }
}
