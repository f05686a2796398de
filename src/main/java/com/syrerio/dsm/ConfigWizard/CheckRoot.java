/*
 * Installer action that opens the shared ServerDB with a trace file chosen by whether this run is
 * an upgrade. It reports through $CheckRoot$ whether that worked. After success, it copies the
 * Limits.Text value into $limits_text$ on non-Windows systems and sets it to an empty string
 * otherwise.
 */
package com.syrerio.dsm.ConfigWizard;

import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Custom code action that sets up tracing and the limits text variable.
 */
public class CheckRoot extends CustomCodeAction {

	public CheckRoot()
	{
	}

    public void install (InstallerProxy ip)
    {
        String traceFile;
        // The comparison is exact, so any value other than "True", including an empty
        // substitution, selects the configuration trace file.
        if (ip.substitute("$IsUpgrade$").equals("True"))
            traceFile = "dsmupgdx.trc";
        else
            traceFile = "dsmicfgx.trc";
        
        ServerDB sdb = null;

        try
        {
            sdb = ServerDB.getInstance(traceFile, ip.substitute("$EXTRACTOR_DIR$"));
        }
        catch (Exception e)
        {
            System.err.println("Exception thrown:\n"+e.toString());
            // Returns before $limits_text$ is set, so that variable is set only when ServerDB
            // opened.
            ip.setVariable("$CheckRoot$", "Connect");
            return;
        }

        sdb.Trace(this, "install", "enter");
        
        ip.setVariable("$CheckRoot$", "OK");
        
        System.err.println("EXTRACTOR_DIR= "+ip.substitute("$EXTRACTOR_DIR$"));
        System.err.println("$EXTRACTOR_EXECUTABLE$= "+ip.substitute("$EXTRACTOR_EXECUTABLE$"));
        
        // On non-Windows systems, pass the limits text on to the installer
        if(!sdb.isWindows()&& ip.getValue("Limits.Text") != null){
            String limitsText     = ip.getValue("Limits.Text");
            sdb.Trace("Set limits text to" + limitsText);
            ip.setVariable("$limits_text$",  limitsText);
        } else ip.setVariable("$limits_text$", "");

        sdb.Trace(this, "install", "exit");
    }

    /**
     * Both status message methods return null rather than supplying their own text.
     */
    public String getInstallStatusMessage ()
    {
        return null;
    }

    public String getUninstallStatusMessage ()
    {
        return null;
    }

    public void uninstall (UninstallerProxy up)
    {
    }

}
