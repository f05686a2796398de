// Stand-in for the remote-access library's session to a UNIX host (this machine). The host's kind
// follows this machine's OS unless the setting dsm.remote.os (e.g. AIX) names another.
package com.ibm.tivoli.remoteaccess;

public class UNIXProtocol extends RemoteAccess {

    public UNIXProtocol(String username, char[] password, String hostname) {
        super(username, hostname, OSResourceType.of(System.getProperty("dsm.remote.os", System.getProperty("os.name"))));
    }
}
