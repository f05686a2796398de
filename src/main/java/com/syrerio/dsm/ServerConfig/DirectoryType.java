package com.syrerio.dsm.ServerConfig;

/**
 * 
 * Description:  
 * The directory type could be any one of the following:
 * SERVERINSTDIR = directory for server instance
 * DBDIR = database directory
 * ARCHIVELOGDIR  = Archive log directory
 * ACTIVELOGDIR = Active log directory
 * FAILARCHLOGDIR = Failovery Archive log directory
 * MIRRORLOGDIR = Mirror log directory
 * HOMEDIR = Home directory
 * 
 */
public enum DirectoryType {
  /**
   * Declaration order fixes ordinal() and compareTo, so reordering changes both.
   */
  SERVERINSTDIR, DBDIR, ARCHIVELOGDIR, ACTIVELOGDIR, FAILARCHLOGDIR, MIRRORLOGDIR,HOMEDIR;
}
