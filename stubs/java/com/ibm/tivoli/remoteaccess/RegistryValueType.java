// Stand-in for the remote-access library's Windows registry value types.
package com.ibm.tivoli.remoteaccess;

public enum RegistryValueType {
    SZ, EXPAND_SZ, DWORD, BINARY
}
