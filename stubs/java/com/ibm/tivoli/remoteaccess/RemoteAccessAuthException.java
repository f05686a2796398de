// Stand-in for the remote-access library's sign-in failure (the library can't be had here).
package com.ibm.tivoli.remoteaccess;

public class RemoteAccessAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteAccessAuthException(String message) {
        super(message);
    }
}
