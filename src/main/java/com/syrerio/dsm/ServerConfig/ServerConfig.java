/*
 * Configures a storage server instance on a remote host. The setters collect a server name and
 * admin credentials, and doConfig writes them as commands into Runfile.In in the instance
 * directory. A background thread then runs dsmserv with that runfile through a RemoteAccess
 * session while a ProcessMonitor is started on Runfile.Out. The constructor resolves the server
 * binary directory, file separator and Windows flag once, and every later command string depends
 * on them. After the run the thread removes the runfile, starts the server only if no failure was
 * recorded, and signals configDone with the resulting status.
 */
package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.OSResourceType;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.ConnectException;

/**
 *<ul>
 *Class ServerConfig
 *</ul>
 *<p>
 *Performs the server configuration
 *
 */
public class ServerConfig implements ServerConfigConstants {
	/**
	 * Return codes of writeConfigFile: 100 when writing the runfile throws IOException, 101 when
	 * the instance directory cannot be set on the remote session.
	 */
	public static final int RC_IO_ERROR = 100;
	public static final int RC_NO_CONNECTION = 101;
	private String instanceDir;
	private String serverName;
	private String adminName;
	private String adminPassword;
	private String serverBinDir = null;
	/**
	 * Taken from ServerDB.getInstance() when the object is built; supplies the remote sessions,
	 * the Windows flag and the Unix bin directory used below.
	 */
	private ServerDB sdb = ServerDB.getInstance();
	private char fileSep;
	private boolean isWindows = false;
	private static final String RUNFILE_FILE = "Runfile.In";
	private static final String RUNFILE_OUT = "Runfile.Out";
	/**
	 * Sources the DB2 profile and lifts the core, file-size and open-file limits before running
	 * dsmserv with Runfile.In; doConfig fills %s with serverBinDir.
	 */
	private static final String RUNFILE_CMD_UNIX = 
		". ~/sqllib/db2profile; ulimit -c unlimited; ulimit -f unlimited; ulimit -n unlimited; %s/dsmserv runfile Runfile.In";
	/**
	 * 600000 ms is ten minutes, passed as the timeout of both run calls in ConfigThread.
	 */
	private static final int RUNFILE_TIMEOUT = 600000; // 10 mins


	/**
	 * <ul>
	 * Constructor method ServerConfig
	 * </ul>
	 *<p>
	 * Perform object setup
	 * @throws RemoteAccessAuthException 
	 */
	ServerConfig(String instanceDir) throws RemoteAccessAuthException {
		final String method = "Constructor";
		Trace.trEntry(Trace.CONFIG, this, method, 
			"Instance Dir: " + instanceDir);
		// A null instanceDir throws NullPointerException here from trim.
		this.instanceDir = instanceDir.trim();
		serverName = null;
		adminName = null;
		adminPassword = null;
		
		// Fills serverBinDir, fileSep and isWindows now, so a failed host connection surfaces as
		// RemoteAccessAuthException from the constructor.
		getInstallPath();
		
		Trace.trExit(Trace.CONFIG, this, method);		
	} // Constructor


	/**
	 * <ul>
	 * Method getServerName
	 * </ul>
	 *<p>
	 * Get the server name 
	 */
	public String getServerName() {
		final String method = "getServerNamer";
		Trace.trEntry(Trace.CONFIG, this, method);		
		Trace.trExit(Trace.CONFIG, this, method, 
			"Returning: " + serverName);
		return (serverName);

	} // getServerName


	/**
	 * <ul>
	 * Method setServerName
	 * </ul>
	 *<p>
	 * Sets the server name into the ServerConfig object
 	 * @param name -- new server name
	 */
	public void setServerName(String name) {
		final String method = "setServerName";
		Trace.trEntry(Trace.CONFIG, this, method);		
		// Stored trimmed and upper-cased with the English locale, so " srv1 " becomes "SRV1"; a
		// null name throws NullPointerException.
		serverName = name.trim().toUpperCase(java.util.Locale.ENGLISH);
		Trace.trExit(Trace.CONFIG, this, method,
			"Set server name to: " + serverName );
		return;
	} // setServerName

	/**
	 * <ul>
	 * Method getAdminName
	 * </ul>
	 *<p>
	 * Get the admin name already set by setAdminName()
	 */
	public String getAdminName() {
		final String method = "getAdminName";
		Trace.trEntry(Trace.CONFIG, this, method);		
		Trace.trExit(Trace.CONFIG, this, method, 
			"Returning: " + adminName);
		return (adminName);

	} // getAdminName


	/**
	 * <ul>
	 * Method setAdminName
	 * </ul>
	 *<p>
	 * Sets the Administrator Name into the ServerConfig object
 	 * @param name -- new admin name
	 */
	public void setAdminName(String name) {
		final String method = "setAdminName";
		Trace.trEntry(Trace.CONFIG, this, method);		
		adminName = name.trim().toUpperCase(java.util.Locale.ENGLISH);
		Trace.trExit(Trace.CONFIG, this, method, 
			"Set admin name to: " + adminName);
		return;
	} // setAdminName

	/**
	 * <ul>
	 * Method setAdminPassword
	 * </ul>
	 *<p>
	 * Sets the Admin password in the ServerConfig object
 	 * @param password -- plaintext password
	 */
	public void setAdminPassword(String password) {
		final String method = "setAdminPassword";
		Trace.trEntry(Trace.CONFIG, this, method);		
		// The encrypted value is derived from adminName, so setAdminName must be called before
		// this; renaming afterwards leaves the password encrypted under the earlier name.
		adminPassword = EncryptPW.encrypt(adminName,password);
		
		Trace.trExit(Trace.CONFIG, this, method );
		return;
	} // setAdminPassword

	/**
	 * <ul>
	 * Method getInstallPath
	 * </ul>
	 *<p>
	 * Get the server install path (from the registry on Windows)
 * @throws RemoteAccessAuthException 
	 */
	private void getInstallPath() throws RemoteAccessAuthException {
		final String method = "getInstallPath";
		String key;
		RemoteAccess userRA = sdb.getUserRA();
		
		try {
			// The remote host's separator, used later to build the full path of Runfile.Out for
			// the monitor.
			fileSep = userRA.getOS().getSeparator();
			OSResourceType osrt = userRA.getOS().getOSResourceType();
			Trace.trPrintf(Trace.CONFIG, this, method,
				"OS Type: " + osrt.toString());
			if (sdb.isWindows()) {
				key = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\Path";
				// On Windows the bin directory is read from this registry value through the
				// Windows protocol session rather than from ServerDB.
				serverBinDir = ((WindowsProtocol)userRA).getRegistryKeyString(key);
				isWindows = true;
			} else {
				isWindows = false;
				serverBinDir = sdb.getServerBinDir();
			}
			return;
		} catch (ConnectException ce) {
			String msg = "Error connecting to host";
			Trace.trPrintf(Trace.CONFIG, this, method, msg);
			RemoteAccessAuthException re = new RemoteAccessAuthException(msg);
			re.fillInStackTrace();
			throw(re);
		}
		
	} // getInstallPath

	/**
	 * <ul>
	 * Method setInstanceDir
	 * </ul>
	 *<p>
	 * Sets the new instance directory 
 	 * @param iDir -- new instance directory
	 */
	protected void setInstanceDir(String iDir) {
		final String method = "setInstanceDir";
		Trace.trEntry(Trace.CONFIG, this, method );		 			
		// A null argument leaves the previous instance directory unchanged.
		if (iDir != null) {
			instanceDir = new String(iDir.trim());
		}
		Trace.trExit(Trace.CONFIG, this, method );		 			
		return;
	} // setInstanceDir

	/**
	 * <ul>
	 * Method writeConfigFile
	 * </ul>
	 *<p>
	 * Write out the new Runfile.In
	 */
	
	private int writeConfigFile() {
		final String method = "writeConfigFile";
		BufferedWriter writer = null;
		int rc = 0;
		RemoteAccess userRA = sdb.getUserRA();
		
		Trace.trEntry(Trace.CONFIG, this, method);		 			
		
		try {
			Trace.trPrintf(Trace.CONFIG, this, method,
				"Setting current directory to " + instanceDir);
			// Runfile.In is opened by relative name, so the session must first be in the instance
			// directory; any failure gives 101 and skips writing.
			userRA.setCurrentDirectory(instanceDir);

		} catch (Exception ce) {
			Trace.trFFDC(Trace.CONFIG, this, method, ce);
			rc = RC_NO_CONNECTION;
		}

		if (rc == 0) {
			try {
				Trace.trPrintf(Trace.CONFIG, this, method,
					"Opening runfile Runfile.In");
				// Opened without append, so an earlier Runfile.In is overwritten.
				writer = new BufferedWriter(
						(userRA.getFileWriter(RUNFILE_FILE, false))); //true/false = append
				// Each command is written only when its values are set, so with nothing set the
				// file is empty. Example: SRV1 and admin ADMIN give SET SERVERNAME SRV1, REGISTER
				// ADMIN ADMIN ENCPASSWORD=..., then GRANT AUTH ADMIN CL=SYS.
				if (serverName != null) {
					writer.write("SET SERVERNAME " + serverName);
					writer.newLine();
				}
				// Both the name and the encrypted password are needed; with either missing no
				// admin is registered or granted CL=SYS.
				if (adminName != null && adminPassword != null) {
					writer.write("REGISTER ADMIN " + adminName + 
								 " ENCPASSWORD=" + adminPassword);
					writer.newLine();
					writer.write("GRANT AUTH " + adminName + " CL=SYS");
					writer.newLine();
				}
				writer.flush();
				writer.close();
				Trace.trPrintf(Trace.CONFIG, this, method,
					"Closed runfile Runfile.In");
			} catch (IOException ioe) {
				Trace.trFFDC(Trace.CONFIG, this, method, ioe);
				rc = RC_IO_ERROR;
			}
		}
		Trace.trExit(Trace.CONFIG, this, method, "rc " + rc );		 			
		return rc;
	} // writeConfigFile


	/**
	 * <ul>
	 * Method doConfig
	 * </ul>
	 *<p>
	 * Execute the server configuration
	 * @param decoder 
	 * @param sn 	  
	 */
	public void doConfig(StatusNotifier sn, java.nio.charset.CharsetDecoder decoder) {
		final String method = "doConfig";
		String cmd;
		int rc;
		
		Trace.trEntry(Trace.CONFIG, this, method);		

		// When the runfile cannot be written no thread starts and configDone is signalled at once
		// with -1.
		if (writeConfigFile() == 0) {
			Trace.trPrintf(Trace.CONFIG, this, method, 
				"Spawning thread to do the config");
			if (isWindows) {
				// With serverBinDir C:\srv and instance X this gives: cmd /c "C:\srv\dsmserv" -k X
				// runfile Runfile.In.
				cmd = "cmd /c \"" + serverBinDir + "\\dsmserv\" -k " + 
						ServerDB.getInstance().getInstanceName() +
						" runfile " + RUNFILE_FILE;
			} else {
				cmd = String.format(RUNFILE_CMD_UNIX, serverBinDir);
			}
			// Returns before the configuration runs; its outcome is reported only through the
			// configDone event from the thread.
			new ConfigThread(this, cmd, sn, decoder).start(); 
			Trace.trPrintf(Trace.CONFIG, this, method, 
				"Config thread started");
		} else {
			rc = -1;
			sn.signalEvent("configDone", rc, "Failed to write " + RUNFILE_FILE);
		}
		Trace.trExit(Trace.CONFIG, this, method);		
	} // doConfig

	/**
	 * Runs the configuration off the caller's thread, reading instanceDir, fileSep, isWindows and
	 * sdb from the enclosing ServerConfig.
	 */
	private class ConfigThread extends Thread {
		String configCmd;
		StatusNotifier sn;
		RemoteAccess userRA;
		RemoteAccess monitorRA;
		java.nio.charset.CharsetDecoder decoder;
		public ConfigThread(ServerConfig sc, String configCmd, StatusNotifier sn, 
								java.nio.charset.CharsetDecoder decoder) {
			final String method = "Constructor";
			this.configCmd = configCmd;
			this.sn = sn;			
			this.decoder = decoder;
			 
			Trace.trEntry(Trace.CONFIG, this, method);		
			Trace.trExit(Trace.CONFIG, this, method);		
		} // Constructor
		
		public void run() {
			final String method = "run";
			ProcessMonitor monitor = null;
			ProgramOutput po = null;
			int rc;
			int configStatus = 0;
			
			Trace.trEntry(Trace.CONFIG, this, method);		

			// Output goes to Runfile.Out in the instance directory, the file handed to the
			// ProcessMonitor.
			configCmd += " >" + RUNFILE_OUT + " 2>&1"; // redirect output to a file
			
			Trace.trPrintf(Trace.CONFIG, this, method, "Issuing cmd: " + configCmd);
			
			try {
				// Two separate sessions: one blocks in run for up to ten minutes while the other
				// serves the monitor.
				userRA = sdb.makeUserConnection();
				if (userRA == null) {
					configStatus = RC_CMD_FAILED;
					Trace.trPrintf(Trace.CONFIG, this, method, 
						"Failed to create user session");
					throw new ConnectException("Failed to create user session");
				}
				userRA.setCurrentDirectory(instanceDir);
				
				monitorRA = sdb.makeUserConnection();
				if (monitorRA == null) {
					configStatus = RC_CMD_FAILED;
					Trace.trPrintf(Trace.CONFIG, this, method, 
						"Failed to create monitor session");
					throw new ConnectException("Failed to create monitor session");
				}
				monitorRA.setCurrentDirectory(instanceDir);

				// Any Runfile.Out from an earlier run is removed before the monitor starts on that
				// path.
				userRA.rm(RUNFILE_OUT, false, true);
				
				monitor = new ProcessMonitor(monitorRA, 
						instanceDir + fileSep + RUNFILE_OUT, sn, decoder);
				monitor.start(); // start status display
				
				if (isWindows) {
					po = ((WindowsProtocol)userRA).run(configCmd, instanceDir, RUNFILE_TIMEOUT, false, false) ;
				} else {
					po = userRA.run(configCmd, RUNFILE_TIMEOUT); // run command with 10 minute timeout
				}
				sdb.Trace("Stdout: " + po.getStdout());
		        sdb.Trace("Stderr: " + po.getStderr());
		        sdb.Trace("RC: " + po.getReturnCode());
		        sdb.Trace("cmd: " + po.getCommandLine());
		        
		        	
				rc = po.getReturnCode();
				Trace.trPrintf(Trace.CONFIG, this, method, "rc from config: " + rc);
				// A non-zero return code gives RC_CMD_FAILED, while any exception above gives
				// RC_CONFIG_FAILED instead.
				if (rc != 0) {
					Trace.trPrintf(Trace.CONFIG, this, method, "Config stdout: " + po.getStdout());
					Trace.trPrintf(Trace.CONFIG, this, method, "Config stderr: " + po.getStderr());
					configStatus = RC_CMD_FAILED;					
				}
			} catch (Exception ce) {
				Trace.trFFDC(Trace.CONFIG, this, method, ce);
				configStatus = RC_CONFIG_FAILED;
			}
			// The monitor is cancelled once the command has ended or failed.
			if (monitor != null) monitor.cancel();	
			try{
			// Runfile.In is deleted whatever the outcome, and errors from the delete are ignored.
			userRA.rm(RUNFILE_FILE, false, true); // Remove Runfile.In			
			}catch(Exception e){}
			// The server is started only when no failure was recorded, and before the sessions are
			// ended.
			if (configStatus == 0) startServerInBackground();
			if (userRA != null) userRA.endSession();
			userRA = null;
			if (monitorRA != null) monitorRA.endSession();
			monitorRA = null;		

			
			if (sn != null) {sn.signalEvent("configDone", configStatus);}			
			Trace.trExit(Trace.CONFIG, this, method);		
		} // run
	} // ConfigThread

	/**
	 * Starts the configured server. On Windows this is delegated to ServerDB.startWindowsService.
	 * Elsewhere it writes a one-line script running dsmserv -q in the background, makes it
	 * executable with mode 750, and runs it with the DB2 profile sourced and output sent to
	 * StArTSeRvEr.OuT. Both files are removed only when the script returns 0; every exception is
	 * only logged, so callers get no failure signal.
	 */
	public void startServerInBackground() {
		final String method = "startServerInBackground";
		String START_CMD_UNIX = serverBinDir + "/dsmserv -q &";
		String START_FILE_UNIX = "StArTSeRvEr";
		BufferedWriter writer = null;
		RemoteAccess userRA = sdb.getUserRA();

		Trace.trEntry(Trace.CONFIG, this, method, "RA: " + userRA);	
		
		if (isWindows) {
			ServerDB.getInstance().startWindowsService();
		} else {					
			try {			
				// The shared user session may have been ended earlier, so a new one is begun when
				// needed.
				if (!userRA.inSession()) userRA.beginSession();
				
				Trace.trPrintf(Trace.CONFIG, this, method, 
					"Setting current directory to " + instanceDir);
				userRA.setCurrentDirectory(instanceDir);

				// write out the startup command
				writer = new BufferedWriter(
						 (userRA.getFileWriter(START_FILE_UNIX, false)));						 
				writer.write(START_CMD_UNIX);
				writer.newLine();
				writer.flush();
				writer.close();
				userRA.chmod(START_FILE_UNIX, "750");
				Trace.trPrintf(Trace.CONFIG, this, method, 
					"Starting new server in background");
				// With fileSep '/' this is: . ~/sqllib/db2profile; ./StArTSeRvEr> StArTSeRvEr.OuT
				// 2>&1
				String cmd = ". ~/sqllib/db2profile; .".concat(String.valueOf(fileSep)).concat("StArTSeRvEr").concat(String.valueOf("> ")).concat("StArTSeRvEr.OuT 2>&1");
				ProgramOutput po = userRA.run(cmd);
				
				int rc = po.getReturnCode();
				Trace.trPrintf(Trace.CONFIG, this, method, "rc: " + rc);
		        // On failure the script and its output file stay in the instance directory and
		        // only stderr is traced.
		        if ( rc != 0 ) {
		        	Trace.trPrintf(Trace.CONFIG, this, method, "stderr: " + po.getStderr());
		        }else{
		        	userRA.rm("StArTSeRvEr", false, true);  
		        	userRA.rm("StArTSeRvEr.OuT", false, true);
		        }
		        
			} catch (Exception e) {
				Trace.trFFDC(Trace.CONFIG, this, method, e);
			} 
		}
		Trace.trExit(Trace.CONFIG, this, method);		
	} // startServerInBackground
} // ServerConfig
