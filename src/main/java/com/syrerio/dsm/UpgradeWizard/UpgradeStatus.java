/*
 * Records how far one server database upgrade has got: disk file, options file, manifest, method,
 * device type, instance details and an integer status code. It converts to and from one XML
 * StatusEntry element, so progress survives a restart. One constructor starts a new entry at
 * STATUS_NOT_STARTED with placeholder strings. The other rebuilds an entry from the first text
 * node under each child tag. Getters turn placeholders back into null and setters turn null into
 * placeholders, so absent values round-trip through the file. setStatus asks the owning
 * UpgradeStatusList to rewrite the whole file, which calls write on each entry, and entries are
 * matched by disk file.
 */
package com.syrerio.dsm.UpgradeWizard;

import com.syrerio.dsm.ServerConfig.ServerDB;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*
*  UpgradeStatus represents a single server database upgrade.
*
*
* A minimum amount of information regarding an upgrade
* is saved here, so that after the GUI is restarted,
* it can be determined how far along the upgrade is.
*/

public class UpgradeStatus {

	/**
	 * STATUS_MIN and STATUS_MAX bound what setStatus accepts. Each code from 0 to 9 is also the
	 * index of its text in statusStrings, so a new code needs a string at the same position and a
	 * raised STATUS_MAX.
	 */
	public static final int STATUS_MIN = 0;
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_PREPARE_COMPLETED = 1;
	public static final int STATUS_PREPARE_FAILED = 2;
	public static final int STATUS_METHOD_SELECTED = 3;
	public static final int STATUS_EXTRACT_COMPLETED = 4;
	public static final int STATUS_EXTRACT_FAILED = 5;
	public static final int STATUS_CONFIG_INSTANCE_COMPLETED = 6;
	public static final int STATUS_CONFIG_INSTANCE_FAILED = 7;
	public static final int STATUS_LOAD_COMPLETED = 8;
	public static final int STATUS_LOAD_FAILED = 9;
	public static final int STATUS_MAX = 9;

	/**
	 * Indexed directly by status code, with 10 strings for codes 0 to 9; toString and the parse
	 * constructor's trace look up the current status here.
	 */
	public static final String[] statusStrings = {
		"Not started",
		"DB preparation completed successfully",
		"DB preparation failed",
		"Upgrade Method Selected",
		"DB extraction completed successfully",
		"DB extraction failed",
		"New instance configuration completed successfully",
		"New instance configuration failed",
		"DB insertion completed successfully",
		"DB insertion failed" };

	/**
	 * Public because UpgradeStatusList searches the parsed document for this tag to find every
	 * entry.
	 */
	public static final String STATUS_ENTRY_TAG = "StatusEntry";
	private static final String DISK_FILE_TAG = "DiskFile";
	private static final String OPTIONS_FILE_TAG = "OptionsFile";
	private static final String MANIFEST_TAG = "ManifestFile";
	private static final String METHOD_TAG = "Method";
	private static final String DEVTYPE_TAG = "DeviceType";
	private static final String STATUS_TAG = "Status";
	private static final String INST_NAME_TAG = "InstanceName";
	private static final String INST_USER_TAG = "InstanceUser";
	private static final String INST_DIR_TAG = "InstanceDir";
	private static final String INST_KEY_TAG = "InstanceKey";
	/**
	 * Placeholder values are stored instead of null, written to the file as they are, and mapped
	 * back to null by the getters. A real value equal to a placeholder therefore reads back as
	 * null.
	 */
	private static final String NO_MANIFEST = "NO_MANIFEST";
	private static final String NO_UPG_METHOD = "NO_METHOD";
	private static final String NO_DEVTYPE = "NO_DEVTYPE";
	private static final String NO_INST_NAME = "NO_INSTANCE_NAME";
	private static final String NO_INST_USER = "NO_INSTANCE_USER";
	private static final String NO_INST_DIR = "NO_INSTANCE_DIR";
	private static final String NO_INST_KEY = "NO_INSTANCE_KEY";

	/**
	 * The disk file identifies an entry: equals, UpgradeStatusList.addNew and setCurrent all
	 * compare on it.
	 */
	private String dskFile = null;
	private String optFile = null;
	private String manifestFile = null;
	private String upgradeMethod = null;
	private String instanceName = null;
	private String instanceKey = null;
	private String instanceUser = null;
	private String instanceDir = null;
	private String devType = null;

	/**
	 * -1 means no status was read; the parse constructor rejects the entry if it is still -1 after
	 * parsing.
	 */
	private int status = -1;
	private ServerDB sdb = null;
	/**
	 * The list whose writeStatusFile is called from setStatus; it must be set before setStatus is
	 * used.
	 */
	private UpgradeStatusList parent = null;

	/**
	 * Starts a new upgrade in memory only; addNew writes it to the file. Copying with new String
	 * means dskFile and optFile must not be null.
	 */
	public UpgradeStatus( UpgradeStatusList parent, String dskFile, String optFile ) {
		sdb = ServerDB.getInstance( );
		this.dskFile = new String( dskFile);
		this.optFile = new String( optFile);
		this.status = STATUS_NOT_STARTED;
		this.parent = parent;
		// The actual manifest file name is not known at this point, 
		// assign a dummy value (which makes the rest of the code much simpler 
		// as it does not require a null check)
		manifestFile = NO_MANIFEST;
		upgradeMethod = NO_UPG_METHOD;
		instanceName = NO_INST_NAME;
		instanceUser = NO_INST_USER;
		instanceDir = NO_INST_DIR;
		instanceKey = NO_INST_KEY;
		devType = NO_DEVTYPE;
	}

	/**
	 * Rebuilds an entry from a StatusEntry element; the FileNotFoundException signals an
	 * incomplete entry, which readStatusFile catches and skips.
	 */
	public UpgradeStatus( UpgradeStatusList parent, Element element ) 
		throws FileNotFoundException {
		String method = "Parse Constructor";
		sdb = ServerDB.getInstance( );
		sdb.Trace( this, method, "enter" );
		this.parent = parent;
		NodeList parentList;
		NodeList childList;

		// Every field follows the same pattern: take the first descendant element with the tag,
		// then the value of its first child node, trimmed. An absent or empty tag leaves the
		// field's earlier value.
		parentList = element.getElementsByTagName( DISK_FILE_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				// If the DiskFile tag is absent, dskFile stays null and the check at the end
				// rejects the entry.
				dskFile = childList.item(0).getNodeValue().trim();
				sdb.Trace( this, method, "Found upgrade in progress of " + dskFile );
			}
		}

		parentList = element.getElementsByTagName( OPTIONS_FILE_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				optFile = childList.item(0).getNodeValue().trim();
				sdb.Trace( this, method, "Using options file " + optFile );
			}
		}

		parentList = element.getElementsByTagName( STATUS_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				// Not trimmed, which works because write emits the number with no surrounding
				// whitespace, e.g. <Status>4</Status> gives 4. A non-numeric or out-of-range value
				// throws out of the constructor as something other than FileNotFoundException.
				status = Integer.parseInt( childList.item(0).getNodeValue() );
				sdb.Trace( this, method, "Status of upgrade is " + statusStrings[status] );
			}
		}

		// Each optional field gets its placeholder before the lookup, so an entry missing this tag
		// still loads, with the getter returning null.
		upgradeMethod = NO_UPG_METHOD;
		parentList = element.getElementsByTagName( METHOD_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				upgradeMethod = childList.item(0).getNodeValue().trim();
				sdb.Trace( this, method, "Method of upgrade is " + upgradeMethod );
			}
		}

		manifestFile = NO_MANIFEST;
		parentList = element.getElementsByTagName( MANIFEST_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				manifestFile = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Manifest for upgrade " + manifestFile );

		instanceName = NO_INST_NAME;
		parentList = element.getElementsByTagName( INST_NAME_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				instanceName = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Instance name for upgrade " + instanceName );

		instanceUser = NO_INST_USER;
		parentList = element.getElementsByTagName( INST_USER_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				instanceUser = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Instance user for upgrade " + instanceUser );

		instanceDir = NO_INST_DIR;
		parentList = element.getElementsByTagName( INST_DIR_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				instanceDir = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Instance dir for upgrade " + instanceDir );

		instanceKey = NO_INST_KEY;
		parentList = element.getElementsByTagName( INST_KEY_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				instanceKey = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Instance key for upgrade " + instanceKey );


		devType = NO_DEVTYPE;
		parentList = element.getElementsByTagName( DEVTYPE_TAG );
		if (parentList != null && parentList.getLength( ) > 0) {
			childList = ((Element) parentList.item(0)).getChildNodes();
			if (childList != null && childList.getLength( ) > 0) {
				devType = childList.item(0).getNodeValue().trim();
			}
		}
		sdb.Trace( this, method, "Device Type for upgrade " + devType );

		// An entry without a disk file, an options file or a status is rejected as a whole;
		// readStatusFile then skips it and goes on with the next.
		if (dskFile == null || optFile == null || status == -1 ||
			manifestFile == null || instanceDir == null || 
			instanceKey == null || devType == null) {
			sdb.Trace( this, method, "error parsing entry, dskFile: " + dskFile + ", status: " + status );
			sdb.Trace( this, method, "exit" );
			throw new FileNotFoundException( );
		}
		sdb.Trace( this, method, "exit" );
	}

	public String getDiskFile( ) {
		return dskFile;
	}

	public String getOptFile( ) {
		return optFile;
	}

	/**
	 * No null check is needed: every constructor and setter leaves manifestFile non-null.
	 */
	public String getManifestFile( ) {
		if (manifestFile.equals( NO_MANIFEST )) return null;
		else return manifestFile;
	}

	public void setManifestFile( String mFile ) {
		if (mFile == null) {
			manifestFile = NO_MANIFEST;
		}
		else {
			manifestFile = new String( mFile );
		}
	}

	public String getUpgradeMethod( ) {
		if (upgradeMethod == null || upgradeMethod.equals( NO_UPG_METHOD )) return null;
		else return upgradeMethod;
	}

	/**
	 * A non-null method also moves status to STATUS_METHOD_SELECTED, with no range check and no
	 * file write. Like the other setters, the change is persisted only by a later setStatus or
	 * writeStatusFile.
	 */
	public void setUpgradeMethod( String m ) {
		if (m == null) {
			upgradeMethod = NO_UPG_METHOD;
		}
		else {
			upgradeMethod = new String( m );
			this.status = STATUS_METHOD_SELECTED;
		}
	}

	public String getDeviceType( ) {
		if (devType == null || devType.equals( NO_DEVTYPE )) return null;
		else return devType;
	}

	public void setDeviceType( String t ) {
		if (t == null) {
			devType = NO_DEVTYPE;
		}
		else {
			devType = new String( t );
		}
	}

	public String getInstanceUser( ) {
		if (instanceUser == null || instanceUser.equals( NO_INST_USER )) return null;
		else return instanceUser;
	}

	public void setInstanceName( String n ) {
		if (n == null) {
			instanceName = NO_INST_NAME;
		}
		else {
			instanceName = new String( n );
		}
	}

	public String getInstanceName( ) {
		if (instanceName == null || instanceName.equals( NO_INST_NAME )) return null;
		else return instanceName;
	}

	public void setInstanceKey( String n ) {
		if (n == null) {
			instanceKey = NO_INST_KEY;
		}
		else {
			instanceKey = new String( n );
		}
	}

	public String getInstanceKey( ) {
		if (instanceKey == null || instanceKey.equals( NO_INST_KEY )) return null;
		else return instanceKey;
	}

	public void setInstanceUser( String u ) {
		if (u == null) {
			instanceUser = NO_INST_USER;
		}
		else {
			instanceUser = new String( u );
		}
	}

	public String getInstanceDir( ) {
		if (this.instanceDir == null || this.instanceDir.equals( NO_INST_DIR )) return null;
		else return this.instanceDir;
	}

	public void setInstanceDir( String i ) {
		if (i == null) {
			this.instanceDir = NO_INST_DIR;
		}
		else {
			this.instanceDir = new String( i );
		}
	}

	public int getStatus( ) {
		return this.status;
	}

	/**
	 * Out-of-range values return false and change nothing; for example, 10 is rejected. An
	 * in-range value such as 4 is stored, and the whole file is rewritten, which also saves any
	 * earlier setter changes. The result reflects only the range check, not whether the write
	 * succeeded.
	 */
	public boolean setStatus( int newStatus ) {
		String method = "setStatus";
		boolean result = true;
		sdb.Trace( this, method, "enter, new status is: " + newStatus );
		if (newStatus < STATUS_MIN || newStatus > STATUS_MAX) {
			sdb.Trace( this, method, "Status value " + newStatus + " is out of bounds" );
			result = false;
		}
		else {
			this.status = newStatus;
			sdb.Trace( this, method, "Status updated, rewriting status file" );
			this.parent.writeStatusFile( this );
		}			
		sdb.Trace( this, method, "exit, result: " + result );
		return result;
	}


	/**
	 * Values are written with '&' and '<' escaped, so any path reads back as it was. Null-backed
	 * fields are written as their placeholder strings.
	 */
	public boolean write( BufferedWriter writer ) {
		String method = "write";
		boolean result = true;
		sdb.Trace( this, method, "enter for " + dskFile );
		try {
			// Indented to sit inside the StatusFile root written by the list's header and trailer.
			// Field order is free, since the parse constructor looks each tag up by name.
			writer.write( "  <" + STATUS_ENTRY_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + DISK_FILE_TAG + ">" + xmlText( this.dskFile ) + "</" + DISK_FILE_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + OPTIONS_FILE_TAG + ">" + xmlText( this.optFile ) + "</" + OPTIONS_FILE_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + MANIFEST_TAG + ">" + xmlText( this.manifestFile ) + "</" + MANIFEST_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + METHOD_TAG + ">" + xmlText( this.upgradeMethod ) + "</" + METHOD_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + DEVTYPE_TAG + ">" + xmlText( this.devType ) + "</" + DEVTYPE_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + INST_NAME_TAG + ">" + xmlText( this.instanceName ) + "</" + INST_NAME_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + INST_KEY_TAG + ">" + xmlText( this.instanceKey ) + "</" + INST_KEY_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + INST_USER_TAG + ">" + xmlText( this.instanceUser ) + "</" + INST_USER_TAG + ">" );
			writer.newLine( );
			writer.write( "    <" + INST_DIR_TAG + ">" + xmlText( this.instanceDir ) + "</" + INST_DIR_TAG + ">" );
			writer.newLine( );
			// Written as a bare integer so the untrimmed Integer.parseInt in the parse constructor
			// reads it back.
			writer.write( "    <" + STATUS_TAG + ">" + status + "</" + STATUS_TAG + ">" );
			writer.newLine( );
			writer.write( "  </" + STATUS_ENTRY_TAG + ">" );
			writer.newLine( );

		} catch( IOException ioe ) {
			sdb.Trace( this, method, ioe );
			result = false;
		}

		return result;
	}

	/** A value as XML text; null as "null", as the concatenation writes it. */
	private static String xmlText( String value ) {
		// '&' is replaced first so the '&' in "&lt;" is not escaped again: "a<b&c" becomes
		// "a<b&amp;c" and then "a&lt;b&amp;c". The parser undoes both when the file is read.
		return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" );
	}

	/**
	 * Takes an UpgradeStatus, so it overloads rather than overrides Object.equals. Only direct
	 * calls such as the one in writeStatusFile use it, and x must be non-null.
	 */
	public boolean equals( UpgradeStatus x ) { 
		return x.dskFile.equals( this.dskFile );
	}
	
	@Override
	public String toString( ) {
		// The status is used as an index into statusStrings, so it must lie between STATUS_MIN and
		// STATUS_MAX here.
		return new String( "File: " + dskFile + ", Status: " + statusStrings [ status ] );
	}
}
