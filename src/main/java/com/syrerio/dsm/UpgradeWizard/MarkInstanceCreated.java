/*
 * Installer action that records how instance formatting went on the current upgrade status. When
 * $format_rc$ is exactly "0", it copies the instance name, user and directory into the status,
 * marks configuration completed and sets $FormatRan$ to "true"; any other value only marks
 * configuration failed.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class MarkInstanceCreated extends CustomCodeAction implements ServerConfigConstants
{
  private UpgradeStatus statusObj = null;
  private ServerDB sdb = null;

  public void install(InstallerProxy proxy)
  {
    String method = "install";
    sdb = ServerDB.getInstance();
    sdb.Trace(this, method, "enter");
    
	statusObj = UpgradeStatusList.getInstance().getCurrent();
	
	if (proxy.substitute("$format_rc$").equals("0"))
	{
		sdb.Trace(this, method, "Changing status to config completed");
		statusObj.setInstanceName(sdb.getInstanceName());
		statusObj.setInstanceUser(sdb.getInstanceUser());
	    statusObj.setInstanceDir(proxy.substitute("$inst_dir$"));
	    statusObj.setStatus(UpgradeStatus.STATUS_CONFIG_INSTANCE_COMPLETED);
	    // Set only on success, so a failed format leaves $FormatRan$ as it was.
	    proxy.setVariable("$FormatRan$", "true");
	}
	else
	{
		sdb.Trace(this, method, "Changing status to config failed");
		statusObj.setStatus(UpgradeStatus.STATUS_CONFIG_INSTANCE_FAILED);
	}
	
	sdb.Trace(this, method, "exit");
	
	return;
  }

  /**
   * Uninstall leaves the recorded status untouched.
   */
  public void uninstall(UninstallerProxy up)
  {
    return;
  }

  public String getInstallStatusMessage()
  {
    return null;
  }

  public String getUninstallStatusMessage()
  {
    return null;
  }
}
