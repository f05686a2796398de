package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.IOException;

//   Autostarter class to add the instance to the inittab file.
public class AixAutoStarter implements AutoStarter {

  /**
   * The same connection both reads /etc/inittab and runs mkitab and rmitab.
   */
  private RemoteAccess rootRA;
  private String myInstanceName;
  private String userid;
  private String instanceDir;
  private String errString;
  private ServerDB serverDB = ServerDB.getInstance();
  /**
   *  Constructor for building the AixAutoStarter.  Requires the userid
   *  for the instance and the instance directory.
   *  @param userid the userid for the instance.
   *  @param instanceDir the path name of the instance directory.
   */
  AixAutoStarter(String userid, String instanceDir, RemoteAccess rootRA) {
    String method = "Constructor";
    Trace.trEntry(Trace.CONFIG, this, method, 
                  "userid: " + userid + ", instancee dir: " + instanceDir);
    // These values are trimmed because read matches the directory between blanks exactly as add
    // writes it, so untrimmed values would never match. A null userid or instanceDir throws here.
    this.userid = userid.trim();
    this.instanceDir = instanceDir.trim();
    this.rootRA = rootRA;
    myInstanceName = null;
    errString = null;
    Trace.trExit(Trace.CONFIG, this, method);
    return;
  }
  
  /**
   *  Method to read the /etc/inittab file and see if we have this
   *  instance defined.
   *  @return int return code.  0 - ok, -1 means we had trouble opening
   *  the inittab file and that is a severe error.
   **/
  private int read() {
    String method = "read";
    int rc = 0;
    Trace.trEntry(Trace.CONFIG, this, method);
    
    //   Initialize the name to null.
    myInstanceName = null;
    
    //   Get a bufferedReader to read the /etc/inittab file.
    try (BufferedReader reader = new BufferedReader(rootRA.getFileReader("/etc/inittab"))) {
      
      /**
       *   Read the file until we find the entry for the instance or we hit
       *   end of file.
       */
      String line = reader.readLine();
      // The loop stops at the first line that contains " -i <instanceDir> ". The trailing blank
      // keeps /a/inst from matching an entry for /a/inst2. The instance name is the inittab
      // identifier before the first ':'.
      while (line != null && myInstanceName == null) {
        /**
         *   First see if the line has the instance directory as add writes
         *   it.  If so, then this is probably part of our instance.
         */
        if (line.indexOf(" -i " + instanceDir + " ") != -1) {
          /**
           *   Isolate the instance name from the start of the line.
           */
          myInstanceName = line.substring(0,line.indexOf(":"));
          Trace.trPrintf(Trace.CONFIG, this, method, "Found instance name " + myInstanceName);
        }
        
        //   Read the next line.
        line = reader.readLine();
      }
    } catch (IOException ioe) {
      //   Indicate some problem with reading the file.
      errString = ioe.toString();
      Trace.trPrintf(Trace.CONFIG, this, method, "IOException received reading /etc/inittab");
      Trace.trPrintf(Trace.CONFIG, this, method, errString);
      rc = -1;
    }
    
    //   Return our return code.
    Trace.trExit(Trace.CONFIG, this, method, "rc: " + rc);
    return rc;
  }
  /**
   * Method used when deleting an instance.  This method will remove
   * the entry from the inittab file for this instance.
   * @return boolean True if it was successful, false it it wasn't.
   */
  public boolean remove() {
    String method = "remove";
    // The result stays true when no entry exists, so removing an absent entry counts as success.
    boolean result = true;
    Trace.trEntry(Trace.CONFIG, this, method);
    
    /**
     *   Only try to remove the entry for the instance if the inittab
     *   file could be read.
     */
    if (read() == 0) {
      //   See if we have to remove anything.
      if (myInstanceName != null) {
        //   Build the rmitab command for AIX.
        String cmd = "/usr/sbin/rmitab \"" + myInstanceName + "\"";
        try {
          //   Log what we are preparing to do.
          Trace.trPrintf(Trace.CONFIG, this, method, "Executing command: " + cmd);
          // Run the commmand.
          ProgramOutput po = rootRA.run(cmd);
          // A nonzero rc makes remove fail, and stderr is kept for getErrorString.
          if (po.getReturnCode() != 0) {
            errString = po.getStderr();
            Trace.trPrintf(Trace.CONFIG, this, method, "rc from cmd was " + po.getReturnCode());
            result = false;
          }
        } catch (Exception e) {
          Trace.trPrintf(Trace.CONFIG, this, method, "Command generated exception");
          errString = e.toString();
          Trace.trPrintf(Trace.CONFIG, this, method, errString);
          result = false;
        }
      }
    } else {
      Trace.trPrintf(Trace.CONFIG, this, method, "Remove skipped on read failure");
      result = false;
    }
    
    Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
    return result;
  }
  /**
   * Method used when creating or launching an instance.  This method will add
   * the entry to the inittab file for this instance.
   * @return boolean True if it was successful, false it it wasn't.
   */
  public boolean add() {
    String method = "add";
    boolean result = true;
    Trace.trEntry(Trace.CONFIG, this, method);
    
    //   Build the mkitab command for AIX.
    String cmd = "/usr/sbin/mkitab ";
    
    /**
     *   First call remove to clean up any previous entries that may exist
     *   leftover from a past instance.
     */
    Trace.trPrintf(Trace.CONFIG, this, method, "Calling remove to clean up previous entries");
    // The result is ignored, so add goes on even if the removal failed. Because read sets
    // myInstanceName, an existing identifier is reused for the new entry. A failed read leaves it
    // null, and a new one is built below.
    remove();
    
    //   If we didn't get an instance name, build one.
    if (myInstanceName == null) {
      //   Use t<userid>; it could be any identifer
      myInstanceName = "t" + userid;
    }
    
    //   Complete the command string.
    cmd += "\"" + myInstanceName + ":2:once:" + serverDB.getServerTsmDir() + "/server/bin/rc.dsmserv ";
    // The entry has the form id:2:once:command, e.g. "tuser1:2:once:<tsm
    // dir>/server/bin/rc.dsmserv -u user1 -i /home/inst -q ...". The " -i <dir> " part must keep
    // this exact form, because read finds the entry by it.
    cmd += "-u ";
    cmd += userid + " -i " + instanceDir + " -q >/dev/console 2>&1 # Tivoli Storage Manager\"";
    
    try {
      //   Log what we are preparing to do.
      Trace.trPrintf(Trace.CONFIG, this, method, "Executing command: " + cmd);
       //   Run the command.
      ProgramOutput po = rootRA.run(cmd);
      int rc = po.getReturnCode();
      Trace.trPrintf(Trace.CONFIG, this, method, "rc from cmd was " + rc);
      if (rc != 0) {
        errString = po.getStderr();
        Trace.trPrintf(Trace.CONFIG, this, method, "msg from cmd was " + errString);
        result = false;
      }
    } catch (Exception e) {
      errString = e.toString();
      Trace.trPrintf(Trace.CONFIG, this, method, "cmd generated an exception");
      Trace.trPrintf(Trace.CONFIG, this, method, errString);
      result = false;
    }
    
    Trace.trExit(Trace.CONFIG, this, method, "result: " + result);
    return result;
  }
  /**
   *   Method to return the error string if on occurred.
   *   @return The error string if there was one, otherwise returns null.
   */
  public String getErrorString() {
    // errString is never cleared. It can still hold a message from an earlier call, including the
    // remove step run inside add.
    return errString;
  }
}
