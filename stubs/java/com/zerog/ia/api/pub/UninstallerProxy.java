// Stand-in for the installer's proxy handed to a custom code action when it uninstalls.
package com.zerog.ia.api.pub;

/**
 * Empty here, unlike the library interface, which declares methods.
 */
public interface UninstallerProxy {
}
