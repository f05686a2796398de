package com.syrerio.dsm.UpgradeWizard;

import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ServerConfig.DevConfig;
import com.syrerio.dsm.ServerConfig.OptionsFile;
import com.syrerio.dsm.ServerConfig.ServerConfigConstants;
import com.syrerio.dsm.ServerConfig.ServerDB;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;

/**
 * CopyFiles.java
 * 
 * This class copies files from the old server and copies them to the installation directory
 */
public class CopyFiles extends CustomCodeAction implements ServerConfigConstants, UpgradeConstants
{
   private static final String DEVCONFIG_FILE = "devconfig.upg";
   private UpgradeStatus statusObj = null;
   private ServerDB sdb = null;

   public void install(InstallerProxy proxy)
   {
      String method = "install";
      OptionsFile oldOptFile = null;
      OptionsFile newOptFile = null;
      DevConfig oldDevConfig = null;
      DevConfig newDevConfig = null;
      String[] devConfigFiles = null;

      // The shared ServerDB holds the upgrade connections and options files, and every step below
      // traces through it.
      sdb = ServerDB.getInstance();
      sdb.Trace(this, method, "enter");
      statusObj = UpgradeStatusList.getInstance().getCurrent();

      //
      // Copy the old Options file to the new server.
      //
      oldOptFile = sdb.setUpgradeOptionsFile(statusObj.getOptFile());
      newOptFile = sdb.getOptionsFile();
      newOptFile.copy(oldOptFile);

      // Remove the devconfig entries that presently exist
      devConfigFiles = newOptFile.getDevConfig();
      // Entries copied from the old options file still point at the old server's devconfig files,
      // so all of them are dropped before the single new entry is added below.
      for (int i = 0; i < devConfigFiles.length; i++)
      {
    	  newOptFile.removeDevConfig(devConfigFiles[i]);
      }

      //
      // Now copy the devconfig file over to the installation directory.
      // This file is obtained from the old server; the first entry
      // that can be read is used.
      //
      if (oldOptFile != null)
      {
         RemoteAccess rootRA = sdb.getUpgradeRootRA();
         // Defaults to '/' so path building still works if the remote OS cannot be queried.
         char fileSep = '/';
         try { fileSep = rootRA.getOS().getSeparator(); }
         catch (Exception e) { sdb.Trace(this, method, "Error determining file separator"); }
         devConfigFiles = oldOptFile.getDevConfig();
         // The loop stops at the first devconfig entry that opens without an exception; later
         // entries are only tried when earlier ones are missing or unreadable.
         for (int i = 0; i < devConfigFiles.length && oldDevConfig == null; i++)
         {
            sdb.Trace(this, method, "devConfigFile: " + devConfigFiles[i]);
            String path = null;
            File dcf = new File(devConfigFiles[i]);

            // Resolve the absolute name
            if (dcf.isAbsolute())
            {
               sdb.Trace(this, method, "path is absolute");
               path = devConfigFiles[i];
            }
            else
            {
               // A relative devconfig name is taken relative to the directory holding the old
               // server's disk file, joined with the old server's separator rather than the local
               // one.
               path = new File(statusObj.getDiskFile()).getParent();
               path = path + fileSep + devConfigFiles[i];
               sdb.Trace(this, method, "path is relative, resolved path: " + path);
            }

            // try to read it.
            try { oldDevConfig = new DevConfig(path, rootRA, false, oldOptFile); }
            catch (FileNotFoundException fnfe) { sdb.Trace(this, method, "Devconfig file " + path + " was not found"); }
            catch (Exception e) { sdb.Trace(this, method, "Exception reading devconfig file: " + path); sdb.Trace(this, method, e); }
         }

         // Open up a fresh DEVCONFIG file
         if (oldDevConfig != null)
         {
        	 RemoteAccess userRA = sdb.getUserRA();
        	 String newFile = proxy.substitute("$inst_dir$") + fileSep + DEVCONFIG_FILE;
        	 // An IOException here leaves newDevConfig null, and nothing is copied.
        	 try { newDevConfig = new DevConfig(newFile, userRA, true, oldOptFile); }
        	 catch (IOException ioe) { sdb.Trace(this, method, "Cannot create devconfig file " + newFile); sdb.Trace(this, method, ioe); }

        	 //
        	 // copy the data and write it out. Also add this new file
        	 // to the options file.
        	 //
        	 if (newDevConfig != null)
        	 {
        	    newDevConfig.copy(oldDevConfig);
        	    newDevConfig.write();

        	    // Only the bare file name is recorded, so the entry resolves relative to the new
        	    // server's own directory.
        	    newOptFile.addDevConfig(DEVCONFIG_FILE);
        	    newOptFile.write();
        	 }
         }
      }
      
      //
      // If we're doing a upgrade from media, we need to copy the manifest
      // file to the working directory.
      //
      if (statusObj.getUpgradeMethod().equals(UPGRADE_METHOD_MEDIA))
    	  copyManifest();

      //
      // See if we need to copy the ssl files from the old server to the new server
      //
      sdb.Trace(this, method, "55 server ssl enabled? " + oldOptFile.isSslEnabled());
      // oldOptFile is used without a null check here, although the devconfig block above allows
      // for it being null.
      sdb.Trace(this, method, "6x server ssl supported? " + newOptFile.isSSLSupported());
      sdb.Trace(this, method, "Copy ssl files? " + (oldOptFile.isSslEnabled() && newOptFile.isSSLSupported()));
      // Key database files are copied only when the old server had SSL on and the new options file
      // supports it.
      if ( (oldOptFile.isSslEnabled()) && (newOptFile.isSSLSupported()) )
    	  copyKeyDb(oldOptFile.getOptFileLocation());
      sdb.Trace(this, method, "exit");
   }


   /**
    * Copy the manifest file from the media package to the working directory
    */
   private void copyManifest()
   {
      String method = "copyManifest";
      String[] manifestLines = null;
      BufferedWriter writer = null;
      sdb.Trace(this, method, "enter");

      // Read in the manifest from the package
      manifestLines = sdb.readUpgradeFileAR(statusObj.getManifestFile());

      // If we find the file, then write out a copy of it
      int rc = 0;
      if (manifestLines != null)
      {
         // A null result means the manifest could not be read, and then no copy is written.
         sdb.Trace(this, method, "Manifest has " + manifestLines.length + " lines");
         // The output name matches the manifest name DoExtractPanel builds and later records in
         // the status object.
         writer = sdb.openFileForWriting(MANIFEST_FILE);
         // The first write failure sets rc and ends the loop, leaving a partial file, but the
         // writer is still closed.
         for (int i = 0; i < manifestLines.length && rc == 0; i++)
         {
            try
            {
               writer.write(manifestLines[i]);
               writer.newLine();
            }
            catch (IOException ioe)
            {
               sdb.Trace(this, method, ioe);
               rc = -1;
            }
         }
         sdb.closeFile(writer);
      }
      
      sdb.Trace(this, method, "exit");      
   }

   /**
    * copy the contents of the key database files into the 6x instance directory
    * @param dir directory on the old server that holds the key database files
    */
   private void copyKeyDb(String dir)
   {
      String method = "copyKeyDb";
      RemoteAccess ra = sdb.getUpgradeRootRA();
      String src_certkdb = new File(dir, "cert.kdb").getAbsolutePath();      
      String src_certcrl = new File(dir, "cert.crl").getAbsolutePath();
      String src_certarm = new File(dir, "cert.arm").getAbsolutePath();
      String src_certsth = new File(dir, "cert.sth").getAbsolutePath();
      String src_certrdb = new File(dir, "cert.rdb").getAbsolutePath();

      sdb.Trace(this, method, "enter");

      //
      // Let's not copy files if its not needed. The only time we need to do an actual copy
      // is when the instance directory has changed from 5x to 6x, or we're doing a remote 
      // setup to a different server. 
      //
      if (!sdb.isRemoteUpgrade() && dir.equalsIgnoreCase(sdb.getInstanceDir()))
      {
    	  sdb.Trace(this, method, "Instance directory unchanged. No files will be copied.");
    	  sdb.Trace(this, method, "exit");
    	  return;
      }
      
      // Show the pwd first
      try { sdb.Trace(this, method, "pwd: " + ra.getCurrentDirectory()); }
      catch (ConnectException connex) {  sdb.Trace(this, method, "pwd: " + connex); }
      // Each of the five files is optional: a missing one is only traced. Any exception ends the
      // remaining copies, since they share one try block.
      try
      {
    	  /////////////////// cert.kdb
         if (ra.exists(src_certkdb))
         {
           File certkdb = new File(sdb.getInstanceDir(), "cert.kdb");
           ra.getFile(src_certkdb, certkdb);
           // The copied file is handed to the instance user, presumably because the root
           // connection fetched it.
           ra.run("chown " + sdb.getInstanceUser() + " \"" + certkdb.getAbsolutePath() + "\"");
           sdb.Trace(this, method, "Got " + src_certkdb);
         }
         else
           sdb.Trace(this, method, src_certkdb + " not found");

         /////////////////// cert.crl
         if (ra.exists(src_certcrl))
         {
           File certcrl = new File(sdb.getInstanceDir(), "cert.crl");
           ra.getFile(src_certcrl, certcrl);
           ra.run("chown " + sdb.getInstanceUser() + " \"" + certcrl.getAbsolutePath() + "\"");
           sdb.Trace(this, method, "Got " + src_certcrl);
         }
         else
           sdb.Trace(this, method, src_certcrl + " not found");
         
         /////////////////// cert.arm
         if (ra.exists(src_certarm))
         {
           File certarm = new File(sdb.getInstanceDir(), "cert.arm");
           ra.getFile(src_certarm, certarm);
           ra.run("chown " + sdb.getInstanceUser() + " \"" + certarm.getAbsolutePath() + "\"");
           sdb.Trace(this, method, "Got " + src_certarm);
         }
         else
           sdb.Trace(this, method, src_certarm + " not found");
         
         /////////////////// cert.sth
         if (ra.exists(src_certsth))
         {
           File certsth = new File(sdb.getInstanceDir(), "cert.sth");
           ra.getFile(src_certsth, certsth);
           ra.run("chown " + sdb.getInstanceUser() + " \"" + certsth.getAbsolutePath() + "\"");
           sdb.Trace(this, method, "Got " + src_certsth);
         }
         else
           sdb.Trace(this, method, src_certsth + " not found");

         /////////////////// cert.rdb
         if (ra.exists(src_certrdb))
         {
           File certrdb = new File(sdb.getInstanceDir(), "cert.rdb");
           ra.getFile(src_certrdb, certrdb);
           ra.run("chown " + sdb.getInstanceUser() + " \"" + certrdb.getAbsolutePath() + "\"");
           sdb.Trace(this, method, "Got " + src_certrdb);
         }
         else
           sdb.Trace(this, method, src_certrdb + " not found");
      }
      catch (Exception ioex) { sdb.Trace(this, method, ioex); }
      sdb.Trace(this, method, "exit");
   }

   /**
    * Nothing is undone on uninstall.
    */
   public void uninstall(UninstallerProxy up)
   {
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
