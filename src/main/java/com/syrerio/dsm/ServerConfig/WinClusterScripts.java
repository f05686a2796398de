/*
 * Builds VBScript source text that queries the local failover cluster through the WMI
 * root\mscluster namespace and echoes one labelled line per result. Every public method joins the
 * same three pieces in order: the header, which binds objWMIService; a Set colItems line running
 * one query; and a For Each loop whose body prints each item. The scripts share no state, so each
 * one runs on its own. Fields in group and resource lines are separated by |~!|, so whoever reads
 * the output can split them even when names contain spaces.
 */
package com.syrerio.dsm.ServerConfig;

/*
 *  This class builds VBScripts that use the	
 *  MSCluster WMI provider to extract cluster info.
 *
 */

public class WinClusterScripts {

	/**
	 * On Error Resume Next lets the script carry on past a failing call instead of stopping. The
	 * name "." makes the moniker point at the local machine, and strClustername is also spliced
	 * into nodeQuery when the script runs.
	 */
	private static final String scriptHeader =
		"On Error Resume Next\r\n" + "strClustername = \".\"\r\n"+
		"Set objWMIService = GetObject(\"winmgmts:\" _\r\n"+
		  "& \"{impersonationLevel=impersonate}!\\\\\" & strClustername & \"\\root\\mscluster\")\r\n";
	
	/**
	 * The query is placed inside a VBScript string literal, so embedded " & var & " pieces, as in
	 * nodeQuery, are joined in by the script itself rather than by Java.
	 */
	private static final String setColItemsQuery = 
		"Set colItems = objWMIService.ExecQuery(\"%s\")\r\n";
	
	private static final String nodeQuery =
		"Associators of {MSCluster_Cluster.Name='\" & strClustername & \"'} WHERE AssocClass = MSCluster_ClusterToNode";
	private static final String clusterQuery = 
		"Select * from MSCluster_Cluster";
	private static final String db2ServerQuery = 
		"Select * from MSCluster_Resource WHERE Type = 'DB2 Server'";
	/**
	 * Java fills %s with the caller's node name, which lands between single quotes in the WQL
	 * text.
	 */
	private static final String	groupNodeQuery = 		
		"Associators of {MSCluster_Node.Name='%s'} WHERE AssocClass = MSCluster_NodeToActiveGroup";
	private static final String groupResourceQuery =
		"Associators of {MSCluster_ResourceGroup.Name='%s'} WHERE AssocClass = MSCluster_ResourceGroupToResource";	

	private static final String netInterfaceQuery = 
		"Select * from MSCluster_NetworkInterface";

	/**
	 * The body passed in for %s must end in \r\n so that Next starts its own line; every body
	 * built in this class does.
	 */
	private static final String forLoopOverTable = "For Each objItem in colItems\r\n%sNext\r\n";
	/**
	 * Sets partition to the path of the last partition found on the last disk of this resource, or
	 * to empty. It must come before printResourceLine in the loop body, which reads partition.
	 */
	private static final String getDriveLetters = "partition = \"\"\r\n" +
		"If objItem.Type = \"Physical Disk\" Then\r\n" +
		"Set diskItems = objWMIService.ExecQuery(\"Associators of {MSCluster_Resource.Name='\" & objItem.Name & " +
		"\"'} WHERE AssocClass = MSCluster_ResourceToDisk\")\r\n" +
		"For Each diskItem in diskItems\r\n" +
		"partition = \"\"\r\n" +
		"Set partItems = objWMIService.ExecQuery(\"Associators of {MSCluster_Disk.ID='\" & diskItem.ID & " +
		"\"'} WHERE AssocClass = MSCluster_DiskToDiskPartition\")\r\n" +
		"For Each partItem in partItems\r\n" +
		"partition = partItem.Path\r\n" +
		"Next\r\n" +
		"Next\r\n" +
		"End If\r\n";
	
	private static final String printClusterLine = "Wscript.Echo \"Name: \" & objItem.Name\r\n";

	private static final String printNodeLine = "Wscript.Echo \"Node: \" & objItem.Name & \" \" & objItem.State\r\n";

	/**
	 * The %s holds the node name fixed when the script is built, so for a node NODE1 each line
	 * echoes Group: name|~!|NODE1|~!|state.
	 */
	private static final String printGroupLine = "Wscript.Echo \"Group: \" & objItem.Name & \"|~!|%s|~!|\" & objItem.State\r\n";

	private static final String printNetIntLine = "Wscript.Echo \"Network: \" & objItem.Network\r\n";

	private static final String printResourceLine = "If partition = \"\" Then\r\n" +
		"Wscript.Echo \"Resource: \" & objItem.Name & \"|~!|\" & objItem.Type & \"|~!|\" & objItem.State\r\n" +
		"Else\r\n" +
		"Wscript.Echo \"Resource: \" & objItem.Name & \"|~!|\" & objItem.Type & \"|~!|\" & objItem.State & \"|~!|\" & partition\r\n" +
		"End If\r\n";

	public static String getClusterNamesScript() {
		String script = "";
		script += scriptHeader + 
			String.format(setColItemsQuery, clusterQuery) +
			String.format(forLoopOverTable, printClusterLine);
		return script;
	}

	public static String getClusterNodesScript() {
		String script = "";
		script = scriptHeader + String.format(setColItemsQuery, nodeQuery) +
			String.format(forLoopOverTable, printNodeLine);
		return script;
	}
	
	public static String getClusterGroups(String primaryNode) {
		String script = "";
		// The formatted query and print line go in as format arguments, not format strings, so a %
		// inside the node name is not interpreted a second time.
		script += scriptHeader + String.format(setColItemsQuery, String.format(groupNodeQuery, primaryNode)) +
			String.format(forLoopOverTable, String.format(printGroupLine, primaryNode));
		return script;
	}

	public static String getNetworkInterfaces() {
		String script = "";
		script += scriptHeader +
			String.format(setColItemsQuery, netInterfaceQuery) + 
			String.format(forLoopOverTable, printNetIntLine);
		return script;
	}

	public static String getClusterGroupResources(String tsmGroup) {
		String script = "";
		script = scriptHeader + 
			String.format(setColItemsQuery, String.format(groupResourceQuery, tsmGroup)) +
			String.format(forLoopOverTable, getDriveLetters + printResourceLine); 
		return script;
	}

	public static String getDB2ServerResources() {
		String script = "";
		script = scriptHeader + String.format(setColItemsQuery, db2ServerQuery) +
			String.format(forLoopOverTable, printResourceLine);
		return script;
	}
}
