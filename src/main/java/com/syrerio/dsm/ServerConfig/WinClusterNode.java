/*
 * Represents one machine of a Windows failover cluster and performs remote setup work on it
 * through one cached remote session. The remote operations get that session from getConnection,
 * which reuses it while it still answers a probe and otherwise opens a new one. Over the session
 * they run cluster and cmd command lines, copy files, and read or write registry values, tracing
 * each step through the ServerDB singleton. Cluster-wide data such as the cluster name, resource
 * group, disk resources, node list and primary node comes from WinClusterInfo.getInstance(). Most
 * operations return 0 on success or a failure constant from ServerConfigConstants, while
 * removeTSMResource and setEnv only trace their failures.
 */
package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RegistryValueType;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A single node in a windows cluster
 */
public class WinClusterNode implements ServerConfigConstants
{
	/**
	 * Host name used as the target of the remote session and passed to the ServerDB registry
	 * helpers.
	 */
	private String nodeName;
	/**
	 * Raw status value given at construction; isUp treats only 0 as up.
	 */
	private int status;
	/**
	 * Cached session shared by every method of this node; getConnection replaces it when its probe
	 * fails and leaves it null when a new session cannot be started.
	 */
	private WindowsProtocol myConnection = null;
	/**
	 * Set from outside through setIsPrimary; writeRegistryKeys copies settings from the primary
	 * only onto nodes where this is false.
	 */
	private boolean isPrimary;
	/**
	 * Prefix for the resource, service and network names built in createTsmResource and
	 * removeTSMResource.
	 */
	static final String SERVICE_BASE = "IBM Spectrum Protect ";
	/**
	 * Constructor
	 * @param name The name of the node
	 * @param status The status of the node
	 */
	public WinClusterNode (String name, int status)
	{
		this.nodeName = name;
		this.status = status;
		// A node starts as secondary until setIsPrimary(true) is called.
		this.isPrimary = false;
	}
	
	/**
	 * Get the node Name
	 * @return the name of the node
	 */
	public String getNodeName()
	{
		return this.nodeName;
	}
	
	/**
	 * Check to see if the node is up
	 * @return true if the node is up. false otherwise
	 */
	public boolean isUp()
	{
		// Any value other than 0, negative values included, counts as not up.
		return status == 0;
	}
	
	/**
	 * Check to see if this node is the primary node
	 * @return true if it is, false otherwise
	 */
	public boolean isPrimary()
	{
		return isPrimary;
	}
	
	/**
	 * Set whether this is the primary node
	 * @param b true if this is the primary node. False otherwise
	 */
	public void setIsPrimary(boolean b)
	{
		this.isPrimary = b;
	}
	
	@Override
	public String toString()
	{
		// For example, node "N1" with status 0 gives "N1 - 0 ", including the trailing space.
		return String.format("%s - %d ", nodeName, status);
	}
	
	/**
	 * Returns the cached session when it is in session and can still answer an existence check on
	 * its temp directory. Otherwise it opens a new session with the instance user's credentials.
	 * Returns null when the new session cannot be started, so callers may get null back.
	 */
	public WindowsProtocol getConnection()
	{
		ServerDB sdb = ServerDB.getInstance();
		boolean haveConnection = false;
		sdb.Trace("Entry");
		if  (myConnection != null)
		{
			// A cached session that no longer reports being in session is not ended here; it is
			// simply replaced below.
			if (myConnection.inSession())
			{
				try
				{
					// The existence check serves only as a liveness test; any exception marks the
					// session as stale.
					myConnection.exists(myConnection.getTempDir());
					sdb.Trace(" Returning existing connection");
					haveConnection = true;
				} catch (Exception e)
				{
					sdb.Trace("Creating new connection");
				}
				if(!haveConnection)
				{
					// The stale session is ended and dropped so that it cannot be handed out
					// again.
					myConnection.endSession();
					myConnection = null;
				}
			}
		}
		if (!haveConnection)
		{
			
			sdb.Trace("Attempting Windows connection");
			WindowsProtocol wp = new WindowsProtocol(sdb.getInstanceUser(), sdb.getPassword(), this.nodeName);
			
			try 
			{
				// 6 * 60 * 1000 = 360000, which is six minutes if the unit is milliseconds.
				wp.setTimeout(6 * 60 * 1000);			
				wp.beginSession();						
				// Sets the instance variable inside the session to the upper-cased instance name,
				// for example "server1" becomes "SERVER1", so that commands run later in this
				// session see it.
				wp.setEnv("DB2INSTANCE", sdb.getInstanceName().toUpperCase());
				sdb.Trace("WindowsProtocol connection established");
				myConnection = wp;
			} catch (Exception cc) {
				sdb.Trace("Exception establishing WindowsProtocol session");
				sdb.Trace(cc);
				// Clearing the cache on failure makes the next call try to connect again.
				myConnection = null;
			}
			
			
			sdb.Trace("Adding connection to the list");
			// wp is registered for cleanup even when beginSession threw, because registration
			// follows the try block.
			sdb.addConnectionToCleanup(wp);
		}
		sdb.Trace("Exit - result:" + myConnection);
		return myConnection;
	}
	
	/**
	 * Create tsm resources in this windows cluster
	 * @param sn receives error messages
	 * @return 0 (all is fine), 499(error)
	 */
	public int createTsmResource(StatusNotifier sn)
	{
		int rc = 0;
		WinClusterInfo wci = WinClusterInfo.getInstance();
		ServerDB sdb = ServerDB.getInstance();
		WindowsProtocol wp = getConnection();
		
		sdb.Trace("Entry");
		// When no cluster info exists, no command runs and 0 is returned.
		if (wci != null)
		{
			
			String groupName = wci.getTsmResourceGroup().getGroupName();
			ArrayList<WinClusterResource> tsmDisks = wci.getTsmGroupDiskResources();
			String instanceName = sdb.getInstanceName();
			
			// The dependency target is the cluster's existing database server resource when one is
			// known; otherwise it is the instance name itself.
			String db2Server = wci.hasDb2ServerResource()
						? wci.getDb2ServerResource().getResourceName()
						: instanceName;
		
			// For instance SERVER1, the resource name is SERVICE_BASE + "SERVER1 Group Server",
			// the service name is SERVICE_BASE + "SERVER1", and the network name is SERVICE_BASE +
			// "SERVER1 Network Name".
			String resourceName = SERVICE_BASE + instanceName + " Group Server";	
			String serviceName = SERVICE_BASE + instanceName;
			String netName = SERVICE_BASE + instanceName + " Network Name";			
			String instanceDir =  sdb.getInstanceDir();
			// For example, instance directory D:\inst gives D:\inst\console.log.
			String consoleLog = instanceDir + "\\console.log";
			String clusterName = wci.getClusterName();
			String cmd= "";
			
			sdb.Trace("group: " +  groupName);		
			sdb.Trace("net: " + netName);		
			sdb.Trace("db2Server: " + db2Server);	
			sdb.Trace("instName: " + instanceName);
			sdb.Trace("resName: " + resourceName);			
			sdb.Trace("svcName: " + serviceName);			
			sdb.Trace("instDir: " + instanceDir);    
			sdb.Trace("consoleLog: " + consoleLog);		
			sdb.Trace("clusterName: " + clusterName);
						
			try
			{
				sdb.Trace("Create the resource type ");
				cmd = String.format("cmd /c cluster %s resourcetype \"TSM Server\" /create /DLL:tsmsvrrscX64.dll /type:\"TSM Server\"", clusterName);
				sdb.Trace(cmd);
				ProgramOutput po = wp.run(cmd, null, 0, false, false);		
				rc = po.getReturnCode();
				sdb.Trace("RC: " + rc);
				if (rc == 0x000000b7)	//already exists is fine
				{
					rc = 0;
				}
				
				// Any other nonzero code sends the command, its output and its code to sn, and rc
				// becomes RC_CMD_FAILED.
				if (rc != 0)
				{
					sdb.Trace("Failed to create tsm resource type");
					sdb.Trace("Cmd: " + cmd);
					sdb.Trace(po.getStdout());
					sdb.Trace(po.getStderr());
					sdb.Trace("rc:" + rc);
					sn.addMessage("Error occurred while issueing command:\r\n");
					sn.addMessage(cmd + "\r\n");
					sn.addMessage(po.getStdout() + "\r\n");
					sn.addMessage(po.getStderr() + "\r\n");
					sn.addMessage("RC: " + rc);
					rc = RC_CMD_FAILED;
				}
			} 
			catch (Exception e)
			{
				sdb.Trace(e);
				rc = RC_CMD_FAILED;
			}
			
			try
			{
				// SystemRoot is read from the remote node; if it is unset, C:\Windows is used.
				String winDir = wp.getEnvValue("SystemRoot");
				if (winDir == null)
				{
					winDir = "C:\\Windows";
				}
				
				sdb.Trace("Windir: " + winDir);				
				sdb.Trace("register the resource type ");
				// With the default Windows directory this registers
				// C:\Windows\cluster\tsmsvrrscexX64.dll as the cluster admin extension.
				cmd = String.format("cmd /c cluster %s /regadminext:\"%s\"", clusterName, winDir + "\\cluster\\tsmsvrrscexX64.dll");
				sdb.Trace(cmd);
				ProgramOutput po = wp.run(cmd, null, 0, false, false);		
				rc = po.getReturnCode();
				sdb.Trace("RC: " + rc);
							
				if (rc != 0)
				{
					sdb.Trace("Failed to register tsm resource type");
					sdb.Trace("Cmd: " + cmd);
					sdb.Trace(po.getStdout());
					sdb.Trace(po.getStderr());
					sdb.Trace("rc:" + rc);
					sn.addMessage("Error occurred while issuing command:\r\n");
					sn.addMessage(cmd + "\r\n");
					sn.addMessage(po.getStdout() + "\r\n");
					sn.addMessage(po.getStderr() + "\r\n");
					sn.addMessage("RC: " + rc);
					rc = RC_CMD_FAILED;
				}
			} 
			catch (Exception e)
			{
				sdb.Trace(e);
				rc = RC_CMD_FAILED;
			}
			
			try
			{
				sdb.Trace("Create the resource");
				cmd = String.format("cmd /c cluster %s resource \"%s\" /create /group:\"%s\" /type:\"TSM Server\"", clusterName, resourceName, groupName);
				sdb.Trace(cmd);
				// Runs with the instance directory as the working directory, as do the dependency
				// and property steps that follow.
				ProgramOutput po = wp.run(cmd, instanceDir, 0, false, false);		
				rc = po.getReturnCode();
				sdb.Trace("RC: " + rc);
				
				if (rc != 0)
				{
					sdb.Trace("Failed to create tsm resource");
					sdb.Trace("Cmd: " + cmd);
					sdb.Trace(po.getStdout());
					sdb.Trace(po.getStderr());
					sdb.Trace("rc:" + rc);
					sn.addMessage("Error occurred while issuing command:\r\n");
					sn.addMessage(cmd + "\r\n");
					sn.addMessage(po.getStdout() + "\r\n");
					sn.addMessage(po.getStderr() + "\r\n");
					sn.addMessage("RC: " + rc);
					rc = RC_CMD_FAILED;
				}
			} 
			catch (Exception e)
			{
				sdb.Trace(e);
				rc = RC_CMD_FAILED;
			}
			
			// The steps from here on run only while rc is still 0, so the first failing dependency
			// or property step skips all later ones. The three steps above each run regardless.
			if (rc == 0)
			{
				try
				{
					sdb.Trace("Add network as dependent");
					cmd = String.format("cmd /c cluster %s resource \"%s\" /adddep:\"%s\"", clusterName, resourceName, netName);
					sdb.Trace(cmd);
					ProgramOutput po = wp.run(cmd, instanceDir, 0, false, false);		
					rc = po.getReturnCode();
					sdb.Trace("RC: " + rc);
					// As in the resource-type step, this return code is mapped to success before
					// the failure check.
					if (rc == 0x0000138b)	//already exists is fine
					{
						rc = 0;
					}
					
					if (rc != 0)
					{
						sdb.Trace("Failed to add network name as dependency");
						sdb.Trace("Cmd: " + cmd);
						sdb.Trace(po.getStdout());
						sdb.Trace(po.getStderr());
						sdb.Trace("rc:" + rc);
						sn.addMessage("Error occurred while issuing command:\r\n");
						sn.addMessage(cmd + "\r\n");
						sn.addMessage(po.getStdout() + "\r\n");
						sn.addMessage(po.getStderr() + "\r\n");
						sn.addMessage("RC: " + rc);
						rc = RC_CMD_FAILED;
					}				
				} 
				catch (Exception e)
				{
					sdb.Trace(e);
					rc = RC_CMD_FAILED;
				}
			}
			
			if (rc == 0)
			{
				try
				{
					sdb.Trace("Add db2 as dependent");
					cmd = String.format("cmd /c cluster %s resource \"%s\" /adddep:\"%s\"", clusterName, resourceName, db2Server);
					sdb.Trace(cmd);
					ProgramOutput po = wp.run(cmd, instanceDir, 0, false, false);		
					rc = po.getReturnCode();
					sdb.Trace("RC: " + rc);
					if (rc == 0x0000138b)	//already exists is fine
					{
						rc = 0;
					}
					
					if (rc != 0)
					{
						sdb.Trace("Failed to add db2 Server as dependency");
						sdb.Trace("Cmd: " + cmd);
						sdb.Trace(po.getStdout());
						sdb.Trace(po.getStderr());
						sdb.Trace("rc:" + rc);
						sn.addMessage("Error occurred while issuing command:\r\n");
						sn.addMessage(cmd + "\r\n");
						sn.addMessage(po.getStdout() + "\r\n");
						sn.addMessage(po.getStderr() + "\r\n");
						sn.addMessage("RC: " + rc);
						rc = RC_CMD_FAILED;
					}				
				} 
				catch (Exception e)
				{
					sdb.Trace(e);
					rc = RC_CMD_FAILED;
				}
			}

			if (rc == 0)
			{
				try
				{
					sdb.Trace("add disks as dependents");
					// Each disk in the resource group becomes a dependency. The loop stops at the
					// first failure, so later disks are not attempted. An empty disk list leaves
					// rc at 0.
					Iterator diskIter = tsmDisks.iterator();
					WinClusterResource wcr;
					while (diskIter.hasNext())
					{
						wcr = (WinClusterResource)diskIter.next();
					
						cmd = String.format("cmd /c cluster %s resource \"%s\" /adddep:\"%s\"", clusterName, resourceName, wcr.getResourceName());
						sdb.Trace(cmd);
						ProgramOutput po = wp.run(cmd, instanceDir, 0, false, false);		
						rc = po.getReturnCode();
						sdb.Trace("RC: " + rc);
						if (rc == 0x0000138b)	//already exists is fine
						{
							rc = 0;
						}
					
						if (rc != 0)
						{
							sdb.Trace("Failed to add " + wcr.getResourceName() + " as dependency");
							sdb.Trace("Cmd: " + cmd);
							sdb.Trace(po.getStdout());
							sdb.Trace(po.getStderr());
							sdb.Trace("rc:" + rc);
							sn.addMessage("Error occurred while issuing command:\r\n");
							sn.addMessage(cmd + "\r\n");
							sn.addMessage(po.getStdout() + "\r\n");
							sn.addMessage(po.getStderr() + "\r\n");
							sn.addMessage("RC: " + rc);
							rc = RC_CMD_FAILED;
							break;
						}
					}	
				} 
				catch (Exception e)
				{
					sdb.Trace(e);
					rc = RC_CMD_FAILED;
				}
			}
		
			
			if (rc == 0)
			{
				try
				{
					sdb.Trace("Set properties");
					// The private properties written are the service name, ServerKey set to the
					// instance name, the console log path, and LogToFile=1.
					cmd = String.format("cmd /c cluster %s resource \"%s\" /privprop service=\"%s\" ServerKey=\"%s\" ConsoleLogFile=\"%s\" LogToFile=1", clusterName, resourceName, serviceName, instanceName, consoleLog);
					sdb.Trace(cmd);
					ProgramOutput po = wp.run(cmd, instanceDir, 0, false, false);		
					rc = po.getReturnCode();
					sdb.Trace("RC: " + rc);
							
					if (rc != 0)
					{
						sdb.Trace("Failed to set tsm resource properties");
						sdb.Trace("Cmd: " + cmd);
						sdb.Trace(po.getStdout());
						sdb.Trace(po.getStderr());
						sdb.Trace("rc:" + rc);
						sn.addMessage("Error occurred while issuing command:\r\n");
						sn.addMessage(cmd + "\r\n");
						sn.addMessage(po.getStdout() + "\r\n");
						sn.addMessage(po.getStderr() + "\r\n");
						sn.addMessage("RC: " + rc);
						rc = RC_CMD_FAILED;
					}
				} 
				catch (Exception e)
				{
					sdb.Trace(e);
					rc = RC_CMD_FAILED;
				}
			}
		}
		// Returns 0, or RC_CMD_FAILED as set by the last step that ran.
		return rc;
	}
	


	/**
	 * Copies the two cluster DLLs from the server install path, read from this node's registry,
	 * into the cluster folder under the Windows directory. It then copies the plugin DLL into the
	 * server plugin directory. Each copy runs only if the previous one returned 0. On success it
	 * records the PTFLevel value under the ClusterDll name, which tsmDllsNeedUpdate later compares
	 * against PTFLevel.
	 */
	public int copyTSMDlls()
	{
		WindowsProtocol wp = getConnection();
		int rc = 0;
		
		ServerDB sdb = ServerDB.getInstance();
		String keyBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server";
		String clusterVal = "ClusterDll";
		String db2plugin = sdb.getServerBinDir() + "\\dsmdb2pw64.dll";
		String pluginTarget = sdb.getServerTsmDir() + "\\db2\\security\\plugin\\IBM\\server";
		sdb.Trace("Entry for " + this.nodeName);
		
		try
		{
			String dllPath = sdb.getRegistryKey(wp, keyBase, "Path", getNodeName(), true);
			
			String tsmDllSource = dllPath + "\\" + tsmClusterDllName;
		
			String tsmExtDllSource = dllPath + "\\" + tsmClusterExDllName;
		
			String winDir = wp.getEnvValue("SystemRoot") == null ? "C:\\Windows" : wp.getEnvValue("SystemRoot");
		
			String tsmDllTarget = winDir + "\\cluster";
			String tsmExtDllTarget = winDir + "\\cluster";
			// The target is a directory; copyFile creates it when it does not exist.
			rc = copyFile( tsmDllSource, tsmDllTarget);  
			
			if (rc == 0)
			{
				rc = copyFile(tsmExtDllSource, tsmExtDllTarget);
			}
			
			if (rc == 0)
			{
				// The plugin is copied from the server bin directory into the server directory's
				// plugin subfolder.
				rc = copyFile(db2plugin, pluginTarget);
			}
		}
		catch (Exception e)
		{			
			sdb.Trace(e); 
			sdb.Trace("An exception occurred");
			// An exception while reading the registry or copying skips the registry update below.
			rc = RC_CMD_FAILED;
		}
		
		if (rc == 0)
		{
			try
			{
				sdb.Trace("Setting " + clusterVal);
				String ptfLevel = sdb.getRegistryKey(wp, keyBase, "PTFLevel", getNodeName(),false);
				// The ClusterDll value is written only when PTFLevel is non-empty. Failures in
				// this block are only traced and do not change rc.
				if (ptfLevel != null && !ptfLevel.equals(""))
				{
					wp.setRegistryValue(keyBase + "\\" + clusterVal, ptfLevel, RegistryValueType.EXPAND_SZ);
				}
				
				sdb.Trace("Updated " + clusterVal + " to " + ptfLevel);
			} 
			catch (Exception e)
			{
				sdb.Trace("Got an exception while updating the registry value ");
				sdb.Trace(e);
			}
		}
		return rc;
	}
	
	
	/**
	 * Copies one file into a target directory using cmd copy /B /Y (binary copy, overwrite without
	 * prompting), creating the directory first when it is absent. Both paths are quoted so that
	 * spaces in them are handled. Returns the copy command's return code, or RC_CMD_FAILED on an
	 * exception.
	 */
	private int copyFile(String source, String target)
	{
		int rc = 0;
		WindowsProtocol wp = getConnection();
		ServerDB sdb = ServerDB.getInstance();		
		ProgramOutput po = null;
		
		try
		{
			if (! wp.exists(target))
			{
				wp.mkDirs(target);
			}	
			sdb.Trace("Copying " + source + " to " + target);
			po = wp.run("cmd /c copy /B /Y \"" + source + "\" \"" + target + "\"");
			rc = po.getReturnCode();
			if (po.getReturnCode() != 0)
			{
				sdb.Trace("Error copying file");
				sdb.Trace(po.getCommandLine());
				sdb.Trace(po.getStdout());
				sdb.Trace(po.getStderr());				
			}
			else
			{
				sdb.Trace("Copy of file " + source + " worked\n");					
			}
		} 
		catch (Exception e)
		{
			sdb.Trace("Error copying file " + source);
			sdb.Trace(e);
			rc = RC_CMD_FAILED;
		}
		return rc;
	}
	
	public boolean tsmDllsNeedUpdate()
	{
		WindowsProtocol wp = getConnection();
		ServerDB sdb = ServerDB.getInstance();
		String keyBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server";
		String clusterVal = "ClusterDll";
		String ptfLevelVal = "PTFLevel";
		
		String winDir = "";
		boolean result = false;
		int clusterVer = 0;
		int clusterRel = 0;
		int ptfVer = 0;
		int ptfRel = 0;
			
		// Both registry values are read before the try block, so they are outside its exception
		// handling.
		String currentVRMF = sdb.getRegistryKey(wp, keyBase, clusterVal, getNodeName(), false);
		String ptfLevel = sdb.getRegistryKey(wp, keyBase, ptfLevelVal, getNodeName(), false);
		try
		{
			
			winDir = wp.getEnvValue("SystemRoot");
			if (winDir == null)
			{
				winDir = "C:\\Windows";
			}	
			sdb.Trace("Windir: " + winDir);
			
			// The file checks look in the Cluster folder under the Windows directory, where
			// copyTSMDlls places the DLLs.
			String tsmDll = winDir + "\\" + "Cluster\\" + tsmClusterDllName;
		
			String tsmExtDll = winDir + "\\" + "Cluster\\" + tsmClusterExDllName;
		
			String plugin = sdb.getServerTsmDir() + "\\db2\\security\\plugin\\IBM\\server\\dsmdb2pw64.dll";
		
			sdb.Trace("DLL1: " + tsmDll);
			sdb.Trace("DLL2: " + tsmExtDll);
			sdb.Trace("Plugin: " + plugin);
			
			
			// The checks stop at the first missing file.
			if (!wp.exists(tsmDll))
			{ 
				sdb.Trace(tsmDll + " does not exist");
				result = true;
			}
			else if (!wp.exists(tsmExtDll))
			{
				sdb.Trace(tsmExtDll + " does not exist");
				result = true;
			}
			else if (!wp.exists(plugin))
			{
				sdb.Trace(" db2 plugin missing");
				result = true;
			}

		} 
		catch (Exception e)
		{
			sdb.Trace("Got an exception trying to check for files ");
			sdb.Trace(e);
			result = true;  //got an exception.  Assume it needs to be updated so we can possibly detect errors
		}
		
		// A null, empty or dotless ClusterDll value forces an update before any version is
		// compared.
		if (!result && (currentVRMF == null || currentVRMF.equals("") || currentVRMF.indexOf(".") < 0))
		{
			result = true;
		}
		else
		{
			try
			{
				clusterVer = Integer.parseInt(currentVRMF.split("[.]")[0]);
				clusterRel = Integer.parseInt(currentVRMF.split("[.]")[1]);
			} 
			catch (Exception e)
			{
				sdb.Trace("Failed parsing VR for cluster dlls.  " + currentVRMF); 
				sdb.Trace(e);
				result = true;  //got an exception.  Assume it needs to be updated so we can possibly detect errors
			}
		}
		
		// PTFLevel is checked and split the same way as ClusterDll.
		if (!result && (ptfLevel == null || ptfLevel.equals("") || ptfLevel.indexOf(".") < 0))
		{
			result = true;
		}
		else
		{
			try
			{
				ptfVer = Integer.parseInt(ptfLevel.split("[.]")[0]);
				ptfRel = Integer.parseInt(ptfLevel.split("[.]")[1]);
			} 
			catch (Exception e)
			{
				sdb.Trace("Failed parsing ptfLevel.  " + ptfLevel);
				sdb.Trace(e);
				result = true;  //got an exception.  Assume it needs to be updated so we can possibly detect errors
			}
		}

		if (!result)
		{
			// The version is compared first, and the release only when the versions are equal. A
			// higher ClusterDll version therefore returns false whatever the releases are.
			if (clusterVer < ptfVer)
			{
				result = true;
			}
			else if (clusterVer == ptfVer)
			{
				if (clusterRel < ptfRel)
				{
					result = true;
				} 
			}
		}
		
		return result;
	}
	

	
	/**
	 * Deletes the resource type from the cluster. Returns the command's return code, or 499 when an
	 * exception is traced.
	 */
	public int deleteTsmResourceType()
	{
		WindowsProtocol wp = getConnection();
		int rc = 0;
		
		ServerDB sdb = ServerDB.getInstance();
		sdb.Trace("Entry for " + this.nodeName);
		try
		{			
			String winDir = wp.getEnvValue("SystemRoot");
			if (winDir == null)
			{
				winDir = "C:\\Windows";
			}
			sdb.Trace("Windir: " + winDir);
						
			// The cluster folder is used as the working directory both for the session and for the
			// run call.
			wp.setCurrentDirectory(winDir + "\\cluster");
			ProgramOutput po = wp.run("cmd /c cluster resourcetype \"TSM Server\" /delete", winDir + "\\cluster",0,false,false);		
			
			rc = po.getReturnCode();
			if (rc != 0)
			{
				sdb.Trace("ResourceType delete Failed");
			}
			else
			{
				sdb.Trace("ResourceType delete succeeded");
			}
			// Output is traced whether the delete succeeded or failed.
			sdb.Trace(po.getStderr());
			sdb.Trace(po.getStdout());			
		}
		catch (Exception e)
		{			
			sdb.Trace(e); 
			rc = RC_CMD_FAILED;
		}		
		sdb.Trace("Exit Rc:" + rc);
		return rc;	
	}
	
	/**
	 * Silently unregisters the extension DLL with regsvr32 /s /u after changing into the cluster
	 * folder, so the bare file name resolves there. Returns the command's return code, or
	 * RC_CMD_FAILED on an exception.
	 */
	public int unRegisterDll()
	{
		WindowsProtocol wp = getConnection();
		int rc = 0;
		
		ServerDB sdb = ServerDB.getInstance();
		sdb.Trace("Entry for " + this.nodeName);
		try
		{			
			String winDir = wp.getEnvValue("SystemRoot");
			if (winDir == null)
			{
				winDir = "C:\\Windows";
			}
			sdb.Trace("Windir: " + winDir);
			
			ProgramOutput po = wp.run("cmd /c cd " + winDir  + "\\cluster && regsvr32.exe /s /u " + tsmClusterExDllName , winDir + "\\cluster",0,false,false);		
			
			rc = po.getReturnCode();
			if (rc != 0)
			{
				sdb.Trace("Unregister Failed");
			}
			else
			{
				sdb.Trace("Unregister succeeded");
			}
			sdb.Trace(po.getStderr());
			sdb.Trace(po.getStdout());			
		}
		catch (Exception e)
		{			
			sdb.Trace(e); 
			rc = RC_CMD_FAILED;
		}		
		sdb.Trace("Exit Rc:" + rc);
		return rc;	
	}
	
	/**
	 * Silently registers the extension DLL with regsvr32 /s. The working-directory argument is
	 * null, so the cd inside the command line is what selects the cluster folder. Returns the
	 * command's return code, or RC_CMD_FAILED on an exception.
	 */
	public int registerDll()
	{
		WindowsProtocol wp = getConnection();
		int rc = 0;
		
		ServerDB sdb = ServerDB.getInstance();
		sdb.Trace("Entry for " + this.nodeName);
		try
		{			
			String winDir = wp.getEnvValue("SystemRoot");
			if (winDir == null)
			{
				winDir = "C:\\Windows";
			}
			sdb.Trace("Windir: " + winDir);
			
			ProgramOutput po = wp.run("cmd /c cd " + winDir  + "\\cluster && regsvr32.exe /s " + tsmClusterExDllName , null,0,false,false);		
			
			rc = po.getReturnCode();
			if (rc != 0)
			{
				sdb.Trace("register Failed");
			}
			else
			{
				sdb.Trace("register succeeded");
			}
			sdb.Trace(po.getStderr());
			sdb.Trace(po.getStdout());			
		}
		catch (Exception e)
		{			
			sdb.Trace(e); 
			rc = RC_CMD_FAILED;
		}		
		sdb.Trace("Exit Rc:" + rc);
		return rc;	
	}	
	
	/**
	 * On a secondary node, copies the server's Path, accounting, options and log-file registry
	 * values, and the binary Password value, from the primary node's registry to this node. It
	 * then writes the cluster settings under the instance's Cluster subkey. Returns RC_CMD_FAILED
	 * when either singleton is missing and RC_CONFIG_FAILED when copying fails; otherwise it
	 * returns 0.
	 */
	public int writeRegistryKeys()
	{
		ServerDB sdb = ServerDB.getInstance();
		WinClusterInfo wci = WinClusterInfo.getInstance();
		int rc = 0;
		
		if (sdb == null || wci == null)
		{
			rc = RC_CMD_FAILED;
		}
		else
		{	
			sdb.Trace("Entry");
			String groupName = wci.getTsmResourceGroup().getGroupName();
			String primaryNode = wci.getPrimaryNode().getNodeName();
			String netWorkName = wci.getClusterNetworkName();
			String clusterName = wci.getClusterName();
			String ipAddress = wci.getClusterIPAddress();
			String subnetMask = wci.getClusterIpSubnet();
			String inst = sdb.getInstanceName();
			ArrayList<WinClusterNode> nodes = wci.getNodesForTSM();
			WindowsProtocol wp = getConnection();
			
			
			// The primary node is the source of these values, so only secondaries copy them.
			if (!this.isPrimary)
			{

				String keyBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\" + inst;
				String nodesBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Nodes";
				String nodeBase = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Nodes\\$$_TSMDBMGR_$$";
				String nodesKey = nodeBase + "\\Password";
				String acctkey = keyBase + "\\Accounting";
				String optkey = keyBase + "\\Options";
				String svcKey = keyBase + "\\Service";
				
				
		
				// The primary's session comes from that node's own cached connection, separate
				// from this node's session.
				WindowsProtocol primaryConnection = wci.getPrimaryNode().getConnection();
				String tsmPath = sdb.getRegistryKey(primaryConnection, keyBase, "Path", getNodeName(), true);
				String acctFile = sdb.getRegistryKey(primaryConnection, acctkey, "Filename", getNodeName(), true);
				String optFile = sdb.getRegistryKey(primaryConnection, optkey, "Filename",getNodeName(),  true);
				String logFile = sdb.getRegistryKey(primaryConnection, svcKey, "LogFile", getNodeName(), true);
				
				sdb.Trace(keyBase);
				sdb.Trace(nodesKey);
				sdb.Trace(acctkey);
				sdb.Trace(optkey);
				sdb.Trace(svcKey);
				sdb.Trace(tsmPath);
				sdb.Trace(acctFile);
				sdb.Trace(optFile);
				sdb.Trace(logFile);
				
				
				
				try 
				{
					
					
					// A mismatch is only traced; the values below are overwritten with the
					// primary's values either way.
					if (wp.registryKeyExists(keyBase))
					{
						sdb.Trace("Key already on secondary node. Ensure it is the same");
						String pathValue = sdb.getRegistryKey(wp, keyBase, "Path",getNodeName(), true);
						String acctValue = sdb.getRegistryKey(wp, acctkey, "Filename", getNodeName(), true);
						String optValue = sdb.getRegistryKey(wp,optkey, "Filename", getNodeName(), true);
						String logValue = sdb.getRegistryKey(wp, svcKey, "LogFile", getNodeName(), true);
						if (pathValue != null && !pathValue.equalsIgnoreCase(tsmPath))
						{
							sdb.Trace("Secondary Node path doesnt match. Current Value: " + pathValue);
						}
						else if (acctValue != null &&  !acctValue.equalsIgnoreCase(acctFile))
						{
							sdb.Trace(" Secondary Node acct doesnt match. Current Value: " + acctValue);
						}
						else if (optValue != null && !optValue.equalsIgnoreCase(optFile))
						{
							sdb.Trace(" Secondary Node opt doesnt match. Current Value: " + optValue);
						}
						else if (logValue != null && !logValue.equalsIgnoreCase(logFile))
						{
							sdb.Trace(" Secondary Node log doesnt match. Current Value: " + logValue);
						}
					}					
													
					
					// The keys are created first with no value, and the named values are then set
					// as REG_EXPAND_SZ.
					sdb.addRegistryKey(wp,keyBase, null, null, null, this.getNodeName());
					sdb.addRegistryKey(wp,acctkey, null, null, null, this.getNodeName());
					sdb.addRegistryKey(wp,optkey, null, null, null, this.getNodeName());
					sdb.addRegistryKey(wp,svcKey, null, null, null, this.getNodeName());
					
					sdb.Trace ("Setting Path to " + tsmPath);
					sdb.addRegistryKey(wp,keyBase, "Path", "REG_EXPAND_SZ", tsmPath, this.getNodeName());
					sdb.Trace("Setting Acct file to " + acctFile);
					sdb.addRegistryKey(wp,acctkey, "Filename", "REG_EXPAND_SZ", acctFile, this.getNodeName());
					sdb.Trace("Setting opt file to " + optFile);
					sdb.addRegistryKey(wp,optkey, "Filename", "REG_EXPAND_SZ", optFile, this.getNodeName());
					sdb.Trace("Setting log file to " + logFile);
					sdb.addRegistryKey(wp,svcKey, "LogFile", "REG_EXPAND_SZ", logFile, this.getNodeName());
					
					
					// The stored password is copied byte for byte as a binary value. If the
					// primary lacks the key or the value, the result is RC_CONFIG_FAILED.
					if (primaryConnection.registryKeyExists(nodeBase))
					{				
						byte[] password = primaryConnection.getRegistryKeyBin(nodesKey);
						if (password != null)
						{
							try
							{
								byte tgtPass[] = wp.getRegistryKeyBin(nodesKey);
								if (tgtPass != null)
								{
									sdb.Trace("Nodes key already exists. Dumping it to file");
									sdb.Trace("Key: " + tgtPass);
								}
							} catch (Exception e)
							{
								sdb.Trace("Nodes Key does not exist on secondary node.");
							}
						
							sdb.Trace("Setting nodes key on secondary node.");
					
							// Parent keys are created top-down, Nodes first and then its named
							// subkey, before the value is written.
							if (!wp.registryKeyExists(nodesBase))
							{
								wp.createRegistryKey(nodesBase);
								sdb.Trace("Created nodes " + nodesBase);
							}
							
							if (!wp.registryKeyExists(nodeBase))
							{
								wp.createRegistryKey(nodeBase);
								sdb.Trace("Created " + nodeBase);
							}
						
							wp.setRegistryValue(nodesKey, password);
							sdb.Trace("Wrote password key");	
						}
						else
						{
							sdb.Trace("Nodes base key exists but the password value is missing");
							rc = RC_CONFIG_FAILED;
						}
					}
					else
					{
						sdb.Trace("Nodes key does not exist on primary. Can not copy to secondary node(s).");
						rc = RC_CONFIG_FAILED;
					}
				
					
				} 
				catch (Exception e)
				{
					sdb.Trace("Failed to set key on " +  this.getNodeName());
					sdb.Trace(e);
					rc = RC_CONFIG_FAILED;
				}
			}
		
			// The Cluster subkey is written on every node when rc is 0. Each value is written in
			// its own try block, so one failure does not stop the rest, and failures are only
			// traced without changing rc.
			if (rc == 0)
			{ 
			
				try
				{
					if (!wp.registryKeyExists(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster" , inst)))
					{
						wp.createRegistryKey(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster" , inst));
					}
				} catch (Exception e)
				{
					sdb.Trace(e);
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "GroupName"), groupName, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set group Name on " + this.getNodeName());
					sdb.Trace(e);		
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "PrimaryNode"), primaryNode, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set primaryNode Name on " + this.getNodeName());
					sdb.Trace(e);		
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "NetworkName"), netWorkName, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set network Name on " + this.getNodeName());
					sdb.Trace(e);		
				}
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "clusterName"), clusterName, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set cluster Name on " + this.getNodeName());
					sdb.Trace(e);		
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "IPAddress"), ipAddress, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set ipaddress on " + this.getNodeName());
					sdb.Trace(e);		
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "SubnetMask"), subnetMask, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set subnet mask on " + this.getNodeName());
					sdb.Trace(e);		
				}
				
				// Names are joined with "|:|" and the final three-character separator is trimmed:
				// nodes A and B give "A|:|B|:|", which becomes "A|:|B". No nodes gives an empty
				// string.
				String nodeList = "";
				for (WinClusterNode wcn : nodes)
				{
					nodeList += wcn.getNodeName() + "|:|";
				}
				if (!nodeList.equals(""))
				{
					nodeList = nodeList.substring(0, nodeList.length() - 3);
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "NodeList"), nodeList, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set nodeList on " + this.getNodeName());
					sdb.Trace(e);
				}
				
				
				// The disk resource names are joined and trimmed the same way as the node list.
				String diskList = "";
				for (WinClusterResource wcn : wci.getTsmGroupDiskResources())
				{
					diskList += wcn.getResourceName() + "|:|";
				}
				if (!diskList.equals(""))
				{
					diskList = diskList.substring(0, diskList.length() - 3);
				}
				
				try
				{
					wp.setRegistryValue(String.format("SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s" , inst, "DiskList"), diskList, RegistryValueType.EXPAND_SZ);
				}
				catch (Exception e)
				{
					sdb.Trace("Failed to set diskList on " + this.getNodeName());
					sdb.Trace(e);		
				}
			}
		}
		sdb.Trace("Exit RC:" + rc);
		return rc;
	}
	
	/**
	 * Deletes the cluster resource whose name createTsmResource builds from SERVICE_BASE and the
	 * instance name. Failures are only traced, and nothing is returned.
	 */
	public void removeTSMResource()
	{
		ServerDB sdb = ServerDB.getInstance();
		WinClusterInfo wci = WinClusterInfo.getInstance();
		String clusterName = wci.getClusterName();
		
		String instanceName = sdb.getInstanceName();
	
		String resourceName = SERVICE_BASE + instanceName + " Group Server";	
		WindowsProtocol wp = getConnection();
		
		try
		{
			sdb.Trace("Delete the resource");
			String cmd = String.format("cmd /c cluster %s resource \"%s\" /delete", clusterName, resourceName);
			sdb.Trace(cmd);
			ProgramOutput po = wp.run(cmd, null, 0, false, false);		
			int rc = po.getReturnCode();
			sdb.Trace("RC: " + rc);
				
			if (rc != 0)
			{
				sdb.Trace("Failed to delete tsm resource");
				sdb.Trace("Cmd: " + cmd);
				sdb.Trace(po.getStdout());
				sdb.Trace(po.getStderr());
				sdb.Trace("rc:" + rc);
			}
		} 
		catch (Exception e)
		{
			sdb.Trace(e);
		}		
	}
	
	/**
	 * Persists the instance variable on this node with SETX only when both the system and user
	 * values are null or empty; an existing value in either scope is left unchanged. Output and
	 * the return code are only traced.
	 */
	public void setEnv()
	{
		ServerDB sdb = ServerDB.getInstance();
		WindowsProtocol wp = getConnection();
		sdb.Trace("Entry");
		try
		{
			
			String db2instSys = wp.getEnvValue("DB2INSTANCE");
			String db2instUser = wp.getEnvValueUser("DB2INSTANCE");
			sdb.Trace("sys: " + db2instSys);
			sdb.Trace("user: " + db2instUser);
			if ((db2instSys == null || db2instSys.equals("")) && (db2instUser == null || db2instUser.equals("")))
			{
				sdb.Trace("Setting DB2INSTANCE to " + sdb.getInstanceName());
				ProgramOutput po = wp.run("cmd /c SETX DB2INSTANCE " + sdb.getInstanceName());
				sdb.Trace("STDOUT: " + po.getStdout());
				sdb.Trace("STDERR: " + po.getStderr());
				sdb.Trace("RC: " +po.getReturnCode());
			}

			
		} catch (Exception e)
		{
			sdb.Trace("failed to set db2instance on secondary node");
			sdb.Trace(e);
		}
	}
}
