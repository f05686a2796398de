/*
 * Callback for a finished load: which side (isExtract) and its return code.
 */
package com.syrerio.dsm.UpgradeWizard;

public interface LoadDoneNotifier
{
  public void signalDone(boolean isExtract, int rc);
}
