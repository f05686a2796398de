/*
 * Callback contract through which configuration steps report progress: signalEvent carries one of
 * the event names below with an int return code and optional message tokens, while addMessage
 * passes a single message identifier.
 */
package com.syrerio.dsm.ServerConfig;

public interface StatusNotifier
{

    /**
     * Several steps come as start/done or begin/end pairs, while format, config, prepare, extract
     * and insert have only a done event.
     */
    public static final String EVENT_CREATE_INSTANCE_START = "createInstanceStart";
    public static final String EVENT_CREATE_INSTANCE_DONE = "createInstanceDone";

    public static final String EVENT_CATALOG_DB_START = "catalogDatabaseStart";
    public static final String EVENT_CATALOG_DB_DONE = "catalogDatabaseDone";

    public static final String EVENT_FORMAT_DONE = "formatDone";
    public static final String EVENT_CONFIG_DONE = "configDone";
    public static final String EVENT_WIN_SERVICE = "winService";
    public static final String EVENT_DB2_UPDATE_BEGIN = "db2updateBegin";
    public static final String EVENT_DB2_UPDATE_END = "db2updateEnd";
    public static final String EVENT_DB2_MSCS_BEGIN = "db2clusterBegin";
    public static final String EVENT_DB2_MSCS_DONE = "db2clusterDone";
    public static final String EVENT_TSM_RES_CREATED = "tsmResCreated";
    public static final String EVENT_FIND_ALL_FS_BEGIN = "find_all_fs_begin";
    public static final String EVENT_FIND_ALL_FS_DONE = "find_all_fs_done";

    public static final String EVENT_SETUP_WIN_NODE_BEGIN = "setupWinNodeBegin";

    public static final String EVENT_PREPARE_DONE = "prepareDbDone";
    public static final String EVENT_EXTRACT_DONE = "extractDbDone";
    public static final String EVENT_INSERT_DONE = "insertDbDone";

    /**
     * messageTokens is varargs, so a call with no tokens gives the implementation an empty array.
     */
    void signalEvent(String eventName, int returnCode, String... messageTokens);
    void addMessage(String messageId);
}
