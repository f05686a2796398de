// Stand-in for the remote-access library's operating-system kinds.
package com.ibm.tivoli.remoteaccess;

public enum OSResourceType {
    AIX, Linux, SUSELinux, RedHatLinux, HPUX, Solaris, Windows;

    /** The kind of the named OS ("Linux", "AIX", "Windows", ...), read from /etc/os-release on Linux. */
    static OSResourceType of(String osName) {
        String name = osName.toLowerCase();
        if (name.startsWith("windows")) return Windows;
        if (name.startsWith("aix")) return AIX;
        if (name.startsWith("hp")) return HPUX;
        if (name.startsWith("sunos") || name.startsWith("solaris")) return Solaris;
        try {
            String release = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/etc/os-release"))).toLowerCase();
            if (release.contains("suse")) return SUSELinux;
            if (release.contains("red hat") || release.contains("rhel")) return RedHatLinux;
        } catch (java.io.IOException e) {
            // no release file: plain Linux
        }
        return Linux;
    }
}
