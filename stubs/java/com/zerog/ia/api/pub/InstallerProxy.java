// Stand-in for the installer's proxy handed to a custom code action: its variables and messages.
package com.zerog.ia.api.pub;

/**
 * Declares only three of the library interface's many methods.
 */
public interface InstallerProxy {
    /** Replaces each $NAME$ with the variable's value (an unset variable becomes ""). */
    String substitute(String text);
    void setVariable(String name, Object value);
    /** The message of the key, null when there is none. */
    String getValue(String key);
}
