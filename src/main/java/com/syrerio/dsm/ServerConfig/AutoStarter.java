package com.syrerio.dsm.ServerConfig;

//   Interface class for the Autostarter classes.
public interface AutoStarter {

  /**
   * Method used when deleting an instance.  This method will remove
   * the autostart entry for this instance.
   * @return boolean True if it was successful, false it it wasn't.
   */
  public boolean remove();
  /**
   * Method used when creating an instance.  This method will add
   * the autostart entry for this instance.
   * @return boolean True if it was successful, false it it wasn't.
   */
  public boolean add();
  /**
   *   Method to return the error string if on occurred.
   *   @return The error string if there was one, otherwise returns null.
   */
  public String getErrorString();
}
