// Stand-in for the installer's custom code action.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
    public abstract void install(InstallerProxy ip);
    public abstract void uninstall(UninstallerProxy up);
    public abstract String getInstallStatusMessage();
    public abstract String getUninstallStatusMessage();
}
