/*
 * Holds one Windows cluster group's name, owning node and int status, fixed by the constructor
 * with no setters; toString returns only the group name.
 */
package com.syrerio.dsm.ServerConfig;

public class WinClusterGroup
{
    private String groupName;
    private String nodeName;
    private int groupStatus;

    public WinClusterGroup(String name, String node, int status)
    {
        this.groupName = name;
        this.nodeName = node;
        this.groupStatus = status;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public int getGroupStatus()
    {
        return groupStatus;
    }

    public String toString()
    {
        return groupName;
    }


}
