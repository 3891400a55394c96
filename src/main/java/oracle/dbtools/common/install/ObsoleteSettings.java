/*
 * Declares configuration setting keys as string constants and gathers them into two public sets
 * that other code can test names against. OBSOLETE_SETTINGS holds every declared key except the
 * two standalone prompt keys. Those two go only into OBSOLETE_STANDALONE_SETTINGS, so the two sets
 * share no entries. Both sets are built once, during class initialization, from the private
 * constants, and nothing here changes them afterwards.
 */
package oracle.dbtools.common.install;

import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;

/**
 * Holds only static members; each private constant is the single source of its key string, so
 * renaming a key here once updates whichever set lists it.
 */
public class ObsoleteSettings {
    /**
     * Each value is the exact key text, case included, so a lookup matches only a name spelled
     * identically; for example "cache.maxentries" would not match CACHE_MAXENTRIES.
     */
    private static final String APEX_COLLECTION = "apex.excel2collection";
    private static final String APEX_COLLECTION_NAME = "apex.excel2collection.name";
    private static final String APEX_ONE_COLLECTION = "apex.excel2collection.onecollection";
    private static final String APEX_COLLECTION_USE_SHEET = "apex.excelcollection.useSheetName";
    private static final String CACHE_CACHING = "cache.caching";
    private static final String CACHE_CLEARCACHE = "cache.clearCache";
    private static final String CACHE_DIRECTORY = "cache.directory";
    private static final String CACHE_EXPIRATION = "cache.expiration";
    private static final String CACHE_DURATION = "cache.duration";
    private static final String CACHE_MAXENTRIES = "cache.maxEntries";
    private static final String CACHE_MONITORINTERVAL = "cache.monitorInterval";
    private static final String CACHE_PROCEDURENAMELIST = "cache.procedureNameList";
    private static final String CACHE_TOTALENTRIES = "cache.totalEntries";
    private static final String CACHE_TYPE = "cache.type";
    private static final String CONF_USE_WALLET = "conf.use.wallet";
    private static final String DEBUG_OUTPUT = "debug.output";
    private static final String DB_COMMON_CDB_POOL = "db.commonCDBPool";
    private static final String ERROR_CLEARCACHE = "error.clearCache";
    private static final String ERROR_KEEPERRORMESSAGES = "error.keepErrorMessages";
    private static final String ERROR_MAXENTRIES = "error.maxEntries";
    private static final String ERROR_TOTALENTRIES = "error.totalEntries";
    private static final String FOP_CONFIG_FILE = "fop.configfile";
    private static final String FOP_ENABLE_FOP = "misc.enableOldFOP";
    private static final String LOG_CLEARCACHE = "log.clearCache";
    private static final String LOG_MAXENTRIES = "log.maxEntries";
    private static final String LOG_TOTALENTRIES = "log.totalEntries";
    private static final String INIT_DISABLEDBCONNINFO = "init.disableDBConnInfo";
    private static final String INIT_ISCONFIGVALUES = "init.isConfigValues";
    private static final String INIT_ISINITFIELDS = "init.isInitFields";
    private static final String INIT_ISSTATUSPAGEONLY = "init.isStatusPageOnly";
    private static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";
    private static final String MISC_COMPRESS = "misc.compress";
    private static final String RESTENABLED_SCRIPT_ACTIVE = "restEnabledScript.active";
    private static final String RESTENABLED_SQL_EXPORT_ACTIVE = "restEnabledSqlExport.active";
    private static final String SDW_CDB_WALLET = "sdw.cdb.wallet";
    private static final String SECURITY_CLEARCACHE = "security.clearCache";
    private static final String SECURITY_TOTALENTRIES = "security.totalEntries";
    private static final String SQLDEV_NAME = "sqldev.name";
    /**
     * These two keys are kept out of OBSOLETE_SETTINGS and listed only in
     * OBSOLETE_STANDALONE_SETTINGS, so a check against the general set alone will not report them.
     */
    private static final String STANDALONE_DONT_PROMPT_SCHEME = "standalone.scheme.do.not.prompt";
    private static final String STANDALONE_DONT_PROMPT_STATIC = "standalone.static.do.not.prompt";
    private static final String STATUS_DATE = "status.dateMilliSeconds";
    private static final String STATUS_ERRORS = "status.errors";
    private static final String STATUS_LOGGING = "status.logging";
    private static final String STATUS_VERSION = "status.version";
    
    /**
     * Built from every private constant except the two standalone keys; a new key must be both
     * declared above and listed here, since declaring a constant alone does not put it in any set.
     */
    public static final Set<String> OBSOLETE_SETTINGS = Immutables.sets().<String>builder()
    		.add(Iterables.iterable(
    				APEX_COLLECTION,
    				APEX_COLLECTION_NAME,
    				APEX_ONE_COLLECTION,
    				APEX_COLLECTION_USE_SHEET,
    				DB_COMMON_CDB_POOL,
    				DEBUG_OUTPUT,
    				CACHE_CACHING,
    				CACHE_CLEARCACHE,
    				CACHE_DIRECTORY,
    				CACHE_EXPIRATION,
    				CACHE_DURATION,
    				CACHE_MAXENTRIES,
    				CACHE_MONITORINTERVAL,
    				CACHE_PROCEDURENAMELIST,
    				CACHE_TOTALENTRIES,
    				CACHE_TYPE,
    				CONF_USE_WALLET,
    				ERROR_CLEARCACHE,
    				ERROR_KEEPERRORMESSAGES,
    				ERROR_MAXENTRIES,
    				ERROR_TOTALENTRIES,
    				FOP_CONFIG_FILE,
    				FOP_ENABLE_FOP,
    				INIT_DISABLEDBCONNINFO,
    				INIT_ISCONFIGVALUES,
    				INIT_ISINITFIELDS,
    				INIT_ISSTATUSPAGEONLY,
    				JDBC_ABANDONEDCONNECTIONTIMEOUT,
    				LOG_CLEARCACHE,
    				LOG_MAXENTRIES,
    				LOG_TOTALENTRIES,
    				MISC_COMPRESS,
    				RESTENABLED_SCRIPT_ACTIVE,
    				RESTENABLED_SQL_EXPORT_ACTIVE,
    				SDW_CDB_WALLET,
    				SECURITY_CLEARCACHE,
    				SECURITY_TOTALENTRIES,
    				SQLDEV_NAME,
    				STATUS_DATE,
    				STATUS_ERRORS,
    				STATUS_LOGGING,
    				STATUS_VERSION))
    		.build();
    		
	/**
	 * Kept apart from OBSOLETE_SETTINGS so callers can check the standalone keys separately; a
	 * name must be tested against both sets to cover every key declared here.
	 */
	public static final Set<String> OBSOLETE_STANDALONE_SETTINGS = Immutables.sets().<String>builder()
			.add(Iterables.iterable(
					STANDALONE_DONT_PROMPT_SCHEME,
					STANDALONE_DONT_PROMPT_STATIC))
			.build();
}
