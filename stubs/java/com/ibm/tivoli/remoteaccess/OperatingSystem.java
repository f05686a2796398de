// Stand-in for the remote-access library's description of the target host's operating system.
package com.ibm.tivoli.remoteaccess;

public class OperatingSystem {
    private final OSResourceType type;

    OperatingSystem(OSResourceType type) {
        this.type = type;
    }

    public char getSeparator() { return type == OSResourceType.Windows ? '\\' : '/'; }
    public OSResourceType getOSResourceType() { return type; }
}
