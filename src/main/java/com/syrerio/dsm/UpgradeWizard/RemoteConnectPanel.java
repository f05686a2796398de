package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ConfigWizard.CommonPanel;
import com.syrerio.dsm.ConfigWizard.TSMRadioButton;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Collects the information needed to connect to the target host.
 *
 */
public class RemoteConnectPanel extends CommonPanel implements ServerConfigConstants, ChangeListener
{
	/**
	 * Describes the panel's local-or-remote choice. Errors found on Next are reported through
	 * $RemoteConnect$ rather than by blocking the wizard.
	 */
	private static final long serialVersionUID = 1L;

	// **************************************************************************
	// GUI widgets unique to this panel
	// **************************************************************************
	private TSMRadioButton jLocalButton   = null;
	private TSMRadioButton jRemoteButton  = null;
	private JTextField jHostname          = null;
	private JTextField jAdminid           = null;
	private JPasswordField jAdminpw       = null;

	// **************************************************************************
	// Info entered or selected by the user
	// **************************************************************************
	private String hostname			= null;
	private String adminid			= null;
	private char[] adminpw			= null;

	// **************************************************************************
	// GUI text translated to user's locale
	// **************************************************************************
	private String localButtonText 			= null;
	private String remoteButtonText 			= null;
	private String hostnameLabelText   			= null;
	private String adminidLabelText   			= null;
	private String adminpwLabelText   			= null;
	private String sshNoteText					= null;
	private static String panelDesc				= null;

	/**
	 * Init the panel
	 */
	protected void initialize ()
	{
	  	final String method = "initialize";
		sdb.Trace(this, method, "enter");
	  	commonInit(panelDesc);
		final int TEXT_FIELD_HEIGHT = 23;

		// **********************************************************************
		// Instantiate GUI widgets
		// **********************************************************************
		jLocalButton = new TSMRadioButton(localButtonText);
		jLocalButton.setFont(font);
		jLocalButton.setBackground(background);
		// The local button starts selected, so the host, ID and password fields start disabled to
		// match. stateChanged only runs when the remote button's state changes.
		jLocalButton.setSelected(true);
		jLocalButton.setOpaque(true);
		add(jLocalButton);

		jRemoteButton = new TSMRadioButton(remoteButtonText);
		jRemoteButton.setFont(font);
		jRemoteButton.setBackground(background);
		jRemoteButton.setSelected(false);
		jRemoteButton.setOpaque(true);
		// Only the remote button needs a listener. In a two-button group, every selection change
		// also changes the remote button's state.
		jRemoteButton.addChangeListener(this);
		add(jRemoteButton);

		// Make them act like radio buttons
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(jLocalButton);
		bg1.add(jRemoteButton);

		JLabel jHostnameLabel = new JLabel(hostnameLabelText);
		jHostnameLabel.setFont(font);
		jHostnameLabel.setBackground(background);
		jHostnameLabel.setOpaque(true);
		jHostname = new JTextField(null);
		jHostname.setFocusable(true);
		jHostname.setFont(font);
		jHostname.setPreferredSize(new Dimension(75, TEXT_FIELD_HEIGHT));
		jHostname.setHorizontalAlignment(JTextField.LEFT);
		jHostname.setOpaque(true);
		jHostnameLabel.setLabelFor(jHostname);
		JPanel Col1 = new JPanel();
		Col1.setLayout(new javax.swing.BoxLayout(Col1, javax.swing.BoxLayout.Y_AXIS));
		Col1.setBackground(background);
		Col1.add(jHostnameLabel);
		Col1.add(jHostname);

		// ****** Setup third row *****
		JLabel jAdminidLabel = new JLabel(adminidLabelText);
		jAdminidLabel.setFont(font);
		jAdminidLabel.setBackground(background);
		jAdminidLabel.setOpaque(true);
		jAdminid = new JTextField(null);
		jAdminid.setFocusable(true);
		jAdminid.setFont(font);
		jAdminid.setPreferredSize(new Dimension(75, TEXT_FIELD_HEIGHT));
		jAdminid.setHorizontalAlignment(JTextField.LEFT);
		jAdminid.setOpaque(true);
		jAdminidLabel.setLabelFor(jAdminid);
		// These rigid areas give an 8-pixel vertical gap between one label/field pair and the
		// next.
		Col1.add(Box.createRigidArea(new Dimension(0, 8)));
		Col1.add(jAdminidLabel);
		Col1.add(jAdminid);

		// ****** Setup fourth  row *****
		JLabel jAdminpwLabel = new JLabel(adminpwLabelText);
		jAdminpwLabel.setFont(font);
		jAdminpwLabel.setBackground(background);
		jAdminpwLabel.setOpaque(true);
		jAdminpw = new JPasswordField (null);
		jAdminpw.setFocusable(true);
		jAdminpw.setFont(font);
		jAdminpw.setPreferredSize(new Dimension(75, TEXT_FIELD_HEIGHT));
		jAdminpw.setHorizontalAlignment(JPasswordField.LEFT);
		jAdminpw.setOpaque(true);
		jAdminpwLabel.setLabelFor(jAdminpw);
		Col1.add(Box.createRigidArea(new Dimension(0, 8)));
		Col1.add(jAdminpwLabel);
		Col1.add(jAdminpw);

		JPanel grid = new JPanel();
		grid.setLayout(new javax.swing.BoxLayout(grid, javax.swing.BoxLayout.X_AXIS));
		grid.setBackground(background);
		// This 22-pixel spacer indents the text fields under the radio buttons.
		grid.add(Box.createRigidArea(new Dimension(22, TEXT_FIELD_HEIGHT)));
		grid.add(Col1);
		add(grid);

		// ****** Setup fifth row -- note about ssh ******
		// Add an empty line for formatting purposes
	  	add(Box.createRigidArea(new Dimension(0, 8)));
		JTextArea jNote = new JTextArea(sshNoteText);
		jNote.setFocusable(false);
	    jNote.setLineWrap(true);
	    jNote.setWrapStyleWord(true);
	    jNote.setFont(font);
	    jNote.setBackground(background);
	    // The note has a fixed 400x92 preferred size. Longer translated text wraps at word
	    // boundaries inside that box and is not grown to fit.
	    jNote.setPreferredSize(new Dimension(400, 92));
		jNote.setOpaque(true);
	    add(jNote);

		// **********************************************************************
		// Initialize panel
		// **********************************************************************
		jLocalButton.setSelected(true);
	    jHostname.setEnabled(false);
	    jAdminid.setEnabled(false);
	    jAdminpw.setEnabled(false);

		sdb.Trace(this, method, "exit");
	}

	/**
	 * Called when the state of the radio buttons changes. This method is
	 * namely to enable/disable the text fields.
	 */
	public void stateChanged(ChangeEvent e)
	{
	  	// The fields are enabled only while the remote button is selected. Returning to local
	  	// disables them but keeps any text already typed.
	  	boolean enabledState = false;
	  	
	  	// Okay to use either radio button
	  	if (jRemoteButton.isSelected())
	  		enabledState = true;
	  	
		// Turn on text fields on screen
	    jHostname.setEnabled(enabledState);
		jAdminid.setEnabled(enabledState);
		jAdminpw.setEnabled(enabledState);
	}

	/**
	 * @see com.syrerio.dsm.ConfigWizard.CommonPanel#okToContinue()
	 */
	public boolean okToContinue()
	{
	  	final String method = "okToContinue";
	  	int rc = 0;

		sdb.Trace(this, "okToContinue", "enter");
		// Starts from "OK". Each later failure overwrites this variable, so after this method runs
		// it holds the last problem found.
		proxy.setVariable("$RemoteConnect$", "OK");

		// Is this a remote upgrade?
		if (jRemoteButton.isSelected())
		{
			// Remote upgrade selected

			// Get the host, ID and password
			hostname = jHostname.getText().trim();
			adminid  = jAdminid.getText().trim();
			// getPassword hands back a char array and not a String. The array is kept in the
			// adminpw field and passed on as it is.
			adminpw  = jAdminpw.getPassword();
			
			// Let sdb know that this a remote upgrade
			sdb.setIsRemoteUpgrade(true);

			// The checks run in order (hostname, then user ID, then password), so only the first
			// missing value is reported. The hostname and ID are already trimmed, so all-blank
			// input counts as missing.
			if (hostname.length() == 0)
			{
				// Host name was not supplied
				sdb.Trace(this, "okToContinue", "Hostname not specified");
				proxy.setVariable("$RemoteConnect$", "HostnameMissing");
				rc = -1;
			}
			else if (adminid.length() == 0)
			{
				// Userid was not supplied
				sdb.Trace(this, "okToContinue", "Userid not specified");
				proxy.setVariable("$RemoteConnect$", "UseridMissing");
				rc = -1;
			}
			else if ((adminpw == null) || (adminpw.length == 0))
			{
				// Password was not supplied
				sdb.Trace(this, "okToContinue", "Password not specified");
				proxy.setVariable("$RemoteConnect$", "PasswordMissing");
				rc = -1;
			}
			else
			{
				// Got all the info, try to create connection
				rc = sdb.createUpgradeRootConnection(hostname, adminid, adminpw);
				if (rc == 0)
				{
					// Successfully connected to the remote machine
					proxy.setVariable("$InstanceHost$", hostname);
				}
				else
				{
					// Codes 100, 101 and 103 map to named $RemoteConnect$ values. Any other code
					// is stored as its decimal string, for example 102 becomes "102".
					switch (rc)
					{
						case RC_NO_REMOTE_CONNECTION:
							// Unable to connect to or authenticate with machine
							proxy.setVariable("$RemoteConnect$", "CantConnect");
							break;
						case RC_INSUFFICIENT_AUTH:
							// Connected and authenticated ok, but not admin
							proxy.setVariable("$RemoteConnect$", "NotAdmin");
							break;
						case RC_OSTYPE_MISMATCH:
							// Connected (as root), but OS not supported 
							proxy.setVariable("$RemoteConnect$", "WrongOS");
							break;
						default:
							// Unexpected error
							proxy.setVariable("$RemoteConnect$", Integer.toString(rc));
							break;
					}
				}
			}
		}
		else
		{
			// Local upgrade
			sdb.setIsRemoteUpgrade(false);
			// A failed local connection leaves $InstanceHost$ unchanged and is reported in
			// $RemoteConnect$.
			rc = sdb.createUpgradeRootConnection();
			if (rc == 0)
			{
				// Successfully connected to the local machine
				proxy.setVariable("$InstanceHost$", "");
			}
			else
			{
				proxy.setVariable("$RemoteConnect$", rc == RC_INSUFFICIENT_AUTH ? "NotAdmin" : "CantConnect");
			}
		}

		// Need to check whether the Upgrade Utility is installed
		if (rc == 0)
		{
			// This check needs the root connection created above, which is why it only runs when
			// rc is 0.
			if (!isUpgradeUtilityInstalled())
			{
				rc = RC_UPGRADE_UTILITY_NOT_INSTALLED;
				proxy.setVariable("$RemoteConnect$", "UpgradeUtilityNotInstalled");
			}
		}
		
		// Always continue; any error is reported through $RemoteConnect$
		sdb.Trace(this, "okToContinue", "exit");
		// Returning true lets the wizard move on even after an error. Later panels must read
		// $RemoteConnect$ to see whether connecting worked.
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
		PanelTitle = proxy.getValue ("RemoteConnectPanel.title");
		if ((PanelTitle == null) || (PanelTitle.length () == 0))
		{
			// Missing message keys are only traced. The field is left null or empty, and no
			// default text is supplied.
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.title not found in msg file.");
		}

		// **********************************************************************
		// Main panel description
		// **********************************************************************
		panelDesc = proxy.getValue("RemoteConnectPanel.PanelDesc");
		if ((panelDesc == null) || (panelDesc.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.PanelDesc not found in msg file.");
		}

		// **********************************************************************
		// GUI Text
		// **********************************************************************
		// Local button
		localButtonText = proxy.getValue("RemoteConnectPanel.LocalButton");
		if ((localButtonText == null) || (localButtonText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.LocalButton not found in msg file.");
		}

		// Remote button
		remoteButtonText = proxy.getValue("RemoteConnectPanel.RemoteButton");
		if ((remoteButtonText == null) || (remoteButtonText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.RemoteButton not found in msg file.");
		}

		// Hostname text label
		hostnameLabelText = proxy.getValue("RemoteConnectPanel.HostnameLabel");
		if ((hostnameLabelText == null) || (hostnameLabelText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.HostnameLabel not found in msg file.");
		}

		// Adminid text label
		adminidLabelText = proxy.getValue("RemoteConnectPanel.AdminidLabel");
		if ((adminidLabelText == null) || (adminidLabelText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.AdminidLabel not found in msg file.");
		}

		// Password text label
		adminpwLabelText = proxy.getValue("RemoteConnectPanel.AdminpwLabel");
		if ((adminpwLabelText == null) || (adminpwLabelText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel.AdminpwLabel not found in msg file.");
		}

		// Note about ssh; different for Windows and UNIX
		String note = null;
		// The note key is "RemoteConnectPanel.WinNote" on Windows and
		// "RemoteConnectPanel.UnixNote" on other platforms.
		if (sdb.isWindows())
			note = "WinNote";
		else
			note = "UnixNote";
		sshNoteText = proxy.getValue("RemoteConnectPanel." + note);
		if ((sshNoteText == null) || (sshNoteText.length() == 0))
		{
			sdb.Trace(this, "SetLabels", "RemoteConnectPanel." + note + " not found in msg file.");
		}

		sdb.Trace(this, "SetLabels", "exit");
	}
	
	/**
	 * Reports whether the upgrade utility exists on the connected host. It returns false for an
	 * unknown platform code, for a nonzero command exit code, and for an exception.
	 */
	private boolean isUpgradeUtilityInstalled()
	{

		boolean result = false;
		String cmd = null;
		
		sdb.Trace(this, "isUpgradeUtilityInstalled", "enter");
		
		// Need to use the RemoteAccess object:
		RemoteAccess ra = sdb.getUpgradeRootRA();
		
		// Different commands to check existence based on platform:
		switch (sdb.getUpgradePlatform())
		{
			case PLATFORM_AIX:
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Platform is AIX");
				// LC_ALL=C keeps the command's behavior independent of the host's locale settings.
				cmd = "LC_ALL=C lslpp -lqc tivoli.tsmupg.server";
				break;
			
			case PLATFORM_LINUX:
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Platform is Linux");
				// The backslash escapes the asterisk, so the shell passes the * wildcard through
				// to the package query instead of expanding it.
				cmd = "LC_ALL=C rpm -q TIVsm-upgrade-5.5\\*";
				break;
	
			case PLATFORM_HP:
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Platform is HP");
				cmd = "LC_ALL=C swlist -a revision TIVsmUpg\\*";
				break;
		
			case PLATFORM_SUN:
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Platform is SUN");
				cmd = "LC_ALL=C pkginfo -q TIVsmSupg";
				break;
		
			case PLATFORM_WINDOWS:
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Platform is Windows");
				// On Windows, the presence of a registry value replaces the command check. The
				// RemoteAccess object must be a WindowsProtocol here, or the cast throws.
				String regValue = sdb.getRegistryKey((WindowsProtocol)ra, 
					"SOFTWARE\\IBM\\ADSM\\CurrentVersion\\UpgradeTool",
					"Path", sdb.hostname, true);
				if (regValue != null)
					result = true;
				// A null command skips the remote-execution step below, so the registry result
				// stands.
				cmd = null;
				break;
				
			default:
				break;
		}
		
		// If cmd isn't null then execute it on the target machine to see if the
		// upgrade utility is installed
		if (cmd != null)
		{
			sdb.Trace(this, "isUpgradeUtilityInstalled", "Issuing command: " + cmd);
			try
			{
				ProgramOutput po = ra.run(cmd);
				int rc = po.getReturnCode();
				sdb.Trace(this, "isUpgradeUtilityInstalled", "rc from cmd: " + rc);
				// Exit code 0 means the package was found and 1 means it was not. Any other code
				// leaves result false and traces the command output for diagnosis.
				switch (rc)
				{
					case 0:
						result = true;
						break;
					case 1:
						result = false;
						break;
					default:
						sdb.Trace(this, "isUpgradeUtilityInstalled", "stdout: " + po.getStdout());
						sdb.Trace(this, "isUpgradeUtilityInstalled", "stderr: " + po.getStderr());
						break;
				}
			}
			catch (Exception e)
			{
				sdb.Trace(this, "isUpgradeUtilityInstalled", "Error executing command - exception received");
				sdb.Trace(this, "isUpgradeUtilityInstalled", e);
			}
		}
		sdb.Trace(this, "isUpgradeUtilityInstalled", "exit, result: " + result);
		return result;
	}
}
