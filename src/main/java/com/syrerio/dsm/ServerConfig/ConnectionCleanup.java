package com.syrerio.dsm.ServerConfig;

/**
 *  Small interface used to request that open remote access connections
 *  be cleaned up.
 */
public interface ConnectionCleanup {

	/**
	 * Method used to clean up any remote access connections that are
	 * currently open.
	 */
  public void cleanupConnections(); 
}
