// Stand-in for the installer's proxy handed to a custom code panel.
package com.zerog.ia.api.pub;

public interface CustomCodePanelProxy extends InstallerProxy {
    /** The installer service of the class (GUIAccess), null for any other. */
    Object getService(Class<?> service);
}
