/*
 * Shared names, upgrade method values and size values that the upgrade wizard panels can implement
 * or reference.
 */
package com.syrerio.dsm.UpgradeWizard;

/**
 * Constants shared by the upgrade wizard panels.
 *
 */
public interface UpgradeConstants {
	public static final String MANIFEST_FILE				= "ExtracT.mft";
	public static final String UPGRADE_METHOD_NETWORK 		= "Network";
	public static final String UPGRADE_METHOD_MEDIA   		= "Media";
	public static final int OUTPUT_BOX_HEIGHT 				= 120000;
	public static final int TEXT_FIELD_HEIGHT 				= 23;

}
