/*
 * Collects the constants shared by the server configuration code: numeric result codes grouped by
 * hundreds, connection method tokens, platform identifiers, and per-platform locale tables whose
 * columns are addressed through the LANGLIST_ indexes. Being an interface, every field is
 * implicitly public, static and final, so an implementing class can use the names unqualified. The
 * tables share language keys in column 0, so one key can be matched in whichever platform table
 * applies to read that platform's locale option, short locale code and decoder name.
 */
package com.syrerio.dsm.ServerConfig;

public interface ServerConfigConstants
{
    /**
     * Zero means success; the other codes are grouped by hundreds so the first digit gives the
     * area a result came from, for example 202 falls in the 2xx directory group.
     */
    final static int RC_OK = 0 ;
    final static int RC_UNSUPPORTED_PLATFORM = 6 ;
    final static int RC_INTERNAL_ERROR = 10 ;

    /**
     * 1xx: reaching the remote system and authenticating on it, including a mismatch of operating
     * system type.
     */
    final static int RC_NO_REMOTE_CONNECTION = 100 ;
    final static int RC_INSUFFICIENT_AUTH = 101 ;
    final static int RC_INVALID_PASSWORD = 102 ;
    final static int RC_OSTYPE_MISMATCH = 103 ;

    /**
     * 2xx: checks on a directory the user supplied, from existence and emptiness to free space,
     * duplicates, placement and file system type.
     */
    final static int RC_DIRECTORY_NOT_EMPTY = 201 ;
    final static int RC_DIRECTORY_NOT_FOUND = 202 ;
    final static int RC_INSUFFICIENT_FREE_SPACE = 203 ;
    final static int RC_INVALID_DIRECTORY = 204 ;
    final static int RC_DIRECTORY_NOT_SPECIFIED = 205;
    final static int RC_DUPLICATE_DIRECTORY = 206;
    final static int RC_DIR_IN_TSM_ROOT = 207;
    final static int RC_CANNOT_CREATE_DIR = 208;
    final static int RC_FAT_VOLUME_DETECTED = 209;

    /**
     * 3xx: creating and setting up the instance and database, with 310 for a bad instance name;
     * 320 is set apart from the 301 to 310 run.
     */
    final static int RC_DB2_INSTANCE_ALREADY_EXISTS = 301 ;
    final static int RC_DB2_DB2ICRT_FAILED = 302 ;
    final static int RC_DB2_INCONSISTENT_INSTANCE = 303 ;
    final static int RC_DB2_DB2ILIST_FAILED = 304 ;
    final static int RC_DB2_UPDATE_DBM_FAILED = 305 ;
    final static int RC_DB2_DB2SET_FAILED = 306 ;
    final static int RC_DB2_DATABASE_ALREADY_EXISTS = 307 ;
    final static int RC_DB2_INVALID_USERID = 308 ;
    final static int RC_DB2_INVALID_GROUP = 309 ;
    final static int RC_INVALID_INSTANCE_NAME = 310 ;

    final static int RC_TSM_INSTANCE_ALREADY_EXISTS = 320 ;

    /**
     * 4xx: failures of the format, prepare, extract, configure and insert steps, plus a missing
     * upgrade utility and failed manifest validation.
     */
    final static int RC_FORMAT_FAILED = 401 ;
    final static int RC_PREPARE_FAILED = 402 ;
    final static int RC_EXTRACT_FAILED = 403 ;
    final static int RC_CONFIG_FAILED = 404 ;
    final static int RC_INSERT_FAILED = 405 ;
    final static int RC_UPGRADE_UTILITY_NOT_INSTALLED = 406;
    final static int RC_MANIFEST_VALIDATION_FAILED = 407;

    /**
     * 499 is the catch-all command failure at the top of the 4xx range, clear of the step-specific
     * codes 401 to 407.
     */
    final static int RC_CMD_FAILED = 499 ;

    /**
     * 6xx: rules broken by a user-entered identifier or password, such as the length limits, a bad
     * character or no digit.
     */
    final static int RC_IDENTIFIER_TOO_SHORT = 601 ;
    final static int RC_IDENTIFIER_TOO_LONG = 602 ;
    final static int RC_INVALID_CHARACTER = 603 ;
    final static int RC_PASSWORD_MISSING_NUMERAL = 604;



    /**
     * 65x: Windows service outcomes; 651 and 652 report a service not needed or created without a
     * user rather than a plain failure.
     */
    final static int RC_WIN_SERVICE_NOT_CREATED = 650 ;
    final static int RC_WIN_SERVICE_NOT_NEEDED = 651 ;
    final static int RC_WIN_SERVICE_CREATED_WO_USER = 652 ;

    /**
     * 7xx: cluster setup, covering existing instances, shared directories and file systems, node
     * software level, disks, network and group availability, and which node holds or runs them.
     */
    final static int RC_INST_ALREADY_CREATED = 701 ;
    final static int RC_DIR_ALREADY_INUSE = 702 ;
    final static int RC_SHARED_INST_NOT_FOUND = 703 ;
    final static int RC_FIND_FS_FAILED = 704 ;
    final static int RC_TSM_NOT_INSTALLED_NODE = 705 ;
    final static int RC_TSM_WRONG_LEVEL_NODE = 706 ;
    final static int RC_ONLY_ONE_NODE = 707 ;
    final static int RC_INSUFFICIENT_DISK = 708 ;
    final static int RC_NO_NETWORK_RESOURCE = 709 ;
    final static int RC_NO_GROUPS_AVAILABLE = 710 ;
    final static int RC_DISKS_ON_WRONG_NODE = 711 ;
    final static int RC_NETWORK_ON_WRONG_NODE = 712 ;
    final static int RC_SECONDARY_NODE_ONLINE = 713 ;
    final static int RC_PRIMARY_NODE_NOT_ONLINE = 714 ;
    final static int RC_DISKS_NOT_ONLINE = 715 ;
    final static int RC_NETWORK_NOT_ONLINE = 716 ;
    final static int RC_DIRECTORY_NOT_SHARED = 717 ;

    /**
     * 718 to 724 report failures of the cluster configuration itself and of the resources it
     * requires.
     */
    final static int RC_CLUSTER_FAILED = 718 ;
    final static int RC_NO_DB2_RESOURCE = 719 ;
    final static int RC_NO_DB2_SHARE_RESOURCE = 720 ;
    final static int RC_NO_IP_RESOURCE = 721 ;
    final static int RC_NO_NETWORKNAME_RESOURCE = 722 ;
    final static int RC_DLL_COPY_FAILED = 723 ;
    final static int RC_MSCS_FAILED = 724 ;
    /**
     * 1500 lies outside every range above and is, besides RC_OK, the only code named as a success,
     * so a check against RC_OK alone does not accept it.
     */
    final static int RC_MSCS_SUCCESSFUL = 1500 ;

    /**
     * Connection method values are text tokens rather than numeric codes and are compared as
     * strings.
     */
    public final static String CM_SHAREDMEM = "SHARE";
    public final static String CM_TCPIP = "TCP";
    public final static String CM_V6TCPIP = "V6";

    // platform identifiers
    public final static int PLATFORM_NONE = -1; // no platform.
    /**
     * Real platforms are numbered 1 to 5, which leaves -1 free to mean no platform.
     */
    public final static int PLATFORM_AIX = 1;
    public final static int PLATFORM_LINUX = 2;
    public final static int PLATFORM_HP = 3;
    public final static int PLATFORM_SUN = 4;
    public final static int PLATFORM_WINDOWS = 5;


    // locale mapping columns.
    public final static int LANGLIST_COL_STRING = 0;
    /**
     * With LANGLIST_COL_STRING at 0, these fix the column order of each row in the platform
     * tables: language key, platform locale option, short locale code, decoder name.
     */
    public final static int LANGLIST_COL_OPTION = 1;
    public final static int LANGLIST_COL_LOCALE = 2;
    /**
     * In the tables below, null in column 2 means the row has no short locale code and null in
     * column 3 means no decoder is named; each _utf8 row has both null. For example, the AIX row
     * "english" yields option "en_US", code "en" and decoder "ISO-8859-1", while "english_utf8"
     * yields only "EN_US".
     */
    public final static int LANGLIST_COL_DECODER = 3;


    // locale values for each platform, indexed by installation locale. The array index values
    // map to the LANGLIST_ constants defined above.
    public final static String [][] AIXLanguages =
    { { "chinese_s", "zh_CN", "zh_CN", "EUC-CN" },
      { "chinese_s_gb18030", "Zh_CN", null, "GB18030" },
      { "chinese_s_utf8", "ZH_CN",  null, null },
      { "chinese_t", "zh_TW", "zh_TW", "EUC-TW" },
      { "chinese_t_big5", "Zh_TW", null, "Big5" },
      { "chinese_t_utf8", "ZH_TW",  null, null },
      { "english", "en_US", "en", "ISO-8859-1" },
      { "english_utf8", "EN_US", null, null },
      { "french", "fr_FR",  "fr", "ISO-8859-1" },
      { "french_utf8", "FR_FR", null, null },
      { "german", "de_DE", "de", "ISO-8859-1" },
      { "german_utf8", "DE_DE", null, null },
      { "italian", "it_IT", "it", "ISO-8859-1" },
      { "italian_utf8", "IT_IT", null, null },
      { "japanese", "ja_JP", "ja", "EUC-JP" },
      { "japanese_pc", "Ja_JP", null, "IBM-942" },
      { "japanese_utf8", "JA_JP", null, null },
      { "korean", "ko_KR", "ko", "EUC-KR" },
      { "korean_utf8", "KO_KR", null, null },
      { "braz_port", "pt_BR", "pt_BR", "ISO-8859-1" },
      { "braz_port_utf8", "PT_BR", null, null },
      { "russian", "ru_RU", "ru", "ISO-8859-5" },
      { "russian_utf8", "RU_RU", null, null },
      { "spanish", "es_ES", "es", "ISO-8859-1" },
      { "spanish_utf8", "ES_ES", null, null }
    };

    /**
     * The HP table has no gb18030 row, so a lookup of "chinese_s_gb18030" finds nothing here, and
     * its braz_port rows use option pt_PT with short code pt.
     */
    public final static String [][] HPLanguages =
    { { "chinese_s", "zh_CN.hp15CN", "zh_CN", "EUC-CN" },
      { "chinese_s_utf8", "zh_CN.utf8", null, null },
      { "chinese_t", "zh_TW.eucTW", "zh_TW", "EUC-TW" },
      { "chinese_t_big5", "zh_TW.big5", null, "Big5" },
      { "chinese_t_utf8", "zh_TW.utf8", null, null },
      { "english", "en_US.iso88591", "en",  "ISO-8859-1" },
      { "english_utf8", "en_US.utf8", null, null },
      { "french", "fr_FR.iso88591", "fr",  "ISO-8859-1" },
      { "french_utf8", "fr_FR.utf8", null, null },
      { "german", "de_DE.iso88591", "de",  "ISO-8859-1" },
      { "german_utf8", "de_DE.utf8", null, null },
      { "italian", "it_IT.iso88591", "it",  "ISO-8859-1" },
      { "italian_utf8", "it_IT.utf8", null, null },
      { "japanese", "ja_JP.eucJP", "ja",  "EUC-JP" },
      { "japanese_utf8", "ja_JP.utf8", null, null },
      { "korean", "ko_KR.eucKR", "ko",  "EUC-KR" },
      { "korean_utf8", "ko_KR.utf8", null, null },
      { "braz_port", "pt_PT.iso88591", "pt", "ISO-8859-1" },
      { "braz_port_utf8", "pt_PT.utf8", null, null },
      { "russian", "ru_RU.iso88595", "ru", "ISO-8859-5" },
      { "russian_utf8", "ru_RU.utf8", null, null },
      { "spanish", "es_ES.iso88591", "es", "ISO-8859-1" },
      { "spanish_utf8", "es_ES.utf8", null, null }
    };

    /**
     * The Linux table decodes "chinese_t" with Big5, the same decoder as its "chinese_t_big5" row,
     * where the AIX, HP and Solaris tables use EUC-TW.
     */
    public final static String [][] LinuxLanguages =
    { { "chinese_s", "zh_CN", "zh_CN", "EUC-CN" },
      { "chinese_s_gb18030", "zh_CN.gb18030", null, "GB18030" },
      { "chinese_s_utf8", "zh_CN.utf8",  null, null },
      { "chinese_t", "zh_TW", "zh_TW", "Big5"},
      { "chinese_t_big5", "zh_TW.big5", null, "Big5" },
      { "chinese_t_utf8", "zh_TW.utf8",  null, null },
      { "english", "en_US", "en", "ISO-8859-1" },
      { "english_utf8", "en_US.utf8", null, null },
      { "french", "fr_FR", "fr", "ISO-8859-1" },
      { "french_utf8", "fr_FR.utf8", null, null  },
      { "german", "de_DE", "de", "ISO-8859-1" },
      { "german_utf8", "de_DE.utf8", null, null },
      { "italian", "it_IT", "it", "ISO-8859-1" },
      { "italian_utf8", "it_IT.utf8", null, null },
      { "japanese", "ja_JP", "ja", "EUC-JP"},
      { "japanese_utf8", "ja_JP.utf8", null, null },
      { "korean", "ko_KR", "ko", "EUC-KR" },
      { "korean_utf8", "ko_KR.utf8", null, null },
      { "braz_port", "pt_BR", "pt_BR", "ISO-8859-1" },
      { "braz_port_utf8", "pt_BR.utf8", null, null  },
      { "russian", "ru_RU", "ru", "ISO-8859-5" },
      { "russian_utf8", "ru_RU.utf8", null, null },
      { "spanish", "es_ES", "es", "ISO-8859-1" },
      { "spanish_utf8", "es_ES.utf8", null, null }
    };

    /**
     * The Solaris table uses bare codes such as "zh", "ja" and "ko", or "AMENG", as the option for
     * some languages and, like the HP table, has no gb18030 row.
     */
    public final static String [][] SunLanguages =
    { { "chinese_s", "zh", "zh_CN", "EUC-CN" },
      { "chinese_s_utf8", "zh_CN.UTF-8",  null, null },
      { "chinese_t", "zh_TW", "zh_TW", "EUC-TW" },
      { "chinese_t_big5", "zh_TW.BIG5", null, "Big5" },
      { "chinese_t_utf8", "zh_TW.UTF-8",  null, null },
      { "english", "AMENG", "en", "ISO-8859-1" },
      { "english_utf8", "en_US.UTF-8", null, null },
      { "french", "fr_FR.ISO8859-1", "fr", "ISO-8859-1" },
      { "french_utf8", "fr_FR.UTF-8", null, null },
      { "german", "de_DE.ISO8859-1", "de", "ISO-8859-1" },
      { "german_utf8", "de_DE.UTF-8", null, null },
      { "italian", "it_IT.ISO8859-1", "it", "ISO-8859-1" },
      { "italian_utf8", "it_IT.UTF-8", null, null },
      { "japanese", "ja", "ja", "EUC-JP" },
      { "japanese_utf8", "ja_JP.UTF-8", null, null },
      { "korean", "ko", "ko", "EUC-KR" },
      { "korean_utf8", "ko_KR.UTF-8", null, null },
      { "braz_port", "pt_BR.ISO8859-1", "pt_BR", "ISO-8859-1" },
      { "braz_port_utf8", "pt_BR.UTF-8", null, null },
      { "russian", "ru_RU.ISO8859-5", "ru", "ISO-8859-5" },
      { "russian_utf8", "ru_RU.UTF-8", null, null },
      { "spanish", "es_ES.ISO8859-1", "es", "ISO-8859-1" },
      { "spanish_utf8", "es_ES.UTF-8", null, null}
    };

    /**
     * The Windows table has one row per language with no _utf8 variants, and every row fills all
     * four columns with a short language abbreviation as its option.
     */
    public final static String [][] WinLanguages =
    {
      { "chinese_s", "chs", "zh_CN", "GB18030" },
      { "chinese_t", "cht",  "zh_TW", "Big5" },
      { "english", "ameng",  "en", "windows-1252" },
      { "french", "fra",   "fr", "windows-1252" },
      { "german", "deu",  "de", "windows-1252" },
      { "italian", "ita",  "it", "windows-1252" },
      { "japanese", "jpn", "ja", "IBM-942" },
      { "korean", "kor", "ko", "IBM-949" },
      { "braz_port", "ptb", "pt_BR", "windows-1252" },
      { "russian", "rus", "ru", "windows-1251" },
      { "spanish", "esp",  "es", "windows-1252" }
    };

    /**
     * This single-row table has only three columns, so column 3, LANGLIST_COL_DECODER, must not be
     * read from it.
     */
    public final static String [][] NoLanguages =
    {
      { "english", "AMENG", "en" }
    };

    // AIX cluster script name.
    public final static String aixClusterScript = "dsmclustfs";
    // directory which contains the unpacked AIX GSKIT 8 64-bit libraries locally.
    // --must be changed if install location is changed
    public final static String aixGskDir = "/usr/opt/ibm/gsk8_64/lib64";

    // directory which contains the unpacked Linux GSKIT 8 64-bit libraries locally.
    public final static String linuxGskDir = "/usr/local/ibm/gsk8_64/lib64";

    // directory which contains the relocated GSKIT 8 64-bit libraries for clustering on HPUX and SOLARIS.
    // --must be changed if install location is changed
    public final static String hpuxSolarisGskDir = "/opt/ibm/gsk8_64/lib64";

    /**
     * Both values are bare DLL file names with no directory part.
     */
    public static final String tsmClusterExDllName = "tsmsvrrscexX64.dll";
    public static final String tsmClusterDllName = "tsmsvrrscX64.dll";


}
