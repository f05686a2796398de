/*
 * Holds one Windows cluster resource with its group, node, name, type and numeric state, and turns
 * that state into text. States follow the numbering declared below, with -1 for unknown; only the
 * drive letter can change after construction, and it stays empty until setDriveLetter is called.
 */
package com.syrerio.dsm.ServerConfig;

public class WinClusterResource
{
    private static final int STATE_UNKNOWN = -1;

    //cluster resource states
    private static final int INHERITED = 0;
    private static final int INITIALIZING = 1;
    private static final int ONLINE = 2;
    private static final int OFFLINE = 3;
    private static final int FAILED = 4;

    private static final int PENDING = 128;
    private static final int ONLINE_PENDING = 129;
    private static final int OFFLINE_PENDING = 130;

    private String resourceName;
    private String resourceType;
    private String resourceNode;
    private String resourceGroup;
    private int resourceStatus;
    private String driveLetter;
    
    public WinClusterResource(String group, String node, String name, String type, int status)
    {
        resourceName = name;
        resourceType = type; 
        resourceNode = node;
        resourceGroup = group;
        resourceStatus = status;
        driveLetter = "";
    }
    
    public String getDriveLetter()
    {
    	return driveLetter;
    }
    
    public String getResourceGroup()
    {
    	return resourceGroup;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public String getResourceNode()
    {
        return resourceNode;
    }            
    
    public int getResourceStatus()
    {
        return resourceStatus;
    }      
    
    /**
     * Only state 2 counts as online; ONLINE_PENDING, 129, returns false.
     */
    public boolean isOnline()
    {
    	return resourceStatus == ONLINE;
    }
    
    public String getResourceStatusString()
    {
    	String result = "State Unknown";
    	
    	// Any value not among the eight named states, including STATE_UNKNOWN (-1), falls to the
    	// default and yields "State Unknown".
    	switch ( resourceStatus )
    	{
		case INHERITED:
			result = "Inherited";
			break;
		case INITIALIZING:
			result = "Initializing";
			break;
		case ONLINE:
			result = "Online";
			break;
		case OFFLINE:
			result = "Offline";
			break;
		case FAILED:
			result = "Failed";
			break;
		case PENDING:
			result = "Pending";
			break;
		case ONLINE_PENDING:
			result = "Online Pending";
			break;
		case OFFLINE_PENDING:
			result = "Offline Pending";
			break;
		default:
			result = "State Unknown";

    	}
    	return result; 
    }

    public String getResourceType()
    {
        return resourceType;
    }        
    
    /**
     * The value is stored unchanged with no check, so null or a full path is kept as given.
     */
    public void setDriveLetter( String path )
    {
    	driveLetter = path;
    }
    
    public String toString()
    {
        // Formats as "name - type"; name "res1" with type "IP Address" gives "res1 - IP Address".
        return String.format("%s - %s", resourceName, resourceType);
    }


}
