package com.syrerio.dsm.ServerConfig;

import com.ibm.tivoli.remoteaccess.OSResourceType;
import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RegistryValueType;
import com.ibm.tivoli.remoteaccess.RemoteAccess;
import com.ibm.tivoli.remoteaccess.UNIXProtocol;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;
import com.syrerio.dsm.ServerConfig.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

/**
 *<ul>
 *Class ServerDB
 *</ul>
 *<p>
 *Shared state and back end of the configuration and upgrade wizards: the connections to the
 *target host, the instance being configured and the work done on it.
 *
 *<p>Settings (system properties): dsm.host names the target host (this machine by default),
 *dsm.remote.os the kind of host the remote-access session reaches (this machine's OS by
 *default), dsm.server.dir the server's installation directory, whose server/bin holds dsmserv.
 */
public class ServerDB implements ServerConfigConstants, ConnectionCleanup {
	/**
	 * Replaced by each getInstance(String, String); getInstance() returns null until the first
	 * such call.
	 */
	private static ServerDB _myInstance = null;

	private static final String UPGRADE_TRACE_FILE = "dsmupgdx.trc";
	private static final String OPTIONS_FILE = "dsmserv.opt";
	private static final String FORMAT_OUT = "dsmformat.out";
	private static final String DB2_PROFILE = ". ~/sqllib/db2profile; ";
	private static final String WIN_SERVER_KEY = "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\Server";
	/**
	 * A long, so products with it are computed in long arithmetic.
	 */
	private static final long GB = 1024L * 1024L * 1024L;

	/** The target host. */
	public String hostname;

	private String traceFile;
	private boolean isUpgrade;
	private String osName;
	private int platform;
	private char fileSep;
	private RemoteAccess rootRA;
	private RemoteAccess userRA;
	private RemoteAccess upgradeRootRA;
	private int upgradePlatform = PLATFORM_NONE;
	private boolean isRemoteUpgrade = false;
	private String upgradeHost;
	private String upgradeUser;
	private char[] upgradePassword;
	private ArrayList<RemoteAccess> cleanupList = new ArrayList<RemoteAccess>();

	private String instanceUser;
	private char[] password;
	private String homeDirectory;
	private String instanceDir;
	private String instanceName;
	private String winInstanceKey;
	private boolean isSecondaryNode = false;
	private boolean isWindowsCluster = false;
	private OptionsFile optionsFile;
	private OptionsFile upgradeOptionsFile;
	private ServerConfig serverConfig;

	private String[] dbDirs;
	private String failedDbDir;
	private long logSize;
	private String activeLogDir;
	private String archiveLogDir;
	private String mirrorLogDir;
	private String archFailLogDir;
	private String dbFileSystems;
	private String activeLogFileSystem;
	private String archLogFileSystem;
	private String mirrorLogFileSystem;
	private ArrayList<String> databasePaths;

	/**
	 * Starts tracing and opens the root session to the target host.
	 * @throws Exception when the root session can't be opened
	 */
	private ServerDB(String traceFile, String extractorDir) throws Exception {
		final String method = "Constructor";
		// The trace file always lies in the JVM's temporary directory; only its name is passed in.
		this.traceFile = new File(System.getProperty("java.io.tmpdir"), traceFile).getPath();
		// The upgrade wizard is told apart by its trace file name alone.
		this.isUpgrade = traceFile.equals(UPGRADE_TRACE_FILE);
		new Trace().initFile(this.traceFile);
		Trace.trEntry(Trace.CONFIG, this, method, "trace " + this.traceFile + ", extractor dir " + extractorDir);
		hostname = System.getProperty("dsm.host", InetAddress.getLocalHost().getHostName());
		osName = System.getProperty("dsm.remote.os", System.getProperty("os.name"));
		// No password: on Windows the session runs as the user of this JVM, elsewhere as root.
		rootRA = newConnection(osName, isWindows(osName) ? System.getProperty("user.name") : "root", null, hostname);
		rootRA.beginSession();
		// The platform comes from the host the session reached, not from dsm.remote.os.
		platform = platformOf(rootRA);
		fileSep = rootRA.getOS().getSeparator();
		Trace.trExit(Trace.CONFIG, this, method, "platform " + platform);
	}

	/** Returns the shared instance; getInstance(String, String) must have made it. */
	public static ServerDB getInstance() {
		return _myInstance;
	}

	/**
	 * Starts a wizard: makes the shared instance anew, with its trace file and root session.
	 * @throws Exception when the root session to the target host can't be opened
	 */
	public static synchronized ServerDB getInstance(String traceFile, String extractorDir) throws Exception {
		_myInstance = new ServerDB(traceFile, extractorDir);
		return _myInstance;
	}

	// ------------------------------------------------------------------ trace

	public void Trace(String msg) {
		// skip(1) drops this method's own frame, so the trace names the caller.
		StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
		Trace.trPrintf(Trace.CONFIG, caller.getClassName(), caller.getMethodName(), msg);
	}

	public void Trace(Exception e) {
		Trace.trFFDC(Trace.CONFIG, this, "Trace", e);
	}

	public void Trace(Object obj, String method, String msg) {
		Trace.trPrintf(Trace.CONFIG, obj, method, msg);
	}

	public void Trace(Object obj, String method, Throwable t) {
		Trace.trFFDC(Trace.CONFIG, obj, method, t);
	}

	public String getTraceFile() {
		return traceFile;
	}

	// ------------------------------------------------------------------ platform

	private static boolean isWindows(String os) {
		// ENGLISH keeps the lowering independent of the default locale.
		return os.toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	private static int platformOf(RemoteAccess ra) throws ConnectException {
		OSResourceType type = ra.getOS().getOSResourceType();
		switch (type) {
		case AIX: return PLATFORM_AIX;
		case HPUX: return PLATFORM_HP;
		case Solaris: return PLATFORM_SUN;
		case Windows: return PLATFORM_WINDOWS;
		// Any OS type not listed counts as Linux.
		default: return PLATFORM_LINUX;
		}
	}

	public boolean isWindows() {
		return platform == PLATFORM_WINDOWS;
	}

	public int getPlatform() {
		return platform;
	}

	public boolean isUpgrade() {
		return isUpgrade;
	}

	/** The server's installation directory on the target host. */
	public String getServerTsmDir() {
		if (isWindows()) {
			String path = getRegistryKey((WindowsProtocol) rootRA, WIN_SERVER_KEY, "Path", hostname, false);
			if (path != null && path.length() > 0)
				return new File(path.replace('\\', '/')).getParent().replace('/', '\\');
			return System.getProperty("dsm.server.dir", "C:\\Program Files\\Tivoli\\TSM");
		}
		return System.getProperty("dsm.server.dir", "/opt/tivoli/tsm");
	}

	/** The directory that holds dsmserv, dsmserv.rc and rc.dsmserv. */
	public String getServerBinDir() {
		return getServerTsmDir() + (isWindows() ? "\\server" : "/server/bin");
	}

	// ------------------------------------------------------------------ connections

	private static RemoteAccess newConnection(String os, String user, char[] pw, String host) {
		// The protocol follows dsm.remote.os (or this JVM's OS), not the platform detected on the
		// host.
		if (isWindows(os))
			return new WindowsProtocol(user, pw, host);
		return new UNIXProtocol(user, pw, host);
	}

	public RemoteAccess getRootRA() {
		return rootRA;
	}

	public RemoteAccess getUserRA() {
		return userRA;
	}

	/** Opens a new session of the instance user; null when it can't be opened. */
	public RemoteAccess makeUserConnection() {
		// Each call opens a new session, which the caller must end, as runMonitored does.
		return openSession(instanceUser, password, hostname);
	}

	/** Opens a new session to a host; null when it can't be opened. */
	private RemoteAccess openSession(String user, char[] pw, String host) {
		RemoteAccess ra = newConnection(osName, user, pw, host);
		try {
			ra.beginSession();
			return ra;
		} catch (Exception e) {
			Trace.trFFDC(Trace.CONFIG, this, "openSession", e);
			return null;
		}
	}

	/**
	 * Opens the instance user's session and finds the user's home directory.
	 * @return 0, RC_DIRECTORY_NOT_FOUND when the home directory doesn't exist, RC_NO_REMOTE_CONNECTION
	 */
	public int connectAsUser(String user, char[] pw) {
		final String method = "connectAsUser";
		Trace.trEntry(Trace.CONFIG, this, method, "user " + user);
		instanceUser = user;
		// The array itself is kept and reused for later sessions and, on Windows, for db2icrt and
		// the service.
		password = pw;
		int rc = RC_OK;
		userRA = makeUserConnection();
		if (userRA == null) {
			rc = RC_NO_REMOTE_CONNECTION;
		} else {
			try {
				// A null variable counts as a missing home directory.
				homeDirectory = userRA.getEnvValue(isWindows() ? "USERPROFILE" : "HOME");
				if (homeDirectory == null || !userRA.exists(homeDirectory))
					rc = RC_DIRECTORY_NOT_FOUND;
			} catch (ConnectException ce) {
				Trace.trFFDC(Trace.CONFIG, this, method, ce);
				rc = RC_NO_REMOTE_CONNECTION;
			}
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	public String getInstanceUser() {
		return instanceUser;
	}

	public char[] getPassword() {
		return password;
	}

	public String getHomeDirectory() {
		return homeDirectory;
	}

	public void addConnectionToCleanup(WindowsProtocol wp) {
		cleanupList.add(wp);
	}

	public void cleanupConnections() {
		for (RemoteAccess ra : cleanupList)
			ra.endSession();
		// Sessions are ended and dropped, so a second call ends nothing.
		cleanupList.clear();
	}

	/** Runs a command through a session; a failure to run gives a return code of -1. */
	private ProgramOutput runCommand(RemoteAccess ra, String cmd) {
		try {
			ProgramOutput po = ra.run(cmd);
			Trace.trPrintf(Trace.CONFIG, this, "run", cmd + " rc " + po.getReturnCode() + ", stdout: " + po.getStdout() + ", stderr: " + po.getStderr());
			return po;
		} catch (ConnectException ce) {
			Trace.trFFDC(Trace.CONFIG, this, "run", ce);
			// null means the command could not run; rcOf maps it to -1.
			return null;
		}
	}

	private int rcOf(ProgramOutput po) {
		return po == null ? -1 : po.getReturnCode();
	}

	private static String quote(String s) {
		// Quotes for a POSIX shell, each ' closed, escaped and reopened: a'b gives 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	// ------------------------------------------------------------------ instance user and directories

	/**
	 * Checks that the user exists and can own a DB2 instance.
	 * @return 0, RC_DB2_INVALID_USERID or RC_DB2_INVALID_GROUP
	 */
	public int validateUserForDB2(String user) {
		final String method = "validateUserForDB2";
		Trace.trEntry(Trace.CONFIG, this, method, user);
		int rc = RC_OK;
		// On Windows nothing is checked and 0 is returned.
		if (!isWindows()) {
			ProgramOutput po = runCommand(rootRA, "id -gn " + quote(user));
			// stdout is read only after id returned 0. Names longer than 8 characters are refused.
			if (rcOf(po) != 0 || user.length() > 8 || reservedForDB2(user)) {
				rc = RC_DB2_INVALID_USERID;
			} else {
				// id -gn prints the primary group; it is lowered so the name tests ignore case.
				String group = po.getStdout().trim().toLowerCase(Locale.ENGLISH);
				if (reservedForDB2(group) || group.equals("users") || group.equals("admins") || group.equals("guests")
						|| group.equals("public") || group.equals("local"))
					rc = RC_DB2_INVALID_GROUP;
			}
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** True when a user or group name starts as DB2 keeps for itself (SQL, IBM, SYS). */
	private static boolean reservedForDB2(String name) {
		String lower = name.toLowerCase(Locale.ENGLISH);
		// Prefix tests, so names like SYSADM or ibmuser count as reserved.
		return lower.startsWith("sql") || lower.startsWith("ibm") || lower.startsWith("sys");
	}

	/**
	 * Checks the instance user's home directory against the DB2 instances of this host, and
	 * suggests it as the instance directory.
	 * @return 0, RC_INVALID_DIRECTORY, RC_DB2_INCONSISTENT_INSTANCE, RC_DB2_DB2ILIST_FAILED or
	 *         RC_DB2_DATABASE_ALREADY_EXISTS
	 */
	public int validateHomeDirectory() {
		final String method = "validateHomeDirectory";
		Trace.trEntry(Trace.CONFIG, this, method, homeDirectory);
		int rc = RC_OK;
		try {
			if (homeDirectory == null || !userRA.exists(homeDirectory)) {
				rc = RC_INVALID_DIRECTORY;
			} else if (!isWindows()) {
				// On UNIX the instance is named after the user, so db2ilist and the home's sqllib
				// must agree: both present or both absent.
				int listed = instanceListed();
				boolean hasSqllib = userRA.exists(homeDirectory + "/sqllib");
				if (listed < 0)
					rc = RC_DB2_DB2ILIST_FAILED;
				else if ((listed == 1) != hasSqllib)
					rc = RC_DB2_INCONSISTENT_INSTANCE;
				else if (hasSqllib && runCommand(userRA, DB2_PROFILE + "db2 list db directory").getStdout().toUpperCase(Locale.ENGLISH).contains("TSMDB1"))
					rc = RC_DB2_DATABASE_ALREADY_EXISTS;
			}
		} catch (ConnectException ce) {
			Trace.trFFDC(Trace.CONFIG, this, method, ce);
			rc = RC_INVALID_DIRECTORY;
		}
		// A passing home directory becomes the instance directory only when none is chosen yet.
		if (rc == RC_OK && instanceDir == null)
			instanceDir = homeDirectory;
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** 1 when db2ilist lists the instance, 0 when not, -1 when db2ilist fails. */
	private int instanceListed() {
		ProgramOutput po = runCommand(rootRA, "db2ilist");
		if (rcOf(po) != 0) return -1;
		for (String line : po.getStdout().split("\n"))
			if (line.trim().equalsIgnoreCase(getInstanceName())) return 1;
		return 0;
	}

	/**
	 * Checks one directory the wizard is to use.
	 * @return 0, RC_DIRECTORY_NOT_FOUND, RC_DIR_IN_TSM_ROOT, RC_DIRECTORY_NOT_EMPTY,
	 *         RC_INSUFFICIENT_AUTH when the instance user can't write to it, RC_DIRECTORY_NOT_SHARED
	 *         when it is not on a disk of the Windows cluster's group
	 */
	private int validateDirectory(String dir, DirectoryType type) {
		final String method = "validateDirectory";
		Trace.trEntry(Trace.CONFIG, this, method, type + " " + dir);
		int rc = RC_OK;
		try {
			String tsmDir = getServerTsmDir();
			if (!userRA.exists(dir)) {
				rc = RC_DIRECTORY_NOT_FOUND;
			} else if (dir.equals(tsmDir) || dir.startsWith(tsmDir + fileSep)) {
				rc = RC_DIR_IN_TSM_ROOT;
			} else if (isWindowsCluster && !WinClusterInfo.getInstance().isValidSharedPath(dir)) {
				rc = RC_DIRECTORY_NOT_SHARED;
			} else if (!isWindows()) {
				if (rcOf(runCommand(userRA, "test -w " + quote(dir))) != 0)
					rc = RC_INSUFFICIENT_AUTH;
				else if (type != DirectoryType.SERVERINSTDIR && type != DirectoryType.HOMEDIR
						&& runCommand(userRA, "ls -A " + quote(dir)).getStdout().trim().length() > 0)
					rc = RC_DIRECTORY_NOT_EMPTY;
			}
		} catch (ConnectException ce) {
			Trace.trFFDC(Trace.CONFIG, this, method, ce);
			// A lost session reports the directory as not found.
			rc = RC_DIRECTORY_NOT_FOUND;
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** Free bytes in the file system of a directory; -1 when they can't be found. */
	private long freeSpace(String dir) {
		// -1 makes callers skip the space check.
		if (isWindows()) return -1;
		ProgramOutput po = runCommand(userRA, "df -Pk " + quote(dir) + " | tail -1");
		try {
			// df -P keeps each file system on one line; the fourth field is free 1K blocks, so
			// 2048 gives 2097152. Failed runs or odd output give -1.
			return Long.parseLong(po.getStdout().trim().split("\\s+")[3]) * 1024L;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public int setInstanceDir(String dir, boolean create) {
		// Checked as a new instance directory.
		return setInstanceDir(dir, create, false);
	}

	public int setInstanceDir(String dir) {
		// An instance made already: not created, not checked, only loaded.
		return setInstanceDir(dir, false, true);
	}

	/**
	 * Sets the instance directory, checks it and loads its options file and server configuration.
	 * @param create make the directory when it doesn't exist
	 * @param existing the directory holds an instance already made: it is not checked
	 * @return 0, RC_DIRECTORY_NOT_FOUND, RC_CANNOT_CREATE_DIR, RC_DIR_IN_TSM_ROOT,
	 *         RC_INSUFFICIENT_AUTH, RC_INST_ALREADY_CREATED, RC_DIR_ALREADY_INUSE,
	 *         RC_SHARED_INST_NOT_FOUND
	 */
	public int setInstanceDir(String dir, boolean create, boolean existing) {
		final String method = "setInstanceDir";
		Trace.trEntry(Trace.CONFIG, this, method, dir + ", create " + create + ", existing " + existing);
		int rc = RC_OK;
		// Set before the checks, so it holds dir even when they fail.
		instanceDir = dir;
		String optFile = dir + fileSep + OPTIONS_FILE;
		try {
			// mkdir runs only when asked and the directory is missing.
			if (create && !userRA.exists(dir) && rcOf(runCommand(userRA, "mkdir -p " + quote(dir))) != 0)
				rc = RC_CANNOT_CREATE_DIR;
			if (rc == RC_OK && !existing) {
				rc = validateDirectory(dir, DirectoryType.SERVERINSTDIR);
				if (rc == RC_OK) {
					boolean hasInstance = userRA.exists(optFile);
					// A secondary node needs the shared instance present; otherwise it must be
					// absent, and an own instance (same owner) is told from another user's.
					if (isSecondaryNode)
						rc = hasInstance ? RC_OK : RC_SHARED_INST_NOT_FOUND;
					else if (hasInstance)
						rc = instanceUser.equals(ownerOf(optFile)) ? RC_INST_ALREADY_CREATED : RC_DIR_ALREADY_INUSE;
				}
			}
			if (rc == RC_OK) {
				// Loaded only after every check passed; a failure keeps the previous options file
				// and configuration.
				optionsFile = new OptionsFile(optFile, userRA, platform);
				optionsFile.read(true);
				serverConfig = new ServerConfig(dir);
			}
		} catch (Exception e) {
			Trace.trFFDC(Trace.CONFIG, this, method, e);
			rc = RC_INTERNAL_ERROR;
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	private String ownerOf(String file) {
		// On Windows the owner is not looked up; the instance user is returned.
		if (isWindows()) return instanceUser;
		return runCommand(rootRA, "stat -c %U " + quote(file)).getStdout().trim();
	}

	public String getInstanceDir() {
		return instanceDir;
	}

	/** The DB2 instance: the instance user on UNIX, the name given on Windows. */
	public String getInstanceName() {
		return isWindows() ? instanceName : instanceUser;
	}

	public void setIsSecondaryNode(boolean b) {
		isSecondaryNode = b;
	}

	public boolean isSecondaryNode() {
		return isSecondaryNode;
	}

	public OptionsFile getOptionsFile() {
		return optionsFile;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	// ------------------------------------------------------------------ database and logs

	/**
	 * Checks and keeps the database directories.
	 * @return 0, RC_DIRECTORY_NOT_SPECIFIED, RC_DUPLICATE_DIRECTORY or a code of validateDirectory;
	 *         getFailedDbDir names the directory that failed
	 */
	public int setDbDirs(String[] dirs) {
		final String method = "setDbDirs";
		Trace.trEntry(Trace.CONFIG, this, method);
		int rc = RC_OK;
		failedDbDir = null;
		ArrayList<String> list = new ArrayList<String>();
		// Blank entries are dropped and the rest trimmed; a null entry throws.
		for (String d : dirs) {
			if (d.trim().length() > 0) list.add(d.trim());
		}
		if (list.isEmpty()) {
			// An empty name, not null, tells the caller no directory was given.
			failedDbDir = "";
			rc = RC_DIRECTORY_NOT_SPECIFIED;
		}
		// Stops at the first failure, leaving failedDbDir naming it.
		for (int i = 0; i < list.size() && rc == RC_OK; i++) {
			failedDbDir = list.get(i);
			// indexOf finds the first copy, so the second of a pair is reported. Entries compare
			// exactly: case or a trailing separator make them differ.
			if (list.indexOf(failedDbDir) != i)
				rc = RC_DUPLICATE_DIRECTORY;
			else
				rc = validateDirectory(failedDbDir, DirectoryType.DBDIR);
		}
		if (rc == RC_OK) {
			failedDbDir = null;
			// dbDirs is replaced only when every entry passed.
			dbDirs = list.toArray(new String[0]);
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	public String getFailedDbDir() {
		return failedDbDir;
	}

	public String[] getDbDirs() {
		return dbDirs;
	}

	/** Sets the active log size in GB. */
	public void setLogSize(long size) {
		logSize = size;
	}

	public int setActiveLogDir(String dir) {
		activeLogDir = dir;
		// null means the log is not used; it is not checked.
		return dir == null ? RC_OK : validateDirectory(dir, DirectoryType.ACTIVELOGDIR);
	}

	public int setArchiveLogDir(String dir) {
		archiveLogDir = dir;
		return dir == null ? RC_OK : validateDirectory(dir, DirectoryType.ARCHIVELOGDIR);
	}

	public int setMirrorLogDir(String dir) {
		mirrorLogDir = dir;
		return dir == null ? RC_OK : validateDirectory(dir, DirectoryType.MIRRORLOGDIR);
	}

	public int setArchFailLogDir(String dir) {
		archFailLogDir = dir;
		return dir == null ? RC_OK : validateDirectory(dir, DirectoryType.FAILARCHLOGDIR);
	}

	/**
	 * Checks the log directories together: none used twice or as a database directory, and room
	 * for the active log.
	 * @param checkSpace check the free space of the active log's file system
	 * @return 0, RC_DUPLICATE_DIRECTORY or RC_INSUFFICIENT_FREE_SPACE
	 */
	public int validateLogDirs(boolean checkSpace) {
		final String method = "validateLogDirs";
		Trace.trEntry(Trace.CONFIG, this, method);
		int rc = RC_OK;
		ArrayList<String> used = new ArrayList<String>();
		if (dbDirs != null) {
			for (String d : dbDirs) used.add(d);
		}
		for (String d : new String[] { activeLogDir, archiveLogDir, mirrorLogDir, archFailLogDir }) {
			// Each log is compared with the database directories and the logs before it; null logs
			// are skipped, and later ones are still compared.
			if (d != null && used.contains(d)) rc = RC_DUPLICATE_DIRECTORY;
			used.add(d);
		}
		if (rc == RC_OK && checkSpace) {
			long free = freeSpace(activeLogDir);
			// Unknown free space (-1) passes. logSize is in GB: 16 needs 17179869184 bytes.
			if (free >= 0 && free < logSize * GB) rc = RC_INSUFFICIENT_FREE_SPACE;
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	public String getActiveLogDir() {
		return activeLogDir;
	}

	public String getArchiveLogDir() {
		return archiveLogDir;
	}

	public String getMirrorLogDir() {
		return mirrorLogDir;
	}

	public String getArchFailLogDir() {
		return archFailLogDir;
	}

	// ------------------------------------------------------------------ format and configuration

	/**
	 * Creates the DB2 instance and formats the server's database, on a thread that reports through
	 * the notifier: createInstanceStart, createInstanceDone (0, RC_DB2_INSTANCE_ALREADY_EXISTS or
	 * the failure), the format's output as messages, and formatDone with 0 or RC_FORMAT_FAILED. On
	 * Windows a formatted instance is registered and gets its service (winService) and, in a
	 * cluster, is set up for failover first (see doWindowsClusterConfigThreaded).
	 * @param createInstance create the DB2 instance first
	 * @param isUpgrade the instance is made for an upgrade
	 * @return 0: the work has started
	 */
	public int format(final StatusNotifier sn, final boolean createInstance, boolean isUpgrade) {
		final String method = "format";
		Trace.trEntry(Trace.CONFIG, this, method, "create instance " + createInstance + ", upgrade " + isUpgrade);
		new Thread() {
			public void run() {
				int rc = createInstance ? createInstance(sn) : RC_OK;
				// An existing instance is still formatted; any other failure ends the thread with
				// no formatDone.
				if (rc == RC_OK || rc == RC_DB2_INSTANCE_ALREADY_EXISTS) {
					rc = runMonitored(serverCommand(formatArgs()), FORMAT_OUT, sn) == 0 ? RC_OK : RC_FORMAT_FAILED;
					if (rc == RC_OK && isWindows()) {
						// Registered only after a good format; the service's rc goes out as
						// winService and leaves formatDone's rc unchanged.
						sn.signalEvent(StatusNotifier.EVENT_WIN_SERVICE, registerWindowsInstance());
						if (isWindowsCluster) clusterConfig(sn);
					}
					sn.signalEvent(StatusNotifier.EVENT_FORMAT_DONE, rc);
				}
			}
		}.start();
		Trace.trExit(Trace.CONFIG, this, method, RC_OK);
		return RC_OK;
	}

	/** The arguments of the server's format for the chosen directories and active log size. */
	private String formatArgs() {
		// activelogsize is in MB: a logSize of 16 GB gives 16384.
		String args = "format dbdir=" + String.join(",", dbDirs) + " activelogsize=" + (logSize * 1024)
				+ " activelogdirectory=" + activeLogDir + " archlogdirectory=" + archiveLogDir;
		if (archFailLogDir != null) args += " archfailoverlogdirectory=" + archFailLogDir;
		if (mirrorLogDir != null) args += " mirrorlogdirectory=" + mirrorLogDir;
		return args;
	}

	/** The command line that runs the server binary with arguments in the instance's environment. */
	private String serverCommand(String args) {
		if (isWindows())
			return "cmd /c \"" + getServerBinDir() + "\\dsmserv\" -k " + getInstanceName() + " " + args;
		return DB2_PROFILE + getServerBinDir() + "/dsmserv " + args;
	}

	/**
	 * Creates the DB2 instance of the instance user, points its default database path at the
	 * instance directory and adds the server's API settings to the instance's user profile.
	 * @return 0, RC_DB2_INSTANCE_ALREADY_EXISTS, RC_DB2_DB2ILIST_FAILED, RC_DB2_DB2ICRT_FAILED,
	 *         RC_DB2_UPDATE_DBM_FAILED or RC_DB2_DB2SET_FAILED
	 */
	private int createInstance() {
		final String method = "createInstance";
		Trace.trEntry(Trace.CONFIG, this, method, getInstanceName());
		int listed = instanceListed();
		// A listed instance isn't created again but still gets the dbm setting, db2set and
		// profile.
		int rc = listed == 1 ? RC_DB2_INSTANCE_ALREADY_EXISTS : RC_OK;
		// On Windows the user is passed with its password as user,password.
		String user = isWindows() ? instanceUser + "," + new String(password) : instanceUser + " " + instanceUser;
		// Steps run in order and stop at the first failure.
		if (listed < 0)
			rc = RC_DB2_DB2ILIST_FAILED;
		else if (listed == 0 && rcOf(runCommand(rootRA, "db2icrt " + (isWindows() ? "-s wse" : "-a SERVER -s ese") + " -u " + user + " " + getInstanceName())) != 0)
			rc = RC_DB2_DB2ICRT_FAILED;
		else if (rcOf(runCommand(userRA, db2("db2 update dbm cfg using dftdbpath " + instanceDir))) != 0)
			rc = RC_DB2_UPDATE_DBM_FAILED;
		else if (rcOf(runCommand(userRA, db2("db2set -i " + getInstanceName() + " DB2CODEPAGE=819"))) != 0)
			rc = RC_DB2_DB2SET_FAILED;
		else if (!isWindows())
			optionsFile.writeUserProfile(instanceDir);
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** Creates the DB2 instance between the events createInstanceStart and createInstanceDone. */
	private int createInstance(StatusNotifier sn) {
		sn.signalEvent(StatusNotifier.EVENT_CREATE_INSTANCE_START, 0);
		int rc = createInstance();
		sn.signalEvent(StatusNotifier.EVENT_CREATE_INSTANCE_DONE, rc);
		return rc;
	}

	/** A DB2 command line in the instance's environment. */
	private String db2(String cmd) {
		// Windows sets DB2INSTANCE for that one cmd; UNIX sources the instance's db2profile.
		return isWindows() ? "cmd /c set DB2INSTANCE=" + getInstanceName() + " && " + cmd : DB2_PROFILE + cmd;
	}

	/** Runs a command in the instance directory as the instance user; see the other form. */
	private int runMonitored(String cmd, String outFile, StatusNotifier sn) {
		// Two new sessions: one runs the command, the other reads its output file.
		return runMonitored(makeUserConnection(), makeUserConnection(), instanceDir, cmd, outFile, sn);
	}

	/**
	 * Runs a command through a session in a directory, with its output written to a file there
	 * that a ProcessMonitor, through a second session, passes on to the notifier. Ends both
	 * sessions.
	 * @return the command's return code, -1 when it could not run
	 */
	private int runMonitored(RemoteAccess ra, RemoteAccess monitorRA, String dir, String cmd, String outFile, StatusNotifier sn) {
		final String method = "runMonitored";
		Trace.trEntry(Trace.CONFIG, this, method, dir + ": " + cmd);
		int rc = -1;
		ProcessMonitor monitor = null;
		// If either session is null nothing runs and -1 is returned; a session that opened is
		// still ended.
		if (ra != null && monitorRA != null) {
			try {
				ra.setCurrentDirectory(dir);
				// The old output goes first so the monitor doesn't pass on an earlier run's text.
				ra.rm(outFile, false, true);
				// Started before the command so it follows the file as it is written.
				monitor = new ProcessMonitor(monitorRA, dir + fileSep + outFile, sn, null);
				monitor.start();
				// stdout and stderr both go to the file; this blocks until the command ends.
				rc = rcOf(runCommand(ra, cmd + " >" + outFile + " 2>&1"));
			} catch (IOException ioe) {
				Trace.trFFDC(Trace.CONFIG, this, method, ioe);
			}
		}
		// The monitor is cancelled and both sessions ended on every path, errors included.
		if (monitor != null) monitor.cancel();
		if (ra != null) ra.endSession();
		if (monitorRA != null) monitorRA.endSession();
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/**
	 * Runs a monitored command on a thread and ends with the event: 0 when the command returned 0,
	 * failRc otherwise.
	 */
	private void runStep(final RemoteAccess ra, final RemoteAccess monitorRA, final String dir, final String cmd,
			final String outFile, final StatusNotifier sn, final String event, final int failRc) {
		new Thread() {
			public void run() {
				sn.signalEvent(event, runMonitored(ra, monitorRA, dir, cmd, outFile, sn) == 0 ? RC_OK : failRc);
			}
		}.start();
	}

	/**
	 * Sets up this host as a secondary node of a cluster whose instance directory is shared: the
	 * DB2 instance is made, the database catalogued, and the file systems the instance uses found,
	 * on a thread that reports createInstanceStart/Done, catalogDatabaseStart/Done and
	 * find_all_fs_begin/done (0 or RC_FIND_FS_FAILED).
	 * @return 0: the work has started
	 */
	public int setupSecondaryNode(final StatusNotifier sn) {
		final String method = "setupSecondaryNode";
		Trace.trEntry(Trace.CONFIG, this, method);
		new Thread() {
			public void run() {
				int rc = createInstance(sn);
				// Nothing more is reported when the instance can't be made.
				if (rc != RC_OK && rc != RC_DB2_INSTANCE_ALREADY_EXISTS) return;
				sn.signalEvent(StatusNotifier.EVENT_CATALOG_DB_START, 0);
				// A failed catalog is reported, and the file system search still runs.
				rc = rcOf(runCommand(userRA, db2("db2 catalog database TSMDB1 on " + instanceDir))) == 0 ? RC_OK : RC_CMD_FAILED;
				sn.signalEvent(StatusNotifier.EVENT_CATALOG_DB_DONE, rc);
				sn.signalEvent(StatusNotifier.EVENT_FIND_ALL_FS_BEGIN, 0);
				sn.signalEvent(StatusNotifier.EVENT_FIND_ALL_FS_DONE, findFileSystems());
			}
		}.start();
		Trace.trExit(Trace.CONFIG, this, method, RC_OK);
		return RC_OK;
	}

	/**
	 * Runs the server's cluster script, which prints a line "KIND filesystem" for each file system
	 * the instance's database (DB) and logs (ACTIVELOG, ARCHLOG, MIRRORLOG) use.
	 * @return 0 or RC_FIND_FS_FAILED
	 */
	private int findFileSystems() {
		ProgramOutput po = runCommand(userRA, DB2_PROFILE + getServerBinDir() + "/" + aixClusterScript + " " + quote(instanceDir));
		// Cleared first so a failed run keeps no values from an earlier one.
		dbFileSystems = activeLogFileSystem = archLogFileSystem = mirrorLogFileSystem = null;
		if (rcOf(po) != 0) return RC_FIND_FS_FAILED;
		for (String line : po.getStdout().split("\n")) {
			// Limit 2 keeps spaces in the file system's name; one-word lines are skipped.
			String[] kv = line.trim().split("\\s+", 2);
			if (kv.length < 2) continue;
			// Database file systems add up, joined by ", "; each log keeps its last line.
			if (kv[0].equals("DB")) dbFileSystems = dbFileSystems == null ? kv[1] : dbFileSystems + ", " + kv[1];
			else if (kv[0].equals("ACTIVELOG")) activeLogFileSystem = kv[1];
			else if (kv[0].equals("ARCHLOG")) archLogFileSystem = kv[1];
			else if (kv[0].equals("MIRRORLOG")) mirrorLogFileSystem = kv[1];
		}
		// Success needs at least one DB line, whatever the logs give.
		return dbFileSystems == null ? RC_FIND_FS_FAILED : RC_OK;
	}

	public String getDbFileSystems() {
		return dbFileSystems;
	}

	public String getActiveLogFileSystem() {
		return activeLogFileSystem;
	}

	public String getArchLogFileSystem() {
		return archLogFileSystem;
	}

	public String getMirrorLogFileSystem() {
		return mirrorLogFileSystem;
	}

	public boolean isAutoStartSupported() {
		return platform == PLATFORM_LINUX || platform == PLATFORM_AIX;
	}

	/** Adds or removes the instance's start at boot. */
	public boolean setAutoStart(boolean on) {
		AutoStarter starter;
		// On other platforms false is returned and nothing traced.
		if (platform == PLATFORM_LINUX)
			starter = new LinuxAutoStarter(instanceUser, instanceDir, rootRA);
		else if (platform == PLATFORM_AIX)
			starter = new AixAutoStarter(instanceUser, instanceDir, rootRA);
		else
			return false;
		boolean result = on ? starter.add() : starter.remove();
		Trace.trPrintf(Trace.CONFIG, this, "setAutoStart", on + ": " + result + " " + starter.getErrorString());
		return result;
	}

	// ------------------------------------------------------------------ Windows

	/**
	 * Reads a registry value of a Windows host.
	 * @param key the key, with or without a separator at its end
	 * @param traceMissing trace a value that doesn't exist
	 * @return the value, null when it doesn't exist
	 */
	public String getRegistryKey(WindowsProtocol wp, String key, String valueName, String host, boolean traceMissing) {
		// Key A\B with value Path gives A\B\Path, whether or not the key ends in a backslash.
		String name = key.endsWith("\\") ? key + valueName : key + "\\" + valueName;
		try {
			return wp.getRegistryKeyString(name);
		} catch (ConnectException ce) {
			// Other errors are always traced; those starting CTGRI0012E only when traceMissing.
			if (traceMissing || !ce.getMessage().startsWith("CTGRI0012E"))
				Trace.trPrintf(Trace.CONFIG, this, "getRegistryKey", host + ": " + ce.getMessage());
			return null;
		}
	}

	/**
	 * Creates a registry key of a Windows host and, when a value name is given, sets that value.
	 * @return 0 or RC_CMD_FAILED
	 */
	public int addRegistryKey(WindowsProtocol wp, String key, String valueName, String type, String data, String host) {
		try {
			// An existing key is kept; only the value is set.
			if (!wp.registryKeyExists(key)) wp.createRegistryKey(key);
			if (valueName != null)
				wp.setRegistryValue(key + "\\" + valueName, data, "REG_SZ".equals(type) ? RegistryValueType.SZ : RegistryValueType.EXPAND_SZ);
			return RC_OK;
		} catch (ConnectException ce) {
			Trace.trFFDC(Trace.CONFIG, this, "addRegistryKey", host + ": " + ce.getMessage());
			return RC_CMD_FAILED;
		}
	}

	/**
	 * Sets the name of the Windows instance.
	 * @return 0, RC_INVALID_INSTANCE_NAME or RC_TSM_INSTANCE_ALREADY_EXISTS
	 */
	public int setInstanceName(String name) {
		int rc = RC_OK;
		// A letter then up to seven letters, digits or underscores: Server12 passes, 1Server and
		// Server123 fail.
		if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,7}"))
			rc = RC_INVALID_INSTANCE_NAME;
		else if (registeredInstanceDir(name) != null)
			rc = RC_TSM_INSTANCE_ALREADY_EXISTS;
		// Kept even when refused.
		instanceName = name;
		Trace.trPrintf(Trace.CONFIG, this, "setInstanceName", name + " rc " + rc);
		return rc;
	}

	/** The first instance name Server1, Server2, ... that the registry does not hold yet. */
	public String getNextInstance() {
		if (!isWindows()) return null;
		int n = 1;
		// The first gap is used: with Server1 and Server3 registered, Server2 is returned.
		while (registeredInstanceDir("Server" + n) != null)
			n++;
		return "Server" + n;
	}

	/** The directory the registry gives for a Windows instance, null when it holds no such instance. */
	private String registeredInstanceDir(String name) {
		return getRegistryKey((WindowsProtocol) rootRA, WIN_SERVER_KEY + "\\" + name, "Path", hostname, false);
	}

	public String getWinInstanceKey() {
		return winInstanceKey;
	}

	public void setWinInstanceKey(String key) {
		winInstanceKey = key;
	}

	public boolean isWindowsCluster() {
		return isWindowsCluster;
	}

	public void setIsWindowsCluster(boolean b) {
		isWindowsCluster = b;
	}

	/** The short (8.3) form of a Windows path, the path itself when there is none. */
	public String getShortPath(String path) {
		// %~sI expands the loop variable to its short form.
		ProgramOutput po = runCommand(rootRA, "cmd /c for %I in (\"" + path + "\") do @echo %~sI");
		String shortPath = po == null ? "" : po.getStdout().trim();
		// The given path comes back when the command fails or prints nothing.
		return rcOf(po) == 0 && shortPath.length() > 0 ? shortPath : path;
	}

	/** The name of the instance's Windows service. */
	private String serviceName() {
		return WinClusterNode.SERVICE_BASE + getInstanceName();
	}

	/**
	 * Registers the Windows instance: its directory and files in the registry, and its service.
	 * @return 0 or RC_WIN_SERVICE_NOT_CREATED
	 */
	private int registerWindowsInstance() {
		String key = WIN_SERVER_KEY + "\\" + getInstanceName();
		WindowsProtocol wp = (WindowsProtocol) rootRA;
		// The registry writes' results are not used; only the service's creation decides the rc.
		addRegistryKey(wp, key, "Path", "REG_SZ", instanceDir, hostname);
		addRegistryKey(wp, key + "\\Options", "Filename", "REG_SZ", instanceDir + "\\" + OPTIONS_FILE, hostname);
		addRegistryKey(wp, key + "\\Accounting", "Filename", "REG_SZ", instanceDir + "\\dsmaccnt.log", hostname);
		addRegistryKey(wp, key + "\\Service", "LogFile", "REG_SZ", instanceDir + "\\console.log", hostname);
		return createService(wp);
	}

	/**
	 * Creates the instance's service on a Windows host, run as the instance user.
	 * @return 0 or RC_WIN_SERVICE_NOT_CREATED
	 */
	private int createService(WindowsProtocol wp) {
		// sc needs a space after each name=; the binary's path sits in escaped quotes inside
		// binPath so a path with spaces stays one.
		String cmd = "cmd /c sc create \"" + serviceName() + "\" binPath= \"\\\"" + getServerBinDir() + "\\dsmsvc.exe\\\" -k "
				+ getInstanceName() + "\" start= auto obj= \"" + instanceUser + "\" password= \"" + new String(password) + "\"";
		return rcOf(runCommand(wp, cmd)) == 0 ? RC_OK : RC_WIN_SERVICE_NOT_CREATED;
	}

	/** Starts the Windows service of the instance. */
	public void startWindowsService() {
		runCommand(rootRA, "cmd /c net start \"" + serviceName() + "\"");
	}

	/**
	 * Sets the instance up for failover in the Windows cluster chosen on the cluster panels, on a
	 * thread that reports as clusterConfig does.
	 */
	public void doWindowsClusterConfigThreaded(final StatusNotifier sn) {
		new Thread() {
			public void run() {
				clusterConfig(sn);
			}
		}.start();
	}

	/**
	 * Sets the instance up for failover in the Windows cluster: makes the DB2 instance a cluster
	 * resource (db2clusterBegin, db2clusterDone with 0 or RC_MSCS_FAILED), sets up each node
	 * (setupWinNodeBegin; the server's cluster DLLs and registry values; on the other nodes its
	 * service: winService), and creates the server's cluster resource on the primary node
	 * (tsmResCreated with its rc).
	 * @return the rc of tsmResCreated
	 */
	private int clusterConfig(StatusNotifier sn) {
		final String method = "clusterConfig";
		Trace.trEntry(Trace.CONFIG, this, method);
		WinClusterInfo wci = WinClusterInfo.getInstance();
		sn.signalEvent(StatusNotifier.EVENT_DB2_MSCS_BEGIN, 0);
		int rc = RC_MSCS_FAILED;
		try (BufferedWriter writer = new BufferedWriter(userRA.getFileWriter("db2mscs.cfg", false))) {
			writer.write(wci.getDb2mscsConfig());
			// Closed before db2mscs runs so the file is complete; closing again in the try is a
			// no-op.
			writer.close();
			rc = rcOf(runCommand(userRA, "db2mscs -f:" + homeDirectory + "\\db2mscs.cfg")) == 0 ? RC_OK : RC_MSCS_FAILED;
		} catch (IOException ioe) {
			Trace.trFFDC(Trace.CONFIG, this, method, ioe);
		}
		sn.signalEvent(StatusNotifier.EVENT_DB2_MSCS_DONE, rc);
		// Nodes are set up even when db2mscs failed.
		for (WinClusterNode node : wci.getNodesForTSM()) {
			sn.signalEvent(StatusNotifier.EVENT_SETUP_WIN_NODE_BEGIN, 0, node.getNodeName());
			if (node.tsmDllsNeedUpdate()) node.copyTSMDlls();
			node.registerDll();
			node.writeRegistryKeys();
			node.setEnv();
			// Only nodes other than the primary get a service here.
			if (!node.isPrimary())
				sn.signalEvent(StatusNotifier.EVENT_WIN_SERVICE, createService(node.getConnection()), node.getNodeName());
		}
		// The resource is created only when db2mscs succeeded; otherwise its failure is reported.
		rc = rc == RC_OK ? wci.getPrimaryNode().createTsmResource(sn) : rc;
		sn.signalEvent(StatusNotifier.EVENT_TSM_RES_CREATED, rc);
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** A query of the Windows cluster through a script of WinClusterScripts; its output's lines. */
	private String[] clusterQuery(String script) {
		try (BufferedWriter writer = new BufferedWriter(userRA.getFileWriter("clusterdb2qry.vbs", false))) {
			writer.write(script);
			writer.close();
			// cscript ends its lines with CRLF.
			return runCommand(userRA, "cscript /nologo clusterdb2qry.vbs").getStdout().split("\r\n");
		} catch (IOException | RuntimeException e) {
			Trace.trFFDC(Trace.CONFIG, this, "clusterQuery", e);
			return new String[0];
		}
	}

	/** True when DB2 lists the Windows instance, whose directory then becomes the instance directory. */
	public boolean instanceExists() {
		if (instanceListed() != 1) return false;
		String dir = registeredInstanceDir(getInstanceName());
		// A registered directory replaces the instance directory; without one it is kept, and true
		// is still returned.
		if (dir != null) instanceDir = dir;
		return true;
	}

	/** True when the DB2 instance is a workgroup (not an enterprise) server. */
	public boolean instanceIsWSE() {
		return !runCommand(userRA, db2("db2 get dbm cfg")).getStdout().contains("Enterprise Server Edition");
	}

	/** True when the Windows cluster holds a DB2 Server resource of the instance. */
	public boolean instanceAlreadyClustered() {
		for (String line : clusterQuery(WinClusterScripts.getDB2ServerResources()))
			if (line.startsWith("Resource: ") && line.substring(10).split("\\|~!\\|")[0].trim().equalsIgnoreCase(getInstanceName()))
				return true;
		return false;
	}

	/**
	 * The paths the instance's database uses, its directories and logs, as DB2 lists them.
	 * @param refresh ask the database again rather than give the paths found before
	 * @return the paths, none when the database can't be reached
	 */
	public ArrayList<String> getDisksUsedByDatabase(boolean refresh) {
		// Cached; a failed query leaves an empty list until refresh.
		if (refresh || databasePaths == null) {
			databasePaths = new ArrayList<String>();
			// && runs the select only after a good connect.
			ProgramOutput po = runCommand(userRA, db2("db2 connect to TSMDB1 && db2 \"select path from sysibmadm.dbpaths\""));
			boolean rows = false;
			for (String line : rcOf(po) == 0 ? po.getStdout().split("\r?\n") : new String[0]) {
				if (rows && line.trim().length() > 0) databasePaths.add(line.trim());
				// Lines after the dashed rule under the header count as rows; blank lines are
				// skipped.
				rows = rows || line.startsWith("---");
			}
		}
		return databasePaths;
	}

	// ------------------------------------------------------------------ upgrade files

	/** The root session of the old server's host; before it is made, the root session of this host. */
	public RemoteAccess getUpgradeRootRA() {
		// Falls back to this host's root session until createUpgradeRootConnection succeeds.
		return upgradeRootRA != null ? upgradeRootRA : rootRA;
	}

	/** Opens a file of the old server's host as root; null when it doesn't exist or can't be read. */
	public Reader openUpgradeFileForReadingAR(String file) {
		try {
			// A missing file gives null, not an exception.
			return getUpgradeRootRA().exists(file) ? getUpgradeRootRA().getFileReader(file) : null;
		} catch (IOException ioe) {
			Trace.trFFDC(Trace.CONFIG, this, "openUpgradeFileForReadingAR", ioe);
			return null;
		}
	}

	/** Reads the lines of a file of the old server's host as root; null when it can't be read. */
	public String[] readUpgradeFileAR(String file) {
		Reader reader = openUpgradeFileForReadingAR(file);
		if (reader == null) return null;
		try (BufferedReader br = new BufferedReader(reader)) {
			return br.lines().toArray(String[]::new);
		} catch (IOException | RuntimeException e) {
			Trace.trFFDC(Trace.CONFIG, this, "readUpgradeFileAR", e);
			return null;
		}
	}

	/** Opens a file of the old server's host for writing as root, making its directory. */
	public BufferedWriter openUpgradeFileForWritingAR(String file) {
		return openForWriting(getUpgradeRootRA(), file);
	}

	/** Opens a file of the instance directory for writing as the instance user. */
	public BufferedWriter openFileForWriting(String file) {
		return openForWriting(userRA, instanceDir + fileSep + file);
	}

	private BufferedWriter openForWriting(RemoteAccess ra, String file) {
		try {
			String dir = new File(file.replace('\\', '/')).getParent();
			// The parent is made first; slashes swapped so a Windows path's parent is found too.
			if (dir != null && !ra.exists(dir)) runCommand(ra, (ra instanceof WindowsProtocol ? "mkdir " : "mkdir -p ") + quote(dir));
			return new BufferedWriter(ra.getFileWriter(file, false));
		} catch (IOException ioe) {
			Trace.trFFDC(Trace.CONFIG, this, "openForWriting", ioe);
			return null;
		}
	}

	public void closeFile(BufferedWriter writer) {
		try {
			if (writer != null) writer.close();
		} catch (IOException ioe) {
			Trace.trFFDC(Trace.CONFIG, this, "closeFile", ioe);
		}
	}

	// ------------------------------------------------------------------ upgrade

	/** Opens the root session to this host, where the old server is. */
	public int createUpgradeRootConnection() {
		// The user of this host's root session, with no password.
		return createUpgradeRootConnection(hostname, rootRA.getUsername(), null);
	}

	/**
	 * Opens the root (administrator) session to the old server's host.
	 * @return 0, RC_NO_REMOTE_CONNECTION, RC_INSUFFICIENT_AUTH when the user is not the
	 *         administrator, RC_OSTYPE_MISMATCH when the host is not of this host's kind
	 */
	public int createUpgradeRootConnection(String host, String user, char[] pw) {
		final String method = "createUpgradeRootConnection";
		Trace.trEntry(Trace.CONFIG, this, method, user + "@" + host);
		int rc = RC_OK;
		RemoteAccess ra = newConnection(osName, user, pw, host);
		try {
			ra.beginSession();
			int os = platformOf(ra);
			// On UNIX the user must have uid 0; Windows has no such check.
			if (!isWindows(osName) && !runCommand(ra, "id -u").getStdout().trim().equals("0"))
				rc = RC_INSUFFICIENT_AUTH;
			else if ((os == PLATFORM_WINDOWS) != isWindows())
				rc = RC_OSTYPE_MISMATCH;
			// Upgrade state changes only on success.
			if (rc == RC_OK) {
				upgradeRootRA = ra;
				upgradePlatform = os;
				upgradeHost = host;
				upgradeUser = user;
				// Kept to open new sessions for each upgrade step.
				upgradePassword = pw;
			}
		} catch (Exception e) {
			Trace.trFFDC(Trace.CONFIG, this, method, e);
			rc = RC_NO_REMOTE_CONNECTION;
		}
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	/** A new root session to the old server's host; null when it can't be opened. */
	private RemoteAccess makeUpgradeRootConnection() {
		return openSession(upgradeUser, upgradePassword, upgradeHost);
	}

	public int getUpgradePlatform() {
		return upgradePlatform;
	}

	public boolean isRemoteUpgrade() {
		return isRemoteUpgrade;
	}

	public void setIsRemoteUpgrade(boolean b) {
		isRemoteUpgrade = b;
	}

	/** Reads the old server's options file; null when it can't be read. */
	public OptionsFile setUpgradeOptionsFile(String file) {
		upgradeOptionsFile = null;
		try {
			if (getUpgradeRootRA().exists(file)) {
				// Before an upgrade connection exists, this host's platform is used.
				upgradeOptionsFile = new OptionsFile(file, getUpgradeRootRA(), upgradePlatform == PLATFORM_NONE ? platform : upgradePlatform);
				upgradeOptionsFile.read(false);
			}
		} catch (ConnectException ce) {
			Trace.trFFDC(Trace.CONFIG, this, "setUpgradeOptionsFile", ce);
		}
		return upgradeOptionsFile;
	}

	public OptionsFile getUpgradeOptionsFile() {
		return upgradeOptionsFile;
	}

	/** The command line of the old server's upgrade utility with its arguments. */
	private String upgradeCommand(String args) {
		if (upgradePlatform == PLATFORM_WINDOWS) {
			// The tool's directory comes from the old host's registry; on UNIX from
			// dsm.upgrade.dir or its default.
			String dir = getRegistryKey((WindowsProtocol) upgradeRootRA, "SOFTWARE\\IBM\\ADSM\\CurrentVersion\\UpgradeTool", "Path", upgradeHost, true);
			return "cmd /c \"" + dir + "\\dsmupgrd\" " + args;
		}
		return System.getProperty("dsm.upgrade.dir", "/opt/tivoli/tsm/upgrade/bin") + "/dsmupgrd " + args;
	}

	/** Runs a step of the upgrade utility in the old server's directory, as root on its host. */
	private int runUpgradeStep(StatusNotifier sn, String dir, String args, String event, int failRc) {
		// Needs createUpgradeRootConnection to have succeeded.
		if (upgradeRootRA == null) return RC_NO_REMOTE_CONNECTION;
		// Two new root sessions per step, ended when it ends; output goes to dsmupgrd.out in dir.
		runStep(makeUpgradeRootConnection(), makeUpgradeRootConnection(), dir, upgradeCommand(args), "dsmupgrd.out", sn, event, failRc);
		return RC_OK;
	}

	/**
	 * Prepares the old server's database for its extraction, on a thread that passes the upgrade
	 * utility's output on and ends with prepareDbDone (0 or RC_PREPARE_FAILED).
	 * @return 0: the work has started, or RC_NO_REMOTE_CONNECTION
	 */
	public int prepare(StatusNotifier sn, String dskFile, String optFile) {
		// Runs in the directory holding the dsk file.
		return runUpgradeStep(sn, parentOf(dskFile), "-o " + quote(optFile) + " preparedb", StatusNotifier.EVENT_PREPARE_DONE, RC_PREPARE_FAILED);
	}

	/**
	 * Extracts the old server's database to the volumes of a device class, with a manifest that
	 * lists them, on a thread that ends with extractDbDone (0 or RC_EXTRACT_FAILED).
	 * @param volumes the volumes to use, null for none
	 * @param scratch "YES" to use scratch volumes
	 * @return 0: the work has started, or RC_NO_REMOTE_CONNECTION
	 */
	public int extract(StatusNotifier sn, String workDir, String optFile, String devclass, String[] volumes, String scratch, String manifest) {
		String args = "-o " + quote(optFile) + " extractdb devclass=" + devclass + " manifest=" + quote(manifest) + " scratch=" + scratch;
		if (volumes != null) args += " volumenames=" + String.join(",", volumes);
		return runUpgradeStep(sn, workDir, args, StatusNotifier.EVENT_EXTRACT_DONE, RC_EXTRACT_FAILED);
	}

	/**
	 * Moves the old server's database into the new instance over the network. The new server's
	 * side (workDir null) waits for the data and ends with insertDbDone (0 or RC_INSERT_FAILED);
	 * the old server's side (in workDir, the old server's directory) sends it to the new server's
	 * address and port and ends with extractDbDone (0 or RC_EXTRACT_FAILED).
	 * @return 0: the work has started, or RC_NO_REMOTE_CONNECTION
	 */
	public int insertNetwork(StatusNotifier sn, String workDir, String optFile) {
		// A null workDir selects the new server's side.
		if (workDir == null) return insert(sn, "sesswait=60");
		// The new server's host name and TCP port tell the old server where to send.
		return runUpgradeStep(sn, workDir, "-o " + quote(optFile) + " extractdb hladdress=" + hostname + " lladdress="
				+ optionsFile.getTcpPortWithDefault(), StatusNotifier.EVENT_EXTRACT_DONE, RC_EXTRACT_FAILED);
	}

	/**
	 * Loads the extracted database into the new instance from the volumes its manifest (in the
	 * instance directory) lists, on a thread that ends with insertDbDone (0 or RC_INSERT_FAILED).
	 * @return 0: the work has started
	 */
	public int insertMedia(StatusNotifier sn, String manifest) {
		return insert(sn, "manifest=" + manifest);
	}

	/** Runs the new server's load of a database in the instance directory, ending with insertDbDone. */
	private int insert(StatusNotifier sn, String args) {
		runStep(makeUserConnection(), makeUserConnection(), instanceDir, serverCommand("insertdb " + args), "dsminsert.out",
				sn, StatusNotifier.EVENT_INSERT_DONE, RC_INSERT_FAILED);
		return RC_OK;
	}

	/**
	 * Checks a manifest of the new instance: it lists volumes and, for a FILE device, each of them
	 * exists.
	 * @param badFiles for a FILE device, gets the volumes that don't exist; null for other devices
	 * @return 0 or RC_MANIFEST_VALIDATION_FAILED
	 */
	public int validateManifest(String manifest, ArrayList<String> badFiles) {
		final String method = "validateManifest";
		Trace.trEntry(Trace.CONFIG, this, method, manifest);
		int volumes = 0;
		try (BufferedReader reader = new BufferedReader(userRA.getFileReader(manifest))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] kv = line.trim().split("\\s+", 2);
				// Lines "VOLUME name", keyword in any case; other lines are ignored.
				if (kv.length == 2 && kv[0].equalsIgnoreCase("VOLUME")) {
					volumes++;
					if (badFiles != null && !userRA.exists(kv[1])) badFiles.add(kv[1]);
				}
			}
		} catch (IOException ioe) {
			Trace.trFFDC(Trace.CONFIG, this, method, ioe);
		}
		int rc = volumes > 0 && (badFiles == null || badFiles.isEmpty()) ? RC_OK : RC_MANIFEST_VALIDATION_FAILED;
		Trace.trExit(Trace.CONFIG, this, method, rc);
		return rc;
	}

	private String parentOf(String file) {
		int i = file.lastIndexOf(fileSep);
		// No separator, or one only at index 0, gives the whole path: /x stays /x, /a/b gives /a.
		return i > 0 ? file.substring(0, i) : file;
	}
}
