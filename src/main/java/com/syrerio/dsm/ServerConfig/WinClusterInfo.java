/*
 * Discovers and records the layout of a Windows failover cluster so the server can be installed
 * into one of its groups. Each query method writes a VBScript to the remote host, runs it with
 * cscript, and parses the tagged lines it prints. On success, the result replaces a cached map or
 * list on the single shared instance. A setup flow must run these in order: nodes are queried,
 * then the primary and chosen nodes are set. Groups are queried next and one is picked, then that
 * group's resources are read, and finally the group and nodes are validated. getDb2mscsConfig
 * turns the collected state into the db2mscs input text.
 */
package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.ConvertingWriter;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** 
 * This class encapsulates the MSCS-specific information 
 * used to configure the server in a Windows cluster
 *
 */
public class WinClusterInfo implements ServerConfigConstants
{
    /**
     * Cache for isClusterEnvironment: null means no query has run yet, and after the first call it
     * holds that query's answer for the rest of the JVM.
     */
    public static Boolean isClusterEnv = null;
    
    /**
     * Command templates filled by %s placeholders in order. The first placeholder in each sits
     * between "cluster" and the subcommand.
     */
    public static final String CREATE_TSM_RES_TYPE = "cmd /c cluster %s resourcetype \"TSM Server\" /create /DLL:tsmsvrrscX64.dll /type:\"TSM Server\"";
    public static final String REGISTER_TSM_RES = "cmd /c cluster %s /regadminext:\"%s\"";
    public static final String CREATE_TSM_RES = "cmd /c cluster %s resource \"%s\" /create /group:\"%s\" /type:\"TSM Server\"";
    public static final String DELETE_TSM_RES = "cmd /c cluster %s resource \"%s\" /delete";
    public static final String DELETE_TSM_RESTYPE = "cmd /c cluster %s resourcetype \"%s\" /delete";
    public static final String START_TSM_RES = "cmd /c cluster %s resource  \"%s\" /online";
    public static final String STOP_CLUSTER_RES = "cmd /c cluster %s resource  \"%s\" /offline";
    public static final String DB2_RES_TYPE = "DB2 Server";
    public static final String TSM_RES_TYPE = "TSM Server";
    /**
     * Registry path template with two placeholders; it is INST_CLUSTER_KEY with one more path
     * segment appended.
     */
    public static final String INST_CLUSTER_VALUE = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster\\%s";
    public static final String INST_CLUSTER_KEY = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server\\%s\\Cluster";    
    public static final String TSM_RES_ADD_DEP = "cmd /c cluster %s resource \"%s\" /adddep:\"%s\"";
    public static final String TSM_RES_SET_PROPS = "cmd /c cluster %s resource \"%s\" /privprop service=\"%s\" ServerKey=\"%s\" ConsoleLogFile=\"%s\" LogToFile=1";
            
    /**
     * Shared instance returned by both getInstance methods. It is replaced whenever a different
     * cluster name is requested.
     */
    private static WinClusterInfo myInstance = null;
    private ServerDB sdb = null;
    /**
     * Node and group maps are keyed by name and stay null until the first successful query. A
     * failed query keeps the previous map, so stale entries can survive a failure.
     */
    private HashMap<String, WinClusterNode> nodes = null;
    private HashMap<String, WinClusterGroup> groups = null;
    /**
     * Nodes picked by setNodesForTSM. validateClusterGroup requires at least two, and
     * validateNodesForTSM checks each one.
     */
    private ArrayList<WinClusterNode> nodesForTSM = null;
    private WinClusterGroup tsmResourceGroup = null;
    /**
     * These three lists are replaced together, and only when queryClusterGroupResources finishes
     * with rc 0.
     */
    private ArrayList<WinClusterResource> tsmGroupResources = null; //all resources of the tsm group
    private ArrayList<WinClusterResource> tsmGroupDiskResources = null; //only the tsm disk resources from the group
    private ArrayList<WinClusterResource> tsmGroupNetworkResources = null; //only the network name resources from the group
    private WinClusterResource db2ServerResource = null, // DB2 Server resource
                               db2ShareResource = null; // File Share resource
    /**
     * Set only by setPrimaryNode. queryClusterGroups, queryClusterGroupResources and
     * validateClusterGroup dereference it, so it must be set before any of them.
     */
    private WinClusterNode primaryNode = null;
    private String tsmClusterName = "", clusterIPAddress = "", clusterIpSubnet = "", clusterNetworkName = "", clusterNetworkInterface = "";
    /**
     * Set by queryClusterGroupResources, which clears all six at its start. They therefore
     * describe the most recent query, even one that failed partway.
     */
    private boolean hasTsmResource = false,
                    hasDb2ShareResource = false,
                    hasDb2ServerResource = false,
                    hasIpAddressResource = false,
                    hasnetworkNameResource = false,
                    hasDiskResource = false;
   
    /**
     * Turned false by queryClusterGroupResources when a Physical Disk line has no drive-letter
     * field. No code here sets it back to true.
     */
    private boolean validateDisks = true;
    
    /**
     * Private so that instances come only from getInstance(String). A null name is stored as "" to
     * match the comparison there.
     */
    private WinClusterInfo(String clusterName)
    {
        // The lists start empty rather than null, so the getters and isValidSharedPath can iterate
        // before any query has run.
        nodesForTSM = new ArrayList<WinClusterNode>();
        tsmGroupResources = new ArrayList<WinClusterResource>();
        tsmGroupDiskResources = new ArrayList<WinClusterResource>();
        tsmGroupNetworkResources = new ArrayList<WinClusterResource>();
        tsmClusterName = (clusterName == null) ? "" : clusterName;
        sdb = ServerDB.getInstance();    
    }
    
    public ArrayList<WinClusterResource> getTsmGroupDiskResources() {
		return tsmGroupDiskResources;
	}

	public String getClusterIPAddress()
    {
        return clusterIPAddress;
    }

    public String getClusterIpSubnet()
    {
        return clusterIpSubnet;
    }
    
    public String getClusterName()
    {
        return tsmClusterName;
    }

    public String getClusterNetworkInterface()
    {
        return clusterNetworkInterface;
    }    

    /**
     * Returns the names of the cluster networks that the generated script reports, for example the
     * line "Network: Public" yields "Public". Any failure, whether a nonzero script exit or an
     * exception, is only traced and gives an empty set, so callers cannot tell a failure from a
     * cluster with no networks.
     */
    public HashSet<String> getClusterNetworkInterfaces()
    {
        WindowsProtocol ra = (WindowsProtocol)sdb.getUserRA();        
        HashSet<String> result = new HashSet<String>();
       
        int rc = 0;
        String scriptName = "clusternetintqry.vbs";
   
        try
        {
            // The remote-access session is reused if open and started otherwise, since the writer
            // and run calls below need one.
            if (!ra.inSession())
            {
                ra.beginSession();                
            }
            
                sdb.Trace("Script Contents:\n" + WinClusterScripts.getNetworkInterfaces());
                // The script is written to a remote file named scriptName and then executed,
                // because cscript takes a file path rather than inline text.
                ConvertingWriter cw = ra.getFileWriter(scriptName,false);
                cw.write(WinClusterScripts.getNetworkInterfaces());
                cw.close();
                
                ProgramOutput po = ra.run("cscript /nologo " + scriptName);
               
                // process output
                //
                if (po.getReturnCode() != 0)
                {
                    rc = po.getReturnCode();
                    sdb.Trace("Could not obtain cluster network interfaces rc: " + rc);
                    sdb.Trace(po.getStdout());
                    sdb.Trace(po.getStderr());
                    rc = RC_CMD_FAILED;
                }
                else
                {
                    for (String line : po.getStdout().split(ra.getLineSeparator()))
                    {
                        if (line.startsWith("Network: "))
                        {
                            // Skips "Network:" plus the following space, then trims. Duplicate
                            // network names collapse in the set.
                            result.add(line.substring("Network:".length() + 1).trim());
                        }
                    }
                }
                
        }
        catch (Exception e)
        {
            sdb.Trace(e);
            rc = RC_CMD_FAILED;
        }
        
        return result;    
    }
    
    public String getClusterNetworkName()
    {
        return clusterNetworkName;
    }    

    /**
     * Builds the db2mscs configuration for the tsm cluster group
     */
    public String getDb2mscsConfig()
    {
        String db2inst = sdb.getInstanceName();
        String logon = sdb.getInstanceUser();
        // The IP and network-name resource names are built from the instance name, so each
        // instance gets its own resource names in the group.
        String ipName = "IBM Spectrum Protect " + db2inst + " Group IP Address";
        String netName = "IBM Spectrum Protect " + db2inst + " Network Name";
        String ipNetwork = getClusterNetworkInterface();
        String db2InstProf = sdb.getInstanceDir();
        
        String result = "";
        
        result += "DB2_INSTANCE=" + db2inst + "\r\n";       
        result += "CLUSTER_NAME="+tsmClusterName+"\r\n";
        result += "GROUP_NAME="+tsmResourceGroup.getGroupName() + "\r\n";
        result += "DB2_LOGON_USERNAME="+ logon+"\r\n";
        // For Clusters, assume the path is not a UNC and the driveletter is part of the initial part of the instance dir path
        if ((db2InstProf == null) || db2InstProf.equals("") || (db2InstProf.indexOf(":")<0) ){
        	//No drive letter..couldn't get path? Or UNC instance dir? get first disk resource in the group.
        	sdb.Trace("db2Instprof not valid, using first cluster disk");
        	db2InstProf = tsmGroupDiskResources.get(0).getDriveLetter(); 
        }else{
        	sdb.Trace("db2Instprof is valid, parsing drive letter"); 
        	// Keeps the first two characters, uppercased. For example "c:\db2\inst" becomes "C:",
        	// and after the suffix below INSTPROF_PATH is "C:\db2profs".
        	db2InstProf = db2InstProf.substring(0,2).toUpperCase();// get the driveletter 	
        }
        db2InstProf += "\\db2profs";
        sdb.Trace("Using "+db2InstProf+" for INSTPROF_PATH");
        result += "INSTPROF_PATH="+db2InstProf + "\r\n";
        
        // add disk resource(s)
        for (WinClusterResource disk : tsmGroupDiskResources)
        {
            result += "DISK_NAME=" + disk.getResourceName() + "\r\n";
        }
        
        // The IP and network-name values come from the setters, not from the cluster query, so
        // they must be set before this call.
        result += "IP_NAME="+ipName+"\r\n";
        result += "IP_ADDRESS="+clusterIPAddress + "\r\n";
        result += "IP_SUBNET="+clusterIpSubnet + "\r\n";
        result += "IP_NETWORK="+ipNetwork+"\r\n";

        // add the network name resource
        result += "NETNAME_NAME=" + netName + "\r\n";
        result += "NETNAME_VALUE=" + clusterNetworkName + "\r\n";
        
        return result;
    }

    
    public WinClusterResource getDb2ServerResource() {
		return db2ServerResource;
	}

	public WinClusterResource getDb2ShareResource() {
		return db2ShareResource;
	}

	public ArrayList<WinClusterNode> getNodesForTSM()
    {
        return nodesForTSM;
    }
    
    public WinClusterNode getPrimaryNode()
    {
        return primaryNode;
    } 
    
    public WinClusterGroup getTsmResourceGroup()
    {
        return tsmResourceGroup;
    }
    
    public boolean hasDb2ServerResource(){
    	return hasDb2ServerResource;
    }
    
    public boolean hasDb2ShareResource(){
    	return hasDb2ShareResource;
    }

    public boolean hasDiskResource() {
		return hasDiskResource;
	}

	public boolean hasIpAddressResource(){
    	return hasIpAddressResource;
    }

	public boolean hasNetworkNameResource() {
		return hasnetworkNameResource;
	}

	public boolean hasTsmResource() {
		return hasTsmResource;
	}
	
    /**
     * Checks whether a path lies on a disk resource of the chosen group by comparing its first two
     * characters, uppercased, with each stored drive letter. For example "d:\stg" gives "D:" and
     * matches a disk whose drive letter is "D:". Returns true for any path while validateDisks is
     * false.
     */
    public boolean isValidSharedPath(String path)
    {
        String drive;
        
        // This local shadows the field of the same name but refers to the same singleton.
        ServerDB sdb = ServerDB.getInstance();
        
        if (!validateDisks){
        	// The driveletter is missing from the disk resource, we can't verify it 
        	// but assume it is valid. 
        	return true;
        }
        
        // The drive comparison relies on stored drive letters having the "X:" form.
        if (path.length() < 2 || path.charAt(1) != ':') return false;
        
        sdb.Trace("Entry");
        sdb.Trace("Passed in: " + path);
        drive = path.substring(0,2).toUpperCase();
                
        // With no disk resources queried yet, the loop never runs and every path with a drive
        // letter is rejected.
        for (WinClusterResource wcr : tsmGroupDiskResources)
        {
            if (wcr.getDriveLetter().equals(drive))
            {
                sdb.Trace("Found: " + wcr.getDriveLetter());
                return true;
            }
        }                
        
        sdb.Trace("Exit");
        return false;
    }
    
    /**
     * Reads the resources of tsmResourceGroup and sorts them by type into disks and network names,
     * and it records DB2, file-share, IP and TSM resources through flags and fields.
     * Preconditions: setGroupForTSM and setPrimaryNode must have run. The stored lists change only
     * when every line parses; the returned list may be partial on failure.
     */
    public ArrayList<WinClusterResource> queryClusterGroupResources()
    {
        WindowsProtocol ra = (WindowsProtocol)sdb.getUserRA();
        ArrayList<WinClusterResource> result = new ArrayList<WinClusterResource>();
        ArrayList<WinClusterResource> disks = new ArrayList<WinClusterResource>();
        ArrayList<WinClusterResource> networks = new ArrayList<WinClusterResource>();
        
        String groupName = tsmResourceGroup.getGroupName();
        int rc = 0;
        String scriptName = "clusterrqry.vbs";
        
        sdb.Trace("Entry");
        // The flags are cleared before the query so that a failure does not leave answers from an
        // earlier group.
        hasDb2ServerResource = false;
        hasDb2ShareResource = false;
        hasDiskResource = false;
        hasIpAddressResource = false;
        hasnetworkNameResource = false;
        hasTsmResource = false;
       
        try
        {
        	sdb.Trace("Check ra:"+ra);
            if (!ra.inSession())
            {
                ra.beginSession();
            }
            
            // run cluster script and obtain the resources of the group
            //
            
            sdb.Trace("Script Contents:\n" + WinClusterScripts.getClusterGroupResources(groupName));
            ConvertingWriter cw = ra.getFileWriter(scriptName,false);
            cw.write(WinClusterScripts.getClusterGroupResources(groupName));
            cw.close();
            
            ProgramOutput po = ra.run("cscript /nologo " + scriptName);       
            // process output
            //
            if (po.getReturnCode() != 0)
            {
                sdb.Trace("Could not obtain cluster resources rc: " + po.getReturnCode());
                sdb.Trace(po.getStdout());
                sdb.Trace(po.getStderr());
                rc = RC_CMD_FAILED;
            }
            else
            {
                sdb.Trace("Found Result");
                // The stdout bytes are decoded with code page 437 rather than the JVM default, so
                // non-ASCII characters in resource names keep their meaning.
                String poOut = new String(po.getStdoutBytes(), Charset.forName("437"));
                for (String line : poOut.split(ra.getLineSeparator()))
                {
                    // Lines shorter than the 10-character label are skipped without marking
                    // failure.
                    if(line.length()>=10){
                    	// skip the 10 character label at the start of the line; the fields are
                    	// separated by |~!| : name, type, status and optionally the drive letter
	                    String[] parts = line.substring(10).trim().split("\\|\\~\\!\\|");
	                    // Fewer than three fields stops parsing and leaves the stored lists
	                    // unchanged. For example "Disk R:|~!|Physical Disk|~!|2|~!|R:" splits into
	                    // name, type, status and drive letter.
	                    if (parts.length < 3)
	                    {
	                        sdb.Trace("Invalid line found");
	                        sdb.Trace(line);
	                        rc = RC_CMD_FAILED;
	                        break;
	                    }
	                    String  resourceName = parts[0].trim(),
	                    		resourceType = parts[1].trim(); 
	                    int status = -1;
	                    
	                    try
	                    {
	                        status = Integer.parseInt(parts[2].trim());
	                    }
	                    catch (Exception e)
	                    {
	                        sdb.Trace("Failed to parse status");
	                        sdb.Trace(e);
	                        rc = RC_CMD_FAILED;
	                        break;
	                    }
	                    // Every resource is created with the primary node's name and the group
	                    // name, alongside the parsed name, type and status.
	                    WinClusterResource wcr = new WinClusterResource(groupName, primaryNode.getNodeName(),
	                                                                    resourceName,
	                                                                    resourceType,status);
	                    result.add(wcr);
	                    sdb.Trace("Adding resource with following info:" + resourceName + " "+ resourceType +" "+ status ); 
	                    // Type names are compared without regard to case. A type not listed below
	                    // is still kept in the result list but sets no flag.
	                    if (wcr.getResourceType().equalsIgnoreCase("Physical Disk")){
	                    	// For a cluster disk, the drive letter should be included.
	                    	sdb.Trace("Looking for drive letter in "+ line);
	                    	if (parts.length >=4){
		                    	wcr.setDriveLetter(parts[3].trim());
		                    	sdb.Trace("Drive Letter: "+ wcr.getDriveLetter());
	                    	} else {
	                    		sdb.Trace("No Drive Letter found");
	                    		// Some resources do NOT have a driveletter assigned to them
	                    		// Disable the driveletter check (everything will return valid)
	                    		sdb.Trace("Disabling drive validation");
	                    		validateDisks = false;
	                    		// if the resourcename has a driveletter, lets set it here...
	                    		if (resourceName.indexOf(":")>0){
	                    			int colIndex = resourceName.indexOf(":");
	                    			wcr.setDriveLetter(resourceName.substring(colIndex-1,colIndex+1));
	                    			sdb.Trace("Set drive letter to "+resourceName.substring(colIndex-1,colIndex+1));
	                    		}
	                    	}
		                    hasDiskResource = true;
		                    disks.add(wcr);
	                        sdb.Trace("hasDisk");
	                    }else if (wcr.getResourceType().equalsIgnoreCase("Network Name")){
	                    	networks.add(wcr); 
		                    hasnetworkNameResource = true;
		                    sdb.Trace("hasNetwork");
	                    }else if (wcr.getResourceType().equalsIgnoreCase(DB2_RES_TYPE)){
	                    	hasDb2ServerResource = true;
	                    	// When several resources have this type, the last one listed wins. The
	                    	// same holds for db2ShareResource below.
	                    	db2ServerResource = wcr;
	                    	sdb.Trace("hasDb2Server");
	                    }else if (wcr.getResourceType().equalsIgnoreCase("File Share")){
	                    	hasDb2ShareResource = true;
	                    	db2ShareResource = wcr;
	                    	sdb.Trace("hasDb2Share");
	                    }else if (wcr.getResourceType().equalsIgnoreCase("IP Address")){
		                    hasIpAddressResource = true;
		                    sdb.Trace("hasIp");
	                    }else if (wcr.getResourceType().equalsIgnoreCase(TSM_RES_TYPE)){
	                    	hasTsmResource = true;
	                    	sdb.Trace("hasTSM");
	                    }	                    
	                    
                    }                    
                }
            }
        }
        catch (Exception e)
        {
            sdb.Trace(e);
            rc = RC_CMD_FAILED;
        }

        // Only a clean parse publishes the new lists, so validateClusterGroup and
        // isValidSharedPath keep working on the previous set after a failure.
        if (rc == 0)
        {
            tsmGroupResources = result;
            tsmGroupDiskResources =  disks;
            tsmGroupNetworkResources = networks;
                    
        }
        
        return result;    
    }
    
    public boolean getValidateDisks(){
    	return validateDisks;
    }
    
    /**
     * Lists the cluster's groups as reported from the primary node's view, leaving out the two
     * built-in groups. setPrimaryNode must have run first. On success the groups map is rebuilt
     * from the result, which may be empty; on failure the map is untouched and the partial list is
     * returned.
     */
    public ArrayList<WinClusterGroup> queryClusterGroups()
    {
        WindowsProtocol ra = (WindowsProtocol)sdb.getUserRA();
        ArrayList<WinClusterGroup> result = new ArrayList<WinClusterGroup>();
        
        int rc = 0;
        String scriptName = "clustergqry.vbs";
        
        try
        {
            if (!ra.inSession())
            {
                ra.beginSession();
            }
            // run cluster script and obtain cluster groups
            //
            sdb.Trace("Script Contents:\n" + WinClusterScripts.getClusterGroups(primaryNode.getNodeName()));
            ConvertingWriter cw = ra.getFileWriter(scriptName,false);
            cw.write(WinClusterScripts.getClusterGroups(primaryNode.getNodeName()));
            cw.close();
            
            ProgramOutput po = ra.run("cscript /nologo " + scriptName);       

            // process output
            //
            if (po.getReturnCode() != 0)
            {
                rc = po.getReturnCode();
                sdb.Trace("Failed to query cluster groups - rc: " + rc);
                sdb.Trace(po.getStdout());
                sdb.Trace(po.getStderr());
                rc = RC_CMD_FAILED;
            }
            else
            {
                for (String line : po.getStdout().split(ra.getLineSeparator()))
                {
                   if (line.startsWith("Group: "))
                   {
                        // The "Group:" prefix is dropped and the leftover leading space is
                        // trimmed. For example "Group: SRV1|~!|NODE1|~!|2" gives the group SRV1
                        // owned by NODE1 with status 2.
                        String parts[] = line.substring(6).trim().split("\\|\\~\\!\\|");
                        if (parts.length < 3)
                        {
                            sdb.Trace("Invalid line found. Cannot parse the group name.");
                            sdb.Trace(line);
                            rc = RC_CMD_FAILED;
                            break;
                        }
                        String group = parts[0].trim(),node = parts[1].trim(); 
                        
                        int status = -1;
                        try 
                        {
                            status = Integer.parseInt(parts[2]);
                        }
                        catch (Exception e)
                        {
                            sdb.Trace("Failed parsing status for group");
                            sdb.Trace(e);
                            rc = RC_CMD_FAILED;
                            break;
                        }
                        
                        // skip default groups
                        if (!group.equals("Cluster Group") &&
                            !group.equals("Available Storage"))
                        {
                            result.add(new WinClusterGroup(group,node,status));
                        }
                        else
                        {
                            sdb.Trace("Skipping group " + group);
                        }
                   }
                }
            }
        }
        catch (Exception e)
        {
            sdb.Trace(e);
            rc = RC_CMD_FAILED;
        }

        if (rc == 0)
        {
            // update HashMap as groups seem to have changed
            //
            groups = new HashMap<String,WinClusterGroup>();
            for (WinClusterGroup wcg : result)
            {
                groups.put(wcg.getGroupName(),wcg);
            }
        }

        return result;    
    }

    /**
     * Lists the cluster's nodes from lines like "Node: NODE1 1", which split on whitespace into
     * exactly three tokens: the label, the name and a numeric status. Names containing whitespace
     * produce more tokens and are rejected. The nodes map is rebuilt only when rc stays 0.
     */
    public ArrayList<WinClusterNode> queryClusterNodes()
    {
        ArrayList<WinClusterNode> result = new ArrayList<WinClusterNode>();
        String[] nodesOutput = null;
        
        int rc = 0; 
        String scriptName = "clusternqry.vbs";
        
        try
        {
            // sdb is refetched if null so that this method can run even when the field was never
            // set.
            if (sdb == null)
            {
                sdb = ServerDB.getInstance();
            }
            
            sdb.Trace("Entry");
            
            WindowsProtocol ra = (WindowsProtocol) sdb.getUserRA();
            
            if (!ra.inSession())
            {
                ra.beginSession();
            }
            
            sdb.Trace("Script Contents:\n" + WinClusterScripts.getClusterNodesScript());
            ConvertingWriter cw = ra.getFileWriter(scriptName,false);
    
            
            cw.write(WinClusterScripts.getClusterNodesScript());
            cw.close();
  
         
            ProgramOutput po = ra.run("cscript /nologo " + scriptName);
        
            if (po.getReturnCode() != 0)
            {
                rc =po.getReturnCode();
                sdb.Trace("Could not obtain cluster nodes rc: " + rc);
                sdb.Trace(po.getStdout());
                sdb.Trace(po.getStderr());
                rc = RC_CMD_FAILED;
            }
            else
            {
                nodesOutput = po.getStdout().split(ra.getLineSeparator());
        
                for (String line : nodesOutput )
                {
                    if (line.startsWith("Node: "))
                    {
                        
                        String[] parts = line.split("\\s+");
        
                        // A line with the wrong token count marks failure but parsing continues. A
                        // status that is not numeric stops the loop. Either way the nodes map is
                        // not rebuilt.
                        if (parts.length == 3)
                        {
                            String name = parts[1];
                            int status = -1;
                            
                            try 
                            {
                                status = Integer.parseInt(parts[2]);
                            }
                            catch (Exception e)
                            {
                                sdb.Trace(e);
                                sdb.Trace("Could not parse status");
                                sdb.Trace(line);
                                rc = RC_CMD_FAILED;
                                break;
                            }
        
                            result.add(new WinClusterNode(name,status));
                        }
                        else
                        {
                            sdb.Trace("Invalid line found");
                            sdb.Trace(line);
                            rc = RC_CMD_FAILED;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            sdb.Trace(e);
            rc = RC_CMD_FAILED;
        }
        
        if (rc == 0)
        {
            nodes = new HashMap<String,WinClusterNode>();
            
            for (WinClusterNode wcn : result)
            {
                nodes.put(wcn.getNodeName(),wcn);
            }
        }
        
        return result;
    }
    
    public void setClusterIPAddress(String ip)
    {
        clusterIPAddress = ip;
    }

    public void setClusterIpSubnet(String clusterIpSubnet)
    {
        this.clusterIpSubnet = clusterIpSubnet;
    }

    public void setClusterNetworkInterface(String clusterNetworkInterface)
    {
        this.clusterNetworkInterface = clusterNetworkInterface;
    }

    public void setClusterNetworkName(String clusterNetworkName)
    {
        this.clusterNetworkName = clusterNetworkName;
    }

    /**
     * Sets the tsmResourceGroup to the group with the passed in name
     * returns true if the name is valid, false if the groupName was invalid or the cluster group could not be queried
     */
    public boolean setGroupForTSM(String groupName)
    {
        boolean result = true;
               
        // An empty map also triggers a fresh query, so a cluster with no user groups is queried
        // again on each call.
        if (groups == null || groups.isEmpty())
        {
            sdb.Trace("Called getInstance without querying groups");
            queryClusterGroups();
        }
        
        if (groups == null || groups.isEmpty())
        {
            sdb.Trace("Failed to query groups");
            result = false;
        }
        else if (!groups.containsKey(groupName))
        {
            sdb.Trace("Invalid group name passed in - " + groupName);
            result = false;
        }
        else
        {
            tsmResourceGroup = groups.get(groupName);
        }
        
        return result;
    }
    
    /**
     * Sets the nodes for TSM
     * @param nodeList names of the cluster nodes to use
     */
    public boolean setNodesForTSM(HashSet<String> nodeList)
    {
    	boolean result = true; 
    	       
        // Queries nodes lazily, the same way setGroupForTSM queries groups.
        if (nodes == null || nodes.isEmpty())
        {
            sdb.Trace("Called getInstance without querying nodes");
            queryClusterNodes();
        }
        if (nodes == null || nodes.isEmpty())
        {
            sdb.Trace("Attempt to query nodes failed");
            result = false;
        }
        else if (nodeList == null || nodeList.isEmpty())
        {
            sdb.Trace("Invalid list of nodes passed in");
            result = false;
        }
        else
        {
            nodesForTSM.clear();
            for (String s : nodeList)
            {
                if (!nodes.containsKey(s))
                {
                    sdb.Trace("Invalid node name passed in - " + s);
                    nodesForTSM.clear();
                    result = false;
                    break;
                }
                else
                {
                    nodesForTSM.add(nodes.get(s));
                    // Every chosen node loses its primary flag here. setPrimaryNode must therefore
                    // run after this method, or no node in the list stays marked primary.
                    nodes.get(s).setIsPrimary(false);
                }
            }
        } 
        
        return result;
    }
    
    /**
     * Sets the primary node to the passed in node name
     */
    public boolean setPrimaryNode(String nodeName)
    {
        boolean result = false;
            
            if (nodes.containsKey(nodeName))
            {
                primaryNode = nodes.get(nodeName);
                primaryNode.setIsPrimary(true);
                result = true;
            }
        
        return result;
    }
    
    /**
     * Validates the cluster group needed to install the server into a cluster
     * returns 0 if the cluster group is valid or an error number if not
     * 
     * Must have 2 or more nodes
     * Must have resources
     * Must have a Disk Resource
     * Must have a Network Resource
     * 
     * All disks must be online
     * The Primary node must own all disks
     */
    
    public int validateClusterGroup()
    {
        int rc = 0;
        
        if (groups == null || groups.isEmpty())
        {
            rc = RC_NO_GROUPS_AVAILABLE;
        }
        else if (nodesForTSM == null || nodesForTSM.size() < 2)
        {
            rc = RC_ONLY_ONE_NODE;
        }
        else if (tsmGroupResources == null || tsmGroupResources.isEmpty())
        {
            rc = RC_INSUFFICIENT_DISK;
        }
        else if (tsmGroupDiskResources == null || tsmGroupDiskResources.size() < 1)
        {
            rc = RC_INSUFFICIENT_DISK;
        }
        else if (tsmGroupNetworkResources == null || tsmGroupNetworkResources.isEmpty())
        {
            rc = RC_NO_NETWORK_RESOURCE;
        }
        else
        {
       
            // Stops at the first disk that is offline or whose node name differs from the
            // primary's, and reports that disk's condition only.
            for (WinClusterResource wcr : tsmGroupDiskResources)
            {
                if (!wcr.isOnline())
                {
                    rc = RC_DISKS_NOT_ONLINE;
                    break;
                }
                
                if (!wcr.getResourceNode().equals(primaryNode.getNodeName()))
                {
                    rc = RC_DISKS_ON_WRONG_NODE;
                    break;
                }
            }
        }
        
        return rc;
    }
   
    /**
     * Test the nodes to make sure they are valid for a TSM installation.
     * TSM must be installed on the primary node, and
     *     a) the level on each secondary node must match the primary node
     *
     */
    public HashMap<WinClusterNode,Integer> validateNodesForTSM()
    {
        HashMap<WinClusterNode,Integer> result = new HashMap<WinClusterNode,Integer>();
        int rc = 0;
        
        // A null map triggers one query. If that also fails, rc blocks all per-node checks below.
        if (nodes == null)
        {
            queryClusterNodes();
        }
        
        if (nodes == null)
        {
            rc = RC_CMD_FAILED;
        }
        
        // The local level is read through the user session and is the reference each node must
        // equal.
        String myLevel = sdb.getRegistryKey((WindowsProtocol)sdb.getUserRA(), "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server", 
                "PTFLevel", sdb.hostname, false);
        
        if (myLevel == null)
        {
            sdb.Trace("Could not get local level of TSM");
            rc = RC_CMD_FAILED;
        }
        
        if (rc == 0)
        {
            for (WinClusterNode wcn : nodesForTSM)
            {
                String  nodeName = wcn.getNodeName(),
                        path = null,
                        level = null;
            
                WindowsProtocol wp = wcn.getConnection();
            
                // A node with no connection gets 499, and the later nodes are still checked.
                if (wp == null)
                {
                    sdb.Trace("Connection failed");
                    result.put(wcn, RC_CMD_FAILED);
                    continue;
                }
            
                if (rc == 0)
                {
                    path = sdb.getRegistryKey(wp, "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server", "Path", sdb.hostname, true);
                    level = sdb.getRegistryKey(wp, "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server", "PTFLevel", sdb.hostname, false);
                    
                    // A missing or blank Path or PTFLevel both count as not installed. Path is
                    // checked first, so a node missing both reports on Path.
                    if (path == null || path.trim().equals(""))
                    {
                        sdb.Trace("Couldnt find Path on " + nodeName);
                        result.put(wcn, RC_TSM_NOT_INSTALLED_NODE);
                    }
                    else if (level == null || level.trim().equals(""))
                    {
                        sdb.Trace("Couldnt find PTFLevel on " + nodeName);
                        result.put(wcn, RC_TSM_NOT_INSTALLED_NODE);
                    }
                    else if (!level.equals(myLevel))
                    {
                        sdb.Trace("Wrong level of tsm on " + nodeName);
                        sdb.Trace("MyLevel = " + myLevel + " - Node Level:" + level);
                        result.put(wcn, RC_TSM_WRONG_LEVEL_NODE);
                    }
                    else
                    {
                        sdb.Trace("Node is valid");
                        result.put(wcn,0);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the single instance of WinClusterInfo, which may be null
     */
    public static WinClusterInfo getInstance()
    {
        return myInstance;
    }
    
    /**
     * Returns the single instance of WinClusterInfo
     * If no instance exists or it has a different clusterName, a new instance is created and returned
     */
    public static WinClusterInfo getInstance(String clusterName)
    {
        if (myInstance == null || !myInstance.getClusterName().equals(clusterName == null ? "" : clusterName))
        {
            myInstance = new WinClusterInfo(clusterName);
        }
        
        return myInstance;
    }
    
    /**
     * Returns true if there are clusters in the environment, false otherwise
     */
    public static boolean isClusterEnvironment()
    {
    	// isClusterEnv initializes to null, so the query runs only on the first call;
    	// later calls return the same value as the original query
    	if (isClusterEnv == null){
    		isClusterEnv = !queryClusters().isEmpty();
    	}
        return isClusterEnv;
    }

    /**
     * Queries the current enviromnment for any clusters
     * Returns a list of cluster names for any clusters found
     */
    public static ArrayList<String> queryClusters()
    {
        ArrayList<String> result = new ArrayList<String>();
  
        int rc = 0;
        ServerDB sdb = ServerDB.getInstance();
        String scriptName = "clusterqry.vbs";
        
        sdb.Trace("Entry");
        
        RemoteAccess  ra = sdb.getUserRA();
        
        sdb.Trace("Got user RA");

        // run cluster script to obtain cluster names
        //
        
        try
        {
            sdb.Trace("Querying for clusters in environment");
            sdb.Trace("script:");
            sdb.Trace("\n" + WinClusterScripts.getClusterNamesScript());
            ConvertingWriter cw = ra.getFileWriter(scriptName,false);
            cw.write(WinClusterScripts.getClusterNamesScript());
            cw.close();
            
            ProgramOutput po = ra.run("cscript /nologo " + scriptName);
    
            // process output
            //
            if (po.getReturnCode() != 0)
            {
                rc = po.getReturnCode();
                sdb.Trace("Could not obtain cluster list rc: " + rc);
                sdb.Trace(po.getStdout());
                sdb.Trace(po.getStderr());
                rc = RC_CMD_FAILED;
            }
            else
            {
                for (String line : po.getStdout().split(ra.getLineSeparator()))
                {
                    if (line.startsWith("Name: "))
                    {
                        sdb.Trace("Found cluster " + line);
                        result.add(line.substring(6).trim());
                    }
                    else
                    {
                        sdb.Trace("Found extraneous line " + line);
                    }
                }
            }
        
            // The script file is deleted only after the output has been processed; an exception
            // earlier skips this line.
            ra.rm(scriptName, false, false);
        }
        catch (Exception e)
        {
            sdb.Trace(e);
            rc = RC_CMD_FAILED;
        }
        
        return result;
    }   
        
}
