/*
 * Holds the mutable state of one script-runner session that commands read and change. That state
 * includes a string-keyed property map seeded with SET-style defaults, substitution and bind
 * variable maps, the base and current JDBC connections, output and prompt settings, and stored
 * BREAK, COMPUTE and format commands. All output goes through write(), which encodes text with the
 * context encoding and hands it to the wrapper stream kept under OUT_STREAM_WRAPPER, so
 * setOutputStreamWrapper must run before anything is written. Predefined variables such as _USER
 * or _CONNECT_IDENTIFIER are resolved on demand by doPromptReplaceSqlplusVar, cached in the
 * substitution map and cleared again when setCurrentConnection switches connections. reInitClear
 * and its deferred variants restore defaults, the inner Parameters class keeps named parameter
 * sets as HashMaps inside the same property map, and getService delegates to a Container that is
 * built or copied while a thread-local marks this context as current.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.plusplus.IBuffer;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.newscriptrunner.commands.BottomTitle;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.SetSpool;
import oracle.dbtools.raptor.newscriptrunner.commands.StoreRegistry;
import oracle.dbtools.raptor.newscriptrunner.commands.TopTitle;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAloneHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAloneHandleSetPauseProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedAcceptProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedConnectFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.handlers.StandAlonePromptedSubstitutionProvider;
import oracle.dbtools.raptor.newscriptrunner.restricted.RunnerRestrictedLevel;
import oracle.dbtools.raptor.newscriptrunner.util.container.Container;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.util.Encodings;
import oracle.dbtools.util.IExceptionHandler;

public class ScriptRunnerContext implements IScriptRunnerContext
{
	/**
	 * Charset name that seeds the shared static output encoding before any setOutputEncoding call.
	 */
	public final static String ALWAYSUTF8="UTF-8";
	
	/**
	 * These constants are keys into the property map read through getProperty; the stored string
	 * value, not the constant name, is the real key, so changing a string value orphans any entry
	 * already saved under the old one.
	 */
	public static final String CLI_CONN_RESOLVER = "cli.conn.resolver";
	public static final String CLI_CONN_MGR = "cli.conn.mgr";
	public static final String CLI_CONN_NAME = "cli.conn.name";
	public static final String CLI_CONN_URL = "cli.conn.url";
	public static final String CLI_CONN_PROPS = "cli.conn.props";
		
	public static final String SQL_FORMAT = "sql.format";
	public static final String SQL_FORMAT_FULL = "sql.format.full";
	
	public static final String CLOUD_STORAGE = "cloud.storage";
	
	public static final String MIGRATEADVISOR = "migrate.advisor";
	
	public static final String DATAPUMP = "data.pump";
	
	public static final String LOAD_FORMAT = "load.format";
	public static final String LOAD_FORMAT_OPTIONS = "load.format.options";
	public static final String LOAD_METHOD = "load.method";
	
	public static final String LOAD_METHOD_INSERT = "load.method.insert";
	public static final String LOAD_METHOD_DBMS_CLOUD = "load.method.dbms_cloud";
    
	public static final String PRE_COMMAND = "pre.command";
	public static final String POST_COMMAND = "post.command";
	public static final String TOTAL_CMD_COUNT = "total_cmd_count";
	public static final String CURRENT_CMD_COUNT = "current_cmd_count";	
	public static final String OUT_STREAM_WRAPPER = "output_stream_wrapper";
	/**
	 * Feedback sentinels are negative so they cannot clash with a positive value held in the same
	 * int; deferredReInitClear stores FEEDBACK_ON + 7, which is 6, a positive value rather than
	 * one of these.
	 */
	public static final int FEEDBACK_ON = -1;
	public static final int FEEDBACK_OFF = -2;
	public static final int FEEDBACK_ONLY = -3;
	/**
	 * Value held in feedback_sqlid while SQL ID feedback is enabled; getFeedbackSQLID only tests
	 * for non-zero, so any other non-zero value would read as enabled too.
	 */
	public static final int FEEDBACK_SQL_ID_ON = -10;
	public static final String LAST_ERR_TYPE = "sqldev.last.err.type";
	public static final String LAST_ERR_NAME = "sqldev.last.err.name";
	public static final String ERR_ANY_CMDS_IN_SCRIPT = "sqldev.error.any.in";
	public static final String ERR_ENCOUNTERED = "sqldev.error";
	public static final String ERR_MESSAGE = "sqldev.last.err.message";
	public static final String ERR_MESSAGE_SQLCODE = "sqldev.last.err.message.forsqlcode";
	public static final String TOP_BASE_URL = "script.runner.topbase.url";
	public static final String BASE_URL = "script.runner.base.url";
	public static final String NODE_URL = "script.runner.node.url";
    public static final String SYSTEM_OUT = "script.runner.using.systemout";
	public static final String DBCONFIG_GLOGIN = "DBConfig.GLOGIN";
	public static final String DBCONFIG_GLOGIN_FILE = "DBConfig.GLOGIN_FILE";
	public static final String DBCONFIG_DEFAULT_PATH = "DBConfig.DEFAULT_PATH"; 
	public static final String DBCONFIG_USE_THICK_DRIVER = "DBConfig.USE_THICK_DRIVER"; 
	public static final String SPOOLOUTBUFFER = "Spool.out.buffer";
	public static final String SPOOLOUTFILENAME = "Spool.out.filename";
	public static final String EXITCOMMIT= "script.runner.exitcommit";
	public static final String POPUPBINDS= "f9.popup.binds";
    public static final String APPINFO= "script.runner.appinfo";
    public static final String APPINFOSTRING= "script.runner.appinfostring";
    public static final String APPINFOARRAYLIST= "script.runner.appinfo.arraylist";
    public static final String ARRAYSIZE= "script.runner.arraysize";
	public static final String AUTOCOMMITCOUNTER = "script.runner.autocommit.counter";
	public static final String AUTOCOMMITSETTING = "script.runner.autocommit.setting";
    public static final String ERR_FOR_AUTOCOMMIT = "script.runner.autocommit.errorFlag";
	public static final String COPYCOMMIT = "script.runner.copycommit";
	public static final String CHECKBOXAUTOCOMMIT = "script.runner.autocommit.checkbox";
	public static final String LASTSETSERVEROUTPUT = "script.runner.lastsetserveroutput";
	public static final String REINIT_ON_EXIT = "script.runner.reinitOnExit";
	public static final String DBMSPUTPUTPANE = "script.runner.dbmsouputpane";
	public static final String RESULTS = "script.runner.results";

	/**
	 * Stored as Long values under AUTOCOMMITSETTING, next to the Long AUTOCOMMITCOUNTER;
	 * deferredReInitClear puts AUTOCOMMITOFF there and sets the counter to 0L.
	 */
	public static final Long AUTOCOMMITON = -1L;
	public static final Long AUTOCOMMITOFF = -2L;
	/**
	 * VERIFY and AUTOPRINT sentinels take -3 to -6, each distinct; _autoprint starts at
	 * AUTOPRINT_OFF and clone copies it across.
	 */
	public static final int VERIFY_OFF = -3;
	public static final int VERIFY_ON = -4;
	public static final int AUTOPRINT_OFF = -5;
    public static final int AUTOPRINT_ON = -6;
    
	public final static String DBPROPS="sqldev.script.runner.connection.properties";
	
	public final static String AUTOTRACE_CTXTRACESTATE = "AUTOTRACE_STATE";
	public final static String AUTOTRACE_CTXTRACETYPE = "AUTOTRACE_TYPE";

	public final static String AUTOTRACE_AUTO_EXPLAIN = "EXPLAIN";
	public final static String AUTOTRACE_AUTO_STAT = "STATISTICS";
	public final static String AUTOTRACE_AUTO_ALL = "ALL";
	public final static String AUTOTRACE_AUTO_NONE = "NONE";
	public final static String AUTOTRACE_TRACEONLY = "TRACEONLY";
	
	public final static String SHOWSERVEROUTPUT = "script.runner.context.serveroutput"; 
	public final static String SHOWTIMING = "script.runner.context.timing"; 
	public final static String SHOWAUTOPRINT = "script.runner.context.autoprint"; 
	public final static String SETNULL = "script.runner.setnull";  
	public final static String SETNUMWIDTH = "script.runner.setnumwidth";  
	public final static String SETNUMFORMAT = "script.runner.setnumformat";  
	public final static String SETPAGESIZE = "script.runner.setpagesize";  
	public final static String SETLINESIZE = "script.runner.setlinesize";  
	public final static String SETLONG = "script.runner.setlong";  
	public final static String SETLONGCHUNKSIZE = "script.runner.setlongchunksize";  
	public final static String SETCOLSEP = "script.runner.setcolsep";  
	public final static String SETHEADING = "script.runner.setheading";  
	public final static String SETHEADSEP = "script.runner.setheadsep";  
	public final static String SETHEADSEPCHAR = "script.runner.setheadsepchar";  
	public final static String SETWRAP = "script.runner.setwrap";
	public final static String SETPRELIM  = "script.runner.setprelim"; //default OFF
	public final static String SETSHOWMODE = "script.runner.setshowmode";  //default OFF
	public final static String SETDESCRIBE = "script.runner.setdescribe";  
	public final static String SETSOURCEREF = "script.runner.sourceref";
	public final static String SETSCAN = "sql.scan";
	public final static String TTITLE_ON = "ON";
	public final static String TTITLE_OFF = "OFF";
	public final static String BTITLE_ON = "ON";
	public final static String BTITLE_OFF = "OFF";
	public final static String JLINE_SETTING = "script.runner.jline";
	public final static String NOTSYSDBA = "NOTSYSDBA";
	
	public final static String OPTLFLAG = "SqlCli.optlflag"; 
	
	public final static String SETTRIMSPOOL = "script.runner.settrimspool";  
	public final static String SETTRIMOUT = "script.runner.settrimout";  
	
	public final static String NOLOG = "script.runner.sqlplus.nolog";
	public final static String SILENT = "script.runner.sqlplus.silent";
	public final static String EXIT_INT = "script.runner.exit_int";
	public final static String EXIT_INT_WHENEVER = "script.runner.exit_int_whenever";
	public final static String EXIT_INT_WHENEVER_WAS_SQLCODE = "script.runner.exit_int_whenever.wassqlcode";
	public final static String SQLPLUS_CMDLINE_LOGIN = "script.runner.cmdline.login";
	
	public final static String BASECONNECTIONID = "script.runner.connection.id";
	public final static String SUFFIX = "script.runner.file.suffix";
	public final static String EDITFILE = "script.runner.file.editfile";
	public final static String SETCOLOR = "script.runner.color.coding";
	public final static String CDPATH = "script.runner.cd_command";
	public final static String SCRIPT_DEPTH = "script.runner.script_depth";
	public final static String LDAPCON = "script.runner.ldapcon";
	public final static String SETNET = "script.runner.setnet";
	public final static String SETNETOVERWRITE = "script.runner.setnetoverwrite";
	public final static String SQLPROMPTTIME = "script.runner.setsqlplustime";
	public final static String SERVEROUTPUTPENDING = "script.runner.serveroutputpending";
	public final static String SET_PAUSE = "script.runner.set_pause";
	public final static String SET_SECUREDCOL = "script.runner.set_securedcol";
	public final static String SET_SECUREDCOL_UNAUTH = "script.runner.set_securedcol_unauth";
	public final static String SET_SECUREDCOL_UNKNOWN = "script.runner.set_securedcol_unknown";
	public final static String SET_PAUSE_VALUE = "script.runner.set_pause_value";
	public final static String SET_SQLCODE = "script.runner.sqlcode";
	public final static String SET_OSCODE = "script.runner.oscode";
	public final static String SET_XMLFORMAT = "script.runner.set_xmlformat";
	public final static String SET_CLOSECURSOR = "script.runner.set_xmlformat";
	public final static String SET_SQLPLUSCOMPATIBILITY = "script.runner.set_sqlpluscompat";
	public final static String LNO = "script.runner.lno";
	public final static String PNO = "script.runner.pno";
	public final static String PRELIMAUTH = "script.runner.PRELIM_AUTH";
	public final static String PRELIMAUTHPREERROR = "script.runner.PRELIM_AUTHPREERROR";
	
    public final static String HTTP_PROXY = "script.runner.hhtp.proxy";
    public final static String HTTP_PROXY_PORT = "script.runner.hhtp.proxy.port";
    public final static String HTTP_PROXY_HOST = "script.runner.hhtp.proxy.host";
	public final static String OPTIONAL_SHOW_HEADER = "script.runner.optional_show_header";
	public final static String INCOMPLETE = "incomplete";
	public final static String SPECIAL = "script.runner.special";
	public final static String LOGON = "script.runner.sqlplus.logon";
	public final static String THREETIMES = "script.runner.threetimes";
	public final static String PROMPTFORDATABASE = "SQLCLDBPROMPT";
	public final static String CLEARSCREEN = "sqlcl.clear.screen";
	public final static String NEWPAGE = "script.runner.newpage";
	public final static String HIDDENOPTIONX = "script.runner.sqlcl.optionx";
	public final static String HIDDENOPTIONC = "script.runner.sqlcl.optionc";
	public final static String SQLPLUS_CLASSIC_MODE = "sqlplus.classic.mode";
	public final static String SQLPLUS_EMBEDDED_MODE = "sqlplus.embedded.mode";
	public final static String LOGIN_FILE = "sqlplus.login.file";

	
	public final static String EXPLICITSETECHO = "script.setecho";
	public final static String ERR_SQLCODE = "sqldev.last.err.sqlcode";
	public final static String SQLCLI_STDIN ="script.runner.sqlcl.stdin.input";
	public final static String SQLCLI_STDIN_WAS_ON ="script.runner.sqlcl.stdin.input.was.on";
	public final static String SQLPLUS_EXECUTE_FILE ="script.runner.sqlcl.execute.file";
	public final static String SQLTERMINATOR ="script.runner.sqlcl.sql.terminator";
	public final static String IGNORECOLUMNSETTINGS ="script.runner.sqlcl.ignore.settings";
	public final static String ORACLE_HOME_MAIN_THREAD ="script.runner.oraclehomemainthread";
	public final static String SQLPATH_PROVIDER_MAIN_THREAD ="script.runner.sqlpathprovidermainthread";
	public final static String LASTLOGINTIME = "sqlcl.last.login.time";
	public final static String ISSLASHSTATEMENT = "script.runner.isslashstatement";
    public final static String SERVEROUTFORMAT = "script.runner.serveroutformat";
    public final static String SERVEROUTPUTUNLIMITED = "script.runner.serveroutputunlimited";
    public final static String PRINTBLLINES = "script.runner.printblanks.aftersubs";
    public final static String COMMANDLINECONNECT = "script.runner.commandlineconnect";
    public final static String SERVEROUTNOLOGLATER = "script.runner.serveroutputnologpending";
    public final static String CONNECT_CALLED = "script.runner.connectcalled";
	public final static String NOMULTILINEACCEPT = "script.runner.nomultilineaccept";
	
	public final static String SQLCLI_GLOGIN_SQL ="sqlcli.glogin.sql";
	public final static String SQLCLI_LOGIN_SQL ="sqlcli.login.sql";
	public final static String ECHOSCRIPTDEPTH ="sqlcli.runner.echo.scriptdepth";
	public final static String NOHISTORY ="sqlcl.batch.nohistory";
	public final static String NOHISTORYLIST ="sqlcl.batch.nohistory.command.list";
	public final static String ISHTTPCON ="sqlcl.connection.httpcon";
	public final static String SETCOLINVISIBLE = "sqlcl.set.colinvisible";
	public final static String SPOOLTHREAD = "sqlcl.spool.thread";
	public final static String ALIAS_END_ON_EOF = "sqcl.alias.end_statement_on_eof";
	public final static String MAXROWS_SPOOLONLY = "sqlcl.spool.spoolonly";
	public final static String MAXROWS_NEXTTRUE = "sqlcl.spool.nexttrue";
	public final static String ERROR_LOGGING = "sqlplus.error.logging";
	public final static String ERROR_LOGGING_TABLE = "sqlplus.error.logging.table";
	public final static String ERROR_LOGGING_SCHEMA = "sqlplus.error.logging.schema";
	public final static String ERROR_LOGGING_DISPLAY_SCHEMATABLE = "sqlplus.error.logging.displayschematable";
	public final static String ERROR_LOGGING_IDENTIFIER = "sqlplus.error.logging.identifier";
	public final static String SECURELITERALS = "sqlcl.script.secureliterals";
	
	public final static String IN_INITIAL_SQLCLCONNECT = "sqlcl.script.ininitialconnect";
	
	public final static String SERVEROUTPUT_OPTIMIZED = "sqlcl.serveroutput.optimized";
	public final static String MAXROWS = "sqlcl.script.maxrows";
	public final static String MAXROWSSPOOLTRUNCATE = "sqlcl.script.maxrowsspooltruncate";
	
	public final static String CODESCAN_ALL = "sqlcl.codescan.all";
	public final static String CODESCAN_SQLINJECTION = "sqlcl.codescan.SQLINJECTION";
	public final static String CODESCAN_PSRCHECKS = "sqlcl.codescan.PSRCHECKS";
	public final static String CODESCAN_SQLBESTPRACTICE = "sqlcl.codescan.SQLBESTPRACTICE";
    public final static String HANDLESQLEXCEPION = "sqlcl.in.handleSQLException";
    public final static String WALLET_ARCHIVE = "script.runner.walletarchive.zip";
    public final static String WALLET_ARCHIVE_LOCATION = "script.runner.walletarchive.location";
	
	public final static String GLOBAL_CONN_PROPERTIES = "sqlcl.global.conn.props"; 
    
	public final static String PARAMETERPOLICY = "sqlcl.parameterpolicy";
	public final static String ICOMMANDHISTORY = "sqlcl.ihistorycommand";
	public final static String HISTORY_MODIFIED_LINE = "sqlcl.history.modified.line";
	
	public final static String CONNECTION_PROPERTIES = "sqlcl.connection.properties"; 
	
	/**
	 * Product names compared with SQLPLUSUtil.getProductName() by isProductNameSQLcl and
	 * isProductNameSQLDeveloper.
	 */
	private static final String SQLDEVELOPER_BANNER = "SQL Developer";
	private static final String SQLCL_BANNER = "SQLcl";
    /**
     * Static, so one setOutputEncoding call changes what every context sees through
     * getOutputEncoding; it is separate from the per-context m_encoding that write() uses.
     */
    private static String s_outputEncoding = ALWAYSUTF8;

    /**
     * Per-thread pointer to the context whose runWithStoredContext call is in progress; it stays
     * empty on a thread outside any such call.
     */
    private static final ThreadLocal<ScriptRunnerContext> _storedContext = new ThreadLocal<>();
                                
	/**
	 * Service container built in each constructor and in clone; closeContext closes it and sets it
	 * to null, after which getService can no longer be used.
	 */
	private Container container;
                                
	/**
	 * Command-line sessions honour the interrupt flag unconditionally, other sessions only after
	 * setInterruptible(true). Example: an IDE context with interruptible false and interrupted
	 * true returns false; the same flags on the command line return true.
	 */
	public boolean shouldInterrupt() {
		return (isCommandLine() || isInterruptible()) && isInterrupted();
	}

	public void setInterruptible( boolean interruptible ){
		_interruptible.set(interruptible);
	}

	public boolean isInterruptible(){
		return _interruptible.get();
	}
	
	//for SET COLLATION
	public enum COLLATION {
		NEVER,
		ALWAYS,
		NON_DEFAULT
	};
	
	//for SET parameters
	public class Parameters {
		/**
		 * Returns null both when the set is missing and when the parameter is not in it, so
		 * callers cannot tell the two apart.
		 */
		public Object getParameter(String setName, String paramName) {
			if (getParameters(setName)!=null) {
				return  getParameters(setName).get(paramName);
			}
			return null;
		}
		
		/**
		 * An absent parameter reads as false; a String is parsed so only 'true' in any case gives
		 * true; a value of any other type, such as an Integer, gives null, which callers unboxing
		 * the result must guard against.
		 */
		public Boolean getParameterAsBoolean(String setName, String paramName) {
			if (getParameter(setName, paramName) == null) {
				return false;
			}
			if (getParameter(setName, paramName) instanceof String) {
				return Boolean.parseBoolean((String) getParameter(setName, paramName));
			}
			if (getParameter(setName, paramName) instanceof Boolean) {
				return (boolean) getParameter(setName, paramName);
			}
			return null;
		}
		
		/**
		 * String values go through Integer.parseInt, so a non-numeric text such as '10k' throws
		 * NumberFormatException instead of returning null; absent values and other types give
		 * null.
		 */
		public Integer getParameterAsInt(String setName, String paramName) {
			if (getParameter(setName, paramName) == null) {
				return null;
			}
			if (getParameter(setName, paramName) instanceof String) {
				return Integer.parseInt((String) getParameter(setName, paramName));
			}
			if (getParameter(setName, paramName) instanceof Integer) {
				return (int) getParameter(setName, paramName); 
			}
			return null;
		}
		
		/**
		 * Only String values are split, on bare commas and without trimming: 'a, b' yields 'a' and
		 * ' b'. The result is a new ArrayList the caller may change; non-String values give null.
		 */
		public List<String> getParameterAsList(String setName, String paramName) {
			if (getParameter(setName, paramName)!= null) {
				if (getParameter(setName, paramName) instanceof String) {
					return new ArrayList<String>(Arrays.asList(((String) getParameter(setName, paramName)).split(",")));
				}
			}
			return null;
		}
		
		/**
		 * Non-String values go through String.valueOf, so Boolean.TRUE comes back as 'true' and
		 * Integer 1 as '1'.
		 */
		public String getParameterAsString(String setName, String paramName) {
			if (getParameter(setName, paramName) == null) {
				return null;
			}
			if (getParameter(setName, paramName) instanceof String) {
				return (String) getParameter(setName, paramName);
			}
			return String.valueOf(getParameter(setName, paramName));
		}
		
		/**
		 * Only a HashMap counts as a set; a TreeMap stored through putParameterSet reads back as
		 * null here and therefore in every accessor built on this one.
		 */
		public HashMap<String, Object> getParameters(String setName) {
			Object parms = ScriptRunnerContext.this.getProperty(setName);
			if (parms instanceof HashMap) {
				return (HashMap<String, Object>) parms;
			}
			return null;
		}
		
		/**
		 * True for any non-null property under the name, even one that is not a HashMap and so
		 * gives null from getParameters.
		 */
		public boolean parametersContains(String setName) {
			return ScriptRunnerContext.this.getProperty(setName)!=null;
		}
		
		public boolean setContains(String setName, String paramName) {
			if (getParameters(setName) != null) {
				return getParameters(setName).get(paramName)!= null;
			}
			return false;
		}
		/**
		 * Replaces any existing set with an empty HashMap and returns that same map, so entries
		 * put into the returned map are stored in the context.
		 */
		public HashMap<?, ?> initParameters(String setName) {
			HashMap<String, Object> parms = new HashMap<String, Object>();
			ScriptRunnerContext.this.putProperty(setName, parms);
			return parms;
		}
		
		/**
		 * Keeps the key with a null value, which parametersContains and getParameters both report
		 * as absent.
		 */
		public void initParametersNull(String setName) {
			ScriptRunnerContext.this.putProperty(setName, null);
		}

		/**
		 * Requires the set to exist, since forEach is called on the result of getParameters, which
		 * is null for a missing set. Entries print on one line in HashMap iteration order.
		 */
		public void printParametersAsRow(String setName) {
			ScriptRunnerContext.this.write("Parameters\n---------------------------------------------\n");
			getParameters(setName).forEach((key, value) -> ScriptRunnerContext.this.write(key+"="+value+" " ));
			ScriptRunnerContext.this.write("\n---------------------------------------------\nEnd Parameters\n\n");
		}
		
		public void printParametersAsTable(String setName) {
			printParametersAsTable(setName, null);
		}
		
		/**
		 * Sorts a copy of the set by key through a TreeMap and prints one key per line padded to
		 * 30 characters. With a non-empty defaultMap, a value that differs from its default by
		 * Objects.equals, including a key absent from the defaults, goes through colorNonDefault.
		 * A missing set prints only the header and footer.
		 */
		public void printParametersAsTable(String setName, Map<String, Object> defaultMap) {
			//if there's no default, then there's no deviation/color coding
			HashMap<String, Object> getParams = getParameters(setName);
			Map<String, Object> sortedMap = new TreeMap<String, Object>();
			if (getParams != null) {
				sortedMap = new TreeMap<String, Object>(getParameters(setName)); //sorted copy of the parameters
			}
			ScriptRunnerContext.this.write("Parameters\n---------------------------------------------\n");
			for(String key: sortedMap.keySet()) {
				if (defaultMap == null || defaultMap.size() == 0) {
					ScriptRunnerContext.this.write(MessageFormat.format("{0} : {1}\n", pad(key, 30), sortedMap.get(key)));
				}
				else {
					if (!Objects.equals(sortedMap.get(key), defaultMap.get(key))){
						ScriptRunnerContext.this.write(MessageFormat.format("{0} : {1}\n", pad(key, 30), colorNonDefault(String.valueOf(sortedMap.get(key)))));
					}
					else {
						ScriptRunnerContext.this.write(MessageFormat.format("{0} : {1}\n", pad(key, 30), sortedMap.get(key)));
					}
				}
			}
			ScriptRunnerContext.this.write("---------------------------------------------\nEnd Parameters\n\n");
		}
		
		/**
		 * Wraps the value in ANSI escape codes for yellow and reset, except the exact texts ON and
		 * NEVER, which print plain even when they differ from the default.
		 */
		private String colorNonDefault (String value) {
			String ret = "";
			if (!value.equals("ON") && !value.equals("NEVER")) {
				ret = "\033[0;33m"+value+"\033[0m";
			}
			else {
				ret = value;
			}
			return ret;
		}
		/**
		 * Right-pads with spaces up to newLength; longer words come back unchanged, not cut.
		 * Example: 'DEPTH' padded to 30 gains 25 spaces.
		 */
		private String pad (String word, int newLength) {
			while (word.length() < newLength) {
				word = word + " ";
			}
			return word;
		}
	    
	    /**
	     * Adds one parameter: creates the set when the property is null, and when the property
	     * holds some other type it first replaces it with an empty set, discarding that earlier
	     * value.
	     */
	    public void putParameter(String setName, String name, Object value) {
	    	if (ScriptRunnerContext.this.getProperty(setName)!=null) {
				if (ScriptRunnerContext.this.getProperty(setName) instanceof HashMap) {
					((HashMap<String, Object>)ScriptRunnerContext.this.getProperty(setName)).put(name, value);
				}
				else {
					resetParameters(setName); //this is called if some other setting took over the setName so need to overwrite.
					((HashMap<String, Object>)ScriptRunnerContext.this.getProperty(setName)).put(name, value);
				}
			}
			else {
				// The double-brace initializer builds an anonymous HashMap subclass, which still
				// passes the instanceof HashMap test in getParameters.
				ScriptRunnerContext.this.putProperty(setName, new HashMap<String, Object>() {{put(name, value);}}); 
			}
	    }
	    
		/**
		 * Stores the given map itself, not a copy; it is only readable through the getters if it
		 * is a HashMap.
		 */
		public void putParameterSet(String setName, Map<String, Object> map) {
			ScriptRunnerContext.this.putProperty(setName, map);
		}
		
		/**
		 * Same as initParameters: all previous entries of the set are discarded.
		 */
		public void resetParameters(String setName) {
			initParameters(setName);
		}
	}
	
	
	/**
	 * Predefined variable names; each constant's toString is both the token searched for in
	 * prompts and text, and the key of its cached value in the substitution map.
	 */
	public enum SqlplusVariable {
		_DATE, 
		_CONNECT_IDENTIFIER, 
		_USER,
		_PRIVILEGE, 
		_SQLPLUS_RELEASE, 
		_EDITOR, 
		_O_VERSION, 
		_O_RELEASE, 
		_PWD, 
		_SQL_ID
	}
	
	public static final String OBJECT_TYPE_ATTRIBUTE_ALIAS = "ALIAS";
	public static final String OBJECT_TYPE_ATTRIBUTE_FORMAT = "FORMAT";
	public static final String OBJECT_TYPE_ATTRIBUTE_LIKE = "LIKE";
	public static final String OBJECT_TYPE_ATTRIBUTE_ON_OFF = "ON_OFF";
	public static final String LOGIN_FILE_ON_CWD = "LOGIN_FILE_ON_CWD";
    
	public static final String T2TEMPLATE = "T2_TEMPLATE";
	public final static String ILISTPRINTER_MUTE_NEWLINE = "ILISTPRINTER_MUTE_NEWLINE";

	private final Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Connection treated as permanent: clearCurrent resets the current connection to it and
	 * alwaysCloseCurrentConnection never closes it.
	 */
	private Connection baseConnection = null;
	
	private boolean closeConnection = false;
	
	private boolean topLevel = false;
	
	/**
	 * Substitution variables, including cached predefined values keyed by SqlplusVariable names;
	 * deferredReInitClear replaces it with a new synchronized map.
	 */
	private Map<String,String> map = null;
	
	/**
	 * Data type per substitution variable, filled by updateColumn and updateOVColumn beside the
	 * value stored in map.
	 */
	private Map<String,String> subvartypeMap = null;
	
	/**
	 * Upper-case column name to substitution variable name, consulted by updateColumn when a row
	 * is fetched.
	 */
	private Map<String,String> columnMap = null;
	
	/**
	 * Same shape as columnMap, consulted by updateOVColumn.
	 */
	private Map<String,String> ovcolumnMap = null;

	/**
	 * Set when the running script exits; deferredReInitClear moves its value into returnExited
	 * before clearing it, so callers can still see it after the reset.
	 */
	private boolean exited = false;
	
	private boolean returnExited = false;
	
	private int osError = 0;
	
	private int sqlError = 0;
	
	private boolean escape = false;
	
	private char escapeChar = '\\';
	
	private char substitutionChar = '&';
	
	private boolean substitutionOn = true;
	
	private boolean scanOn = true;
	
	private char terminateChar = ';';

	/**
	 * A boxed Character, unlike the other delimiters, so it can hold null; deferredReInitClear
	 * sets it back to '.'.
	 */
	private Character substitutionTerminateChar = '.';
	
	private URL _lastUrl = null;
	
	/**
	 * Central property store behind getProperty, putProperty and most settings; a plain HashMap
	 * with no synchronization of its own.
	 */
	private Map<String, Object> _props = new HashMap<String, Object>();
	
	private boolean supressOutput = false;
	
	private int feedback = FEEDBACK_ON;
	
	/**
	 * 0 while SQL ID feedback is off, FEEDBACK_SQL_ID_ON while it is on.
	 */
	private int feedback_sqlid = 0;
	
	private Object _outputComp;
	
	private boolean _verify = true;
	
	private boolean _echo = false;
	
	private int _autoprint = AUTOPRINT_OFF;
	
	private String _sqlPrompt = "SQL> ";
	
	private String m_basePrompt = "";
	
	/**
	 * Bind variables by upper-cased name; the reset makes it a synchronized LinkedHashMap so
	 * declaration order is kept.
	 */
	private Map<String,Bind> varMap = null;
	
	private Map<String,List<DataValue>> varBatchMap = null;
	
	private PrintWriter _errWriter;
	
	private IRaptorTaskProgressUpdater m_taskProgressUpdater = null;

	private boolean m_isRunScript = true;
	
	private Connection m_currentConnection = null;
	
	/**
	 * Starts as the JVM file.encoding and changes only through setEncoding, which checks that the
	 * charset is supported first.
	 */
	private String m_encoding = System.getProperty("file.encoding");
	
	private int[] dmlResult;
 
	private RunnerRestrictedLevel.Level restrictedLevel = RunnerRestrictedLevel.Level.NONE;
	
    private boolean dbmsOutputEnable = false;
    
    /**
     * Pending DBMS_OUTPUT text; null means nothing is buffered, which popDbmsOutput reports as
     * null rather than an empty string.
     */
    private  StringBuffer m_dbmsOutput = null;
    
    private Map<String,String> m_nlsMap = null;
   	
    /**
     * Whether the output consumer accepts text; write drops text while it is false.
     * deferredReInitClear sets it true and clone sets the clone's flag to false.
     */
    private boolean m_isConsumerRunning = false;

    /**
     * Created on the first addSavepoint, so getSavePoints returns null until then.
     */
    private HashMap<String,Savepoint> savepoints = null;
    
    private HashMap<String,ArrayList<String>> m_formatCmdList = new HashMap<String,ArrayList<String>>();

    /**
     * Insertion order of stored break commands is kept.
     */
    private LinkedHashMap<String,ArrayList<String>> m_breakCmdList = new LinkedHashMap<String, ArrayList<String>>();
    
    /**
     * Compute commands keyed case-insensitively, so 'DEPTNO' and 'deptno' share one entry.
     */
    private TreeMap<String,ArrayList<TreeMap<String,HashMap<String,String>>>> m_computeCmdList = new TreeMap<String,ArrayList<TreeMap<String,HashMap<String,String>>>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Title objects, their command text and on/off flags; clone copies all six of these fields.
     */
    private TopTitle m_tTitle = null;

    private BottomTitle m_bTitle = null;

    private String m_tTitleCmd = "";

    private String m_bTitleCmd = "";

    private boolean m_tTitleFlag = false;

    private boolean m_bTitleFlag = false;
    
    protected String m_EditorText = ""; //$NON-NLS-1$
    
    private IGetSpoolFilterProvider m_getSpoolFilterProvider = null;

    /**
     * Prompt and pause handlers default to stand-alone implementations and are swapped through the
     * matching setters; clone passes on all of these except the connect-fields provider.
     */
    private IGetPromptedFieldProvider m_getPromptedFieldProvider = new StandAlonePromptedAcceptProvider();

    private IGetPromptedFieldProvider m_getSubstitutionFieldProvider = new StandAlonePromptedSubstitutionProvider();

    private IGetPromptedPasswordFieldsProvider m_getPasswordFieldsProvider = new StandAlonePromptedPasswordFieldsProvider();
    
    private IGetPromptedConnectFieldsProvider m_getConnectFieldsProvider = new StandAlonePromptedConnectFieldsProvider();
    
    private IGetHandlePauseProvider m_getHandlePauseProvider = new StandAloneHandlePauseProvider();
    
    private IGetHandlePauseProvider m_getHandleSetPauseProvider = new StandAloneHandleSetPauseProvider();
    
    private boolean _jsonOutput = false;

    /**
     * Version reported through _SQLPLUS_RELEASE; with this default the reported value is
     * 0401000000, as traced in doPromptReplaceSqlplusVar.
     */
    private Version cmdlineVersion = new Version("4.1.0");
    
    private boolean _jsonQuery = false;
    
	/**
	 * Per-column command lists that is121LongIdentUsed scans for the marker _12.1_longident.
	 */
	private final HashMap<String,ArrayList<String>> m_121ViewColCmdList = new HashMap<String,ArrayList<String>>();
	
    ArrayList<ISQLCommand> m_executedCommandList = new ArrayList<ISQLCommand>();
    
    /**
     * Start and end offsets of the script text, written together by setScriptText.
     */
    public int m_scriptStartIndex = 0;
    
    public int m_scriptEndIndex = 0;

	public Object node = null;

	private IConsoleReader _sqlplusConsoleReader = null;

	private IBuffer _sqlplusBuffer;

	/**
	 * AtomicBooleans so another thread can raise the interrupt while a script runs on this one.
	 */
	private AtomicBoolean _interrupted = new AtomicBoolean();
	
	private AtomicBoolean _interruptible = new AtomicBoolean();
    
	//representation of our object attribute map
    private HashMap<String, HashMap<String,HashMap<String,String>>> m_objectTypeAttributesMap = new HashMap<String, HashMap<String, HashMap<String, String>>>();
    
    /*This is the type of objects that are supported
     * ALIAS 
     * FORMAT
     * LIKE
     * ON_OFF
     * 
     */
    
        
    //alias attribute map
    private HashMap<String,String> m_AliasTypeAttributesMap = new HashMap<String,String>();
	
	/**
	 * Incremented by addUnknown; isMaxUnknown reports true from four onward and resetUnknown sets
	 * it back to zero.
	 */
	private int unknownStatements = 0; 
    
    //Parameters class for SET parameters
    
	private Parameters _parameters = null;
	
	public boolean isInterrupted()
	{
		return _interrupted.get();
	}
	
	public void setInterrupted( boolean interrupted )
	{
		_interrupted.set(interrupted);
	}
    	
	/**
	 * Applies the full default set first, then builds the container inside runWithStoredContext so
	 * getCurrentContext returns this context while the container is constructed.
	 */
	public ScriptRunnerContext()
	{
		reInitClear();
		runWithStoredContext( () -> container = new Container() );
	}

	/**
	 * Same as the default constructor, but the container is built from the given component
	 * factories.
	 */
	public ScriptRunnerContext(List<ProviderFactory<?>> componentFactories) {
		reInitClear();
		runWithStoredContext(() -> container = new Container(componentFactories));
	}

	/**
	 * Copies settings but not connections, bind variables, stored commands, titles or savepoints,
	 * and it skips reInitClear, so fields not copied keep their declared initial values; varMap,
	 * for example, stays null. Map fields present in the source are copied into new HashMaps, so
	 * later edits in either context stay separate.
	 */
	public ScriptRunnerContext(ScriptRunnerContext copyFrom)
	{
		// Copy some values for the new Script Runner Context just created
		if ( copyFrom.map != null )
		{
			map = new HashMap<String, String>(copyFrom.map);
		}
		if ( copyFrom.subvartypeMap != null )
		{
			subvartypeMap = new HashMap<String, String>(copyFrom.subvartypeMap);
		}
		if ( copyFrom.columnMap != null )
		{
			columnMap = new HashMap<String, String>(copyFrom.columnMap);
		}
		if ( copyFrom.ovcolumnMap != null )
		{
			ovcolumnMap = new HashMap<String, String>(copyFrom.ovcolumnMap);
		}
		returnExited = copyFrom.returnExited;
		escape = copyFrom.escape;
		escapeChar = copyFrom.escapeChar;
		substitutionChar = copyFrom.substitutionChar;
		substitutionOn = copyFrom.substitutionOn;
		scanOn = copyFrom.scanOn;
		terminateChar = copyFrom.terminateChar;
		substitutionTerminateChar = copyFrom.substitutionTerminateChar;
		// Only String and boxed primitive property values carry over; collections and other
		// objects, such as the output stream wrapper and the describe settings map, are left out,
		// so the new context has no output stream until one is set.
		if ( copyFrom._props != null )
		{
			_props = new HashMap<String, Object>();
			for (String key : copyFrom._props.keySet())
			{
				Object value = copyFrom._props.get(key);
				if (value != null)
				{
					Class cls = value.getClass();
					if ( cls == String.class
						|| cls == Integer.class
						|| cls == Boolean.class
						|| cls == Character.class
						|| cls == Byte.class
						|| cls == Short.class
						|| cls == Long.class
						|| cls == Float.class
						|| cls == Double.class
					)
					{
						_props.put(key, value);
					}
				}
			}
		}
		supressOutput = copyFrom.supressOutput;
		feedback = copyFrom.feedback;
		feedback_sqlid = copyFrom.feedback_sqlid;
		_verify = copyFrom._verify;
		_echo = copyFrom._echo;
		_autoprint = copyFrom._autoprint;
		_sqlPrompt = copyFrom._sqlPrompt;
		m_basePrompt = copyFrom.m_basePrompt;
		// The error writer is shared with the source context, not copied.
		_errWriter = copyFrom._errWriter;
		m_encoding = copyFrom.m_encoding;
		restrictedLevel = copyFrom.restrictedLevel;
		dbmsOutputEnable = copyFrom.dbmsOutputEnable;
		if ( copyFrom.m_nlsMap != null )
		{
			m_nlsMap = new HashMap<String, String>(copyFrom.m_nlsMap);
		}
		m_isConsumerRunning = copyFrom.m_isConsumerRunning;
		m_EditorText = copyFrom.m_EditorText;
		_jsonOutput = copyFrom._jsonOutput;
		cmdlineVersion = copyFrom.cmdlineVersion;
		_jsonQuery = copyFrom._jsonQuery;

		// deep copy of container
		runWithStoredContext(() -> container = copyFrom.container.copy());
	}

	/**
	 * Makes this context the thread's current one for the duration of the runnable and restores
	 * the previous one in finally, even if the runnable throws. Example: A.runWithStoredContext
	 * calling B.runWithStoredContext sees B inside the inner call and A again after it returns.
	 */
	public final void runWithStoredContext( Runnable runnable )
	{
		ScriptRunnerContext previousStoredContext = getCurrentContext();
		set_storedContext( this );
		try {
			runnable.run();
		} finally {
			set_storedContext( previousStoredContext );
		}
	}

	/**
	 * Null on a thread with no runWithStoredContext call in progress.
	 */
	public static ScriptRunnerContext getCurrentContext()
	{
	    return _storedContext.get();
	}	
	
    public static String getOutputEncoding()
    {
        return s_outputEncoding;
    }

	/**
	 * Builds the error text naming start line, end line and column. When the output stream is a
	 * JSON wrapper it also records the SQL code, start line and quoted JDBC message as statement
	 * info, using 0 and "unknown" when those properties are absent. The form that names the file
	 * is chosen only when SETSOURCEREF holds a non-empty value.
	 */
	public static String lineColErr(Object startLine, Object origSQL, Object endLine, Object startCol, Object errorMsg, ScriptRunnerContext src)
	{
		String retVal = ""; //$NON-NLS-1$
		String sourceRef = ""; //$NON-NLS-1$
		if (src != null)
			sourceRef = (String) src.getProperty(ScriptRunnerContext.SETSOURCEREF);
		if(src.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
		        String jdbcErrorMessage = (String)src.getProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
                jdbcErrorMessage = jdbcErrorMessage == null? "\"unknown\"" : jdbcErrorMessage.trim();
                jdbcErrorMessage = JSONWrapBufferedOutputStream.quote(jdbcErrorMessage, true);
                System.out.println("jdbcErrorMessage:"+jdbcErrorMessage);
                
                Integer sqlcode = (Integer) src.getProperty(ScriptRunnerContext.ERR_SQLCODE);
                if (sqlcode == null) { sqlcode = 0; }
        	String errorInfo = MessageFormat.format(ScriptRunnerDbArb.getString("JSON_COMMAND_ERR"),
        	                                                            0 + sqlcode,
        								    startLine,
        								    0,
        								    jdbcErrorMessage
                                                                ); 
        	((JSONWrapBufferedOutputStream)src.getOutputStream()).addStmtInfo(errorInfo);
                
		}
		if (sourceRef != null && !sourceRef.equals("")) //$NON-NLS-1$
		{
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COL_FILE_COMMAND_ERR"), new Object[]{startLine, origSQL, endLine, startCol, sourceRef, errorMsg});
		}
		else
		{
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COL_COMMAND_ERR"), new Object[]{startLine, origSQL, endLine, startCol, errorMsg});
		}
		return retVal;
	}

	/**
	 * Like lineColErr without columns; the source reference is first passed through
	 * FileUtils.decodeIfFile. In SQL*Plus classic mode only the bare error message is returned,
	 * and that check comes before the file-name check.
	 */
	public static String lineErr(Object startLine, Object origSQL, Object errorMsg, ScriptRunnerContext src)
	{
		String retVal = ""; //$NON-NLS-1$
		String sourceRef = ""; //$NON-NLS-1$
		if (src != null) {
			sourceRef = (String) src.getProperty(ScriptRunnerContext.SETSOURCEREF);
			sourceRef = FileUtils.decodeIfFile(sourceRef);
		}
        if(src.getOutputStream() instanceof JSONWrapBufferedOutputStream) {
            Integer sqlcode = (Integer) src.getProperty(ScriptRunnerContext.ERR_SQLCODE);
            String jdbcErrorMessage = (String) src.getProperty(ScriptRunnerContext.ERR_MESSAGE_SQLCODE);
            if(jdbcErrorMessage != null) {
                jdbcErrorMessage = JSONWrapBufferedOutputStream.quote(jdbcErrorMessage.trim(), true);
            }
            jdbcErrorMessage = jdbcErrorMessage == null? "\"unknown\"" : jdbcErrorMessage;
            if(sqlcode == null) {
                sqlcode = 0;
            }
            String errorInfo = MessageFormat.format(ScriptRunnerDbArb.getString("JSON_COMMAND_ERR"),
                                                                        0 + sqlcode,
                                                                    startLine,
                                                                    0,
                                                                    jdbcErrorMessage
                                                                ); 
            ((JSONWrapBufferedOutputStream)src.getOutputStream()).addStmtInfo(errorInfo);
        }


		if (src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) != null &&
			Boolean.parseBoolean(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString())) {
			retVal = errorMsg.toString();
		}
		else if (sourceRef != null && !sourceRef.equals("")) //$NON-NLS-1$
		{
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR"), new Object[]{startLine, sourceRef, origSQL, errorMsg});
		}
		else if (src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) != null &&
			         Boolean.parseBoolean(src.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString()))
		{
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_FILE_COMMAND_ERR_CLASSIC"), new Object[]{startLine, errorMsg});
		}
		else
		{
			retVal = MessageFormat.format(ScriptRunnerDbArb.getString("LINE_COMMAND_ERR"), new Object[]{startLine, origSQL, errorMsg});
		}
		return retVal;
	}
   
    /**
     * A null argument removes the thread-local entry rather than storing null, so a thread keeps
     * no entry once its outermost call finishes.
     */
    private static void set_storedContext(ScriptRunnerContext ctx)
    {
        if (ctx != null) {
            _storedContext.set(ctx);
        } else {
            _storedContext.remove();
        }
    }
    public static void setOutputEncoding(String in)
    {
        s_outputEncoding = in;
    }
    
    /**
     * Replaces every case-insensitive occurrence of toReplace, re-upper-casing the result after
     * each replacement. The next search starts after the inserted value, so a value containing the
     * token is not replaced again. Example: 'hi _user' with token '_USER' and value 'HR' gives 'hi
     * HR'. A null or empty source gives '', an empty token returns the source unchanged, and a
     * null value deletes the token.
     */
    private String caseInsensitiveReplace(String source, String toReplace, String value)
    {
        int charInt = 0;
        int last = 0;
        if ( source == null || source.equals(""))
        {
            return "";
        }
        if ( toReplace == null || toReplace.equals(""))
        {
            return source;
        }
        if ( value == null )
        {
            value = "";
        }
        toReplace = toReplace.toUpperCase();
        String sourceUpper = source.toUpperCase();
        while((charInt = sourceUpper.indexOf(toReplace, last)) != -1 )
        {
            source = source.substring(0,charInt) + value + source.substring(charInt+toReplace.length());
            last = charInt + value.length();
            sourceUpper = source.toUpperCase();
        }
        
        return source;
    }
    
    
    /**
     * Only outside the command line: clears prelim-auth mode, closes a non-base current connection
     * and falls back to the base one. NOLOG is cleared only when a base connection exists.
     */
    private void clearCurrent()
    {
        if ( getProperty(JLINE_SETTING) == null )
        {
            if ( this.getBaseConnection() != null )
	            putProperty(ScriptRunnerContext.NOLOG, false);
            this.putProperty(ScriptRunnerContext.PRELIMAUTH,false);
            alwaysCloseCurrentConnection();
    		this.setCurrentConnection(this.getBaseConnection());
        }
    }
    
    /**
     * Looks the name up case-insensitively among the known encodings and returns the listed
     * spelling, or null when it is not listed.
     */
    private String correctEncodingName(String encoding) 
    {
        String[] encodings = Encodings.getEncodingsWithoutAlias();
        for (String validEncoding : encodings) {
        	if(validEncoding.equalsIgnoreCase(encoding)) {
        		return validEncoding;
        	}
        }
        return null;
    }
    /**
     * Updates only keys already present, so a value is cached only after doAllNullSqlplusVar or
     * another put has created the key; a missing key is ignored silently.
     */
    private void pushValtoMap(SqlplusVariable variable, String value)
    {
        if (getMap().containsKey(variable.toString()))
        {
            getMap().put(variable.toString(),value);
        }
    }
    /**
     * Strips one pair of surrounding double quotes, returning the trimmed inner text; text not
     * quoted at both ends comes back unchanged and untrimmed.
     */
    private String  trimQuotes(String interrim)
    {
        if ( interrim == null )
        {
            return null;
        }
        if(interrim.trim().startsWith("\"") && interrim.trim().endsWith("\""))
        {
            return interrim.trim().substring(1, interrim.trim().length()-1);
        }
        return interrim;
    }
    
    /**
     * Installs the caller's map object itself, so caller and context share it from then on.
     */
    protected void setProperties (Map<String, Object> properties) {
		this._props = properties;
	}  	
    
    /**
     * Clears cached predefined values by setting them to null while keeping the keys, which
     * pushValtoMap needs. _PRIVILEGE, _CONNECT_IDENTIFIER, _EDITOR and _PWD are left alone, so
     * they survive a connection change.
     */
    void doAllNullSqlplusVar()
    {
        for (SqlplusVariable current: SqlplusVariable.values())
        {  
            if (!current.equals(SqlplusVariable._PRIVILEGE) && !current.equals(SqlplusVariable._CONNECT_IDENTIFIER)&&
                !current.equals(SqlplusVariable._EDITOR) && !current.equals(SqlplusVariable._PWD))
            {
                getMap().put(current.toString(), null);
            }
        }  
    }   

    /**
     * First substitutes every predefined variable in enum order. Then, when the whole text, with
     * blanks and one pair of quotes removed, equals a substitution variable name ignoring case,
     * that name is replaced literally by its value. Example: '"ename"' with ENAME set to KING
     * becomes '"KING"'. A null value makes Matcher.quoteReplacement throw, which the catch turns
     * into leaving the text as it is.
     */
    String doAllReplaceSqlplusVar(String source)
	{
	    String interrim = source;
		for (SqlplusVariable current: SqlplusVariable.values())
		{
		    interrim = doPromptReplaceSqlplusVar(interrim, current);
		}
        Set<String> vars = getMap().keySet();
        for (String s : vars)
        {
            if (trimQuotes(interrim).toLowerCase().trim().equals(s.toLowerCase().trim() ))
            {
				try {
					interrim = Pattern.compile(s, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(interrim).replaceAll(Matcher.quoteReplacement(getMap().get(s)));
				} catch (NullPointerException npe) {
					// no value for this variable, leave untouched
				}
            }
        }
		return interrim;
	}

	/**
	 * Replaces one predefined variable in source and does nothing unless its name occurs in the
	 * upper-cased text. Without a connection most variables are filled locally and returned at
	 * once. Otherwise a cached map value is reused when present and only missing values are
	 * fetched, locking the connection through LockManager around shared queries; results other
	 * than _DATE and _PRIVILEGE are cached back into the map.
	 */
	public String doPromptReplaceSqlplusVar(Connection preLoginConn, String source, SqlplusVariable current)
	{		

		if (source.toUpperCase().indexOf(current.toString()) != -1)
		{
			// no connection: fill in only what can be worked out locally
			if (preLoginConn == null && !SqlplusVariable._SQLPLUS_RELEASE.equals(current) && !SqlplusVariable._EDITOR.equals(current))
			{
				// In this branch every variable is replaced, with '' for those that cannot be
				// known without a database; _USER, for example, becomes an empty string. Values
				// are cached only through pushValtoMap.
				String value = "";
				switch (current)
				{
				case _DATE:
				{
					// Local date in dd-MMM-yy form, upper-cased, also cached when the _DATE key
					// exists.
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
					value = sdf.format(new Date()).toUpperCase();
					pushValtoMap(SqlplusVariable._DATE, value);
					break;
				}
				case _SQL_ID:
					pushValtoMap(SqlplusVariable._SQL_ID,"");
					break;
				// The map keeps an earlier _PWD value if one exists, but the text always receives
				// the JVM working directory computed here.
				case _PWD:
					try
					{
						String x = getMap().get(current.toString());
						value = Paths.get("").toAbsolutePath().toString();
						pushValtoMap(SqlplusVariable._PWD, x != null ? x : value);
					}
					catch (Exception e)
					{
						java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
					}
					break;
				default:
					value = "";
					break;
				}
				value = caseInsensitiveReplace(source, current.toString(), value);
				return value;
			}
			// _O_VERSION enters this branch whatever the connection type; the others need
			// ConnectionResolver.isOracle to accept the connection, except _SQLPLUS_RELEASE when
			// there is no connection.
			if ((preLoginConn == null && SqlplusVariable._SQLPLUS_RELEASE.equals(current)) || SqlplusVariable._O_VERSION.equals(current) || ConnectionResolver.isOracle(preLoginConn) )
			{

				// Cached value from the map; most cases below keep it when non-null and query only
				// otherwise, while _DATE recomputes every time.
				String value = getMap().get(current.toString());
					
				switch (current)
				{
				case _DATE:
					if (preLoginConn == null)
					{
						value = SqlplusVariable._DATE.toString();
					}
					else {
						// The database date is used while the connection is open; a closed
						// connection or a failed query falls back to the local clock in dd-MMM-yy
						// form.
						try
						{
							if (preLoginConn != null && !preLoginConn.isClosed())
							{
								value = (String) DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol("select TO_CHAR(cast(current_timestamp as  date)) from dual",new HashMap<String,String>());
							}
							else 
							{
								SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
								value = sdf.format(new Date()).toUpperCase();
							}

						} catch (SQLException e)
						{
							SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
							value = sdf.format(new Date()).toUpperCase();
						}
					}
					break;
				case _SQL_ID:
					pushValtoMap(SqlplusVariable._SQL_ID,"");
					break;
				// Uses the JVM working directory, or UNKNOWN when resolving it fails with an
				// IOError or an invalid path, which is logged.
				case _PWD:
					if (value != null)
					{
						break;
					}
					value = "UNKNOWN";
					Throwable alle = null;
					try
					{
						String path = "";
						Path currentRelativePath = Paths.get("");
						value = currentRelativePath.toAbsolutePath().toString();
					}
					catch(IOError e)
					{
						alle = e;
					}
					catch(InvalidPathException ipe)
					{
						alle = ipe;
					}
					if (alle != null)
					{
						java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, alle.getStackTrace()[0].toString(), alle);
					}
					break;
				// Queries the session user; one specific driver connection class reads a different
				// dictionary view. A closed connection gives '', while a SQLException leaves the
				// value null, so the token stays in the text and nothing is cached.
				case _USER:
					if (value != null)
					{
						break;
					}
					try
					{
						if (preLoginConn != null && !preLoginConn.isClosed())
						{
							String sql = "";
							if (preLoginConn.getClass().getName().equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl"))
							{
								sql = "select username from sys.e_user_users";
							}
							else
							{
								sql = "select USER from dual";
							}							
							value = (String) DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol(sql,new HashMap<String,String>());							
						}
						else
						{
							value = "";
						}
					}
					catch (SQLException e)
					{
						break;
					}
					break;
				// A stored privilege is used only on the command line, and the marker NOTSYSDBA
				// shows as empty; otherwise UNKNOWN is shown. This value is never written back to
				// the map, so the stored marker is preserved.
				case _PRIVILEGE:
					if (value != null&& !value.equals("") && getProperty(ScriptRunnerContext.JLINE_SETTING) != null)
					{
						if(value.equals(ScriptRunnerContext.NOTSYSDBA))
							value = ""; 	
						break;
					}					
					value ="UNKNOWN";
					break;
				// Tries three sources in order until one gives a usable value: the service name,
				// then the container name, then the database name. When the lock is not obtained
				// the value stays as cached, and a null becomes ''.
				case _CONNECT_IDENTIFIER:				
					if (value != null && value != "")
					{
						break;
					}						
					if (LockManager.lock(preLoginConn))
					{
						try
						{
							Statement stmt = null;
							ResultSet rs = null;
							value = "";
							boolean gotValue = false;
							try
							{
								stmt = preLoginConn.createStatement();
								rs = stmt.executeQuery("select sys_context('userenv','service_name') from dual");
								if (rs.next())
								{
									value = rs.getString(1);

									// Keeps the part before the first dot, so 'pdb1.domain'
									// becomes 'pdb1'; a name starting with sys$ in any case is
									// rejected so the next query runs.
									if (value != null && value.indexOf(".") != -1)
									{
										value = value.substring(0, value.indexOf("."));
									}
									if (value != null && !value.equals("") && !value.toLowerCase().startsWith("sys$"))
									{
										gotValue = true;
									}
								}
							}
							catch (SQLException e)
							{
								// Failures whose message contains ORA-01034 are not logged; others
								// are, and the next query is still tried.
								if (!e.getMessage().contains("ORA-01034"))
								{
									java.util.logging.Logger.getLogger(this.getClass().getName())
											.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
								}
							}
							finally
							{
								if (rs != null)
								{
									try
									{
										rs.close();
									}
									catch (SQLException e)
									{
										java.util.logging.Logger.getLogger(this.getClass().getName())
												.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
									}
								}
								if (stmt != null)
								{
									try
									{
										stmt.close();
									}
									catch (SQLException e)
									{
										java.util.logging.Logger.getLogger(this.getClass().getName())
												.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
									}
								}
							}
							if (!gotValue)
							{
								try
								{
									stmt = preLoginConn.createStatement();
									rs = stmt.executeQuery("select sys_context('userenv','con_name') from dual");
									if (rs.next())
									{
										value = rs.getString(1);
										if (value != null && !value.equals(""))
										{
											gotValue = true;
										}
									}
								}
								catch (SQLException e)
								{
									// An error code of 2003 is not logged; any other failure is.
									if (e.getErrorCode() != 2003)
									{
										java.util.logging.Logger.getLogger(this.getClass().getName())
												.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
									}
								}
								finally
								{
									if (rs != null)
									{
										try
										{
											rs.close();
										}
										catch (SQLException e)
										{
											java.util.logging.Logger.getLogger(this.getClass().getName())
													.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
										}
									}
									if (stmt != null)
									{
										try
										{
											stmt.close();
										}
										catch (SQLException e)
										{
											java.util.logging.Logger.getLogger(this.getClass().getName())
													.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
										}
									}
								}
							}
							// This last query has no catch of its own; its SQLException is logged
							// by the outer catch and the lock is still released in the outer
							// finally.
							if (!gotValue)
							{
								try
								{
									stmt = preLoginConn.createStatement();
									rs = stmt.executeQuery("select sys_context('userenv','db_name') from dual");
									if (rs.next())
									{
										value = rs.getString(1);
										if (value != null && !value.equals(""))
										{
											gotValue = true;
										}
									}
								}
								finally
								{
									if (rs != null)
									{
										try
										{
											rs.close();
										}
										catch (SQLException e)
										{
											java.util.logging.Logger.getLogger(this.getClass().getName())
													.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
										}
									}
									if (stmt != null)
									{
										try
										{
											stmt.close();
										}
										catch (Exception e)
										{
											java.util.logging.Logger.getLogger(this.getClass().getName())
													.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
										}
									}
								}
							}
						}
						catch (SQLException e1)
						{
							java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
									e1.getStackTrace()[0].toString(), e1);
						}
						finally
						{
							LockManager.unlock(preLoginConn);
						}
					}
					if (value == null)
					{
						value = "";
					}
					break;
				// Builds two digits each for the database major and minor version from the
				// connection metadata and appends six zeros. Example: major 19 and minor 3 give
				// '19' + '03' + '000000' = '1903000000'. On a metadata error the value stays ''.
				case _O_RELEASE:
					if (value != null)
					{
						break;
					}
					if (value == null)
					{
						value = "";
					}
					if (LockManager.lock(preLoginConn))
					{
						try
						{
							int major = preLoginConn.getMetaData().getDatabaseMajorVersion();
							int minor = preLoginConn.getMetaData().getDatabaseMinorVersion();
							String majmin = "";
							if (major > 9)
							{
								majmin = "" + major;
							}
							else
							{
								majmin = "0" + major;
							}
							if (minor > 9)
							{
								majmin = majmin + minor;
							}
							else
							{
								majmin = majmin + 0 + minor;
							}
							value = majmin + "000000";
						}
						catch (SQLException e1)
						{
							java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
									e1.getStackTrace()[0].toString(), e1);
						}
						finally
						{
							LockManager.unlock(preLoginConn);
						}
					}
					break;
				// Turns the command-line version into two digits per component, reading at most
				// six components, and appends '00' pairs until the count reaches six. Example:
				// 4.1.0 gives '04', '01', '00', vals ends at 4, two '00' pairs follow, and the
				// result is '0401000000'.
				case _SQLPLUS_RELEASE:

					if (value != null)
					{
						break;
					}

					int[] numbs = getCmdlineVersion().toIntArray();
					int vals = 1;
					String majmin = "";
					for (Integer i : numbs)
					{
						if (vals > 6 || i == null)
						{
							break;
						}
						if (i > 9)
						{
							majmin = majmin + i;
						}
						else
						{
							majmin = majmin + 0 + i;
						}
						vals++;
					}
					for (int zeros = vals; zeros < 6; zeros++)
					{
						majmin = majmin + "00";
					}
					value = majmin;
					break;
				// In prelim-auth mode the banner is read from v$version; otherwise the product
				// version comes from connection metadata under the lock. A SQLException leaves the
				// value null, so the token stays and nothing is cached.
				case _O_VERSION:
					if (value != null)
					{
						break;
					}
					try
					{
						Boolean prelim = (Boolean) this.getProperty(ScriptRunnerContext.PRELIMAUTH);
						if (prelim != null && prelim.equals(Boolean.TRUE))
						{
							if (preLoginConn != null && !preLoginConn.isClosed())
							{
								value = (String)DBUtil.getInstance(preLoginConn).executeOracleReturnOneCol(
										"select * from v$version where upper(banner) like upper('Oracle Database%')",
										new HashMap<String, String>());
							}
							else
							{
								value = "";
							}
						}
						else
						{
							if (preLoginConn != null && !preLoginConn.isClosed())
							{
								if (LockManager.lock(preLoginConn))
								{
									try
									{
										DatabaseMetaData dBMD = preLoginConn.getMetaData();
										if (dBMD != null)
										{
											value = dBMD.getDatabaseProductVersion();
											if (value == null)
											{
												value = "";
											}
										}
									}
									finally
									{
										LockManager.unlock(preLoginConn);
									}
								}
							}
							else
							{
								value = "";
							}
						}
					}
					catch (SQLException e)
					{
						break;
					}
					break;
				default:
					break;

				}// END SWITCH
				// Caches the result for later calls; _DATE is excluded so the date refreshes each
				// time, and _PRIVILEGE so the stored privilege marker is not overwritten.
				if (value != null && !(current.equals(SqlplusVariable._DATE)) && !(current.equals(SqlplusVariable._PRIVILEGE)))
				{
					getMap().put(current.toString(), value); 
				}
				if (value != null)
				{
					source = caseInsensitiveReplace(source, current.toString(), value);
				}
			}
		} // END IF STRING .INDEX OF
		
		return source;
	}

    /**
     * Declares the bind with the default type VARCHAR2(500).
     */
    public void addBind(String name, String value)
    {
        addBind(name, value, "VARCHAR2(500)");
    }

    /**
     * Checks the declared type case-insensitively against NUMBER, NUMBER(p), NUMBER(p,s), VARCHAR2
     * and VARCHAR2(n), and for NUMBER types also checks a non-null value. Any other type, a type
     * containing a newline, or a bad numeric value leads to a warning and the bind is stored as
     * VARCHAR2(500); a bad numeric value also writes its own error afterwards. Example: ('x',
     * 'abc', 'NUMBER(5)') stores X as VARCHAR2(500) holding 'abc'.
     */
    public void addBind(String name, String value, String type)
    {
        String errMsg = null;
        try
        {
            if (name != null && type != null)
            {
                // Names are upper-cased, so 'x' and 'X' address the same bind and a redeclaration
                // replaces the earlier one.
                name = name.toUpperCase();
                String typeUpper = type.toUpperCase();
                boolean error = true;
                boolean bracket = false;
                String noBracket = "";
                if (type.indexOf('\n') != -1)
                {
                    error = true;
                }
                else if (typeUpper.replaceAll("^NUMBER\\([0-9][0-9]*,[0-9][0-9]*\\)$", "").equals(""))
                {
                    // The numeric check accepts an optional sign, a digit, then digits and dots,
                    // so '1.2.3' passes while '1e5' and '.5' fail.
                    if ( value != null && !value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals(""))
                    {
                        errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"), new Object[] {value});
                    }
                    else
                    {
                        error = false;
                        bracket = true;
                    }
                }
                else if ( errMsg == null && typeUpper.replaceAll("^NUMBER\\([0-9][0-9]*\\)$", "").equals(""))
                {
                    if ( value != null && !value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals(""))
                    {
                        errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"), new Object[] {value});
                    }
                    else
                    {
                        error = false;
                        bracket = true;
                    }
                }
                else if (errMsg == null && typeUpper.replaceAll("^NUMBER$", "").equals(""))
                {
                    if ( value != null && !value.toUpperCase().replaceAll("^[+-]?[0-9][0-9.]*$", "").equals(""))
                    {
                        errMsg = MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_INVALID_NUMERIC"), new Object[] {value});
                    }
                    else
                    {
                        error = false;
                    }
                }
                else if (errMsg == null && typeUpper.replaceAll("^VARCHAR2\\([0-9][0-9]*\\)$", "").equals(""))
                {
                    bracket = true;
                    error = false;
                }
                else if (errMsg == null && typeUpper.replaceAll("^VARCHAR2$", "").equals(""))
                {
                    bracket = false;
                    error = false;
                }
                if (error)
                {
                    write(MessageFormat.format(ScriptRunnerDbArb.getString("ADDBIND_TYPE_VARCHAR2500"), new Object[]{type}));
                    type = "VARCHAR2(500)";
                    error = false;
                    bracket = true;
                }
                // For bracketed types the base name before '(' and the full type go into the Bind
                // separately, e.g. 'NUMBER(10,2)' gives 'NUMBER' and 'NUMBER(10,2)'.
                if (bracket)
                {
                    noBracket = type.substring(0, type.indexOf('('));
                }
                if (!bracket)
                {
                    getVarMap().put(name, new Bind(name, type, "no_prompt", value, "",Bind.Mode.UNKNOWN));
                }
                else
                {
                    getVarMap().put(name, new Bind(name, noBracket, type, "no_prompt", value, ""));
                }
            }
            else
            {
                // A null name or type stores nothing and only writes the error message.
                errMsg = ScriptRunnerDbArb.getString("ADDBIND_NULL_ERROR");
            }

            if (errMsg != null)
            {
                write("\n" + errMsg + "\n");
            }
        }
        catch (Exception e)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
        }
    }

	/**
	 * Keys by savepoint name, so a later savepoint with the same name replaces the earlier one. An
	 * unnamed savepoint makes getSavepointName throw, which is logged and the savepoint is not
	 * stored.
	 */
	public void addSavepoint(Savepoint sp) 
	{
		if (savepoints == null)
		{
			savepoints = new HashMap<String,Savepoint>();
		}
		try
		{
			savepoints.put(sp.getSavepointName(),sp);
		}
		catch (SQLException e)
		{
			java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}

	
	public void addUnknown()
	{
		unknownStatements++;
	}
	
    /**
     * Commits and closes the current connection only when it is open and is not the base
     * connection, or no base is set; the base connection is never closed here. Commit comes before
     * close so pending work is kept, and a failure in either step is logged, not thrown.
     */
    public void alwaysCloseCurrentConnection()
    {
        try
        {
        	if ((this.getBaseConnection() == null || this.getCurrentConnection() != this.getBaseConnection()) && this.getCurrentConnection() != null && !this.getCurrentConnection().isClosed())
            {
                this.getCurrentConnection().commit();
                this.getCurrentConnection().close();
            }
        }
        catch (SQLException e)
        {
            java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
    }

    
    public void clearDbmsFlags()
    {
        dbmsOutputEnable = false;
    }
    
    /**
     * Starts from a fully defaulted context and copies settings over. Unlike the copy constructor
     * it copies every property value, and fields such as the substitution, column and bind maps
     * are passed by reference, so clone and original then share them. setCurrentConnection runs
     * before setMap, so any clearing of predefined variables hits the clone's own fresh map, not
     * the shared one.
     */
    @Override
    public ScriptRunnerContext clone()
    {
        ScriptRunnerContext clone = new ScriptRunnerContext();
        clone.putProperty(ScriptRunnerContext.IGNORECOLUMNSETTINGS, this.getProperty(ScriptRunnerContext.IGNORECOLUMNSETTINGS));
        clone.set_autoprint(this.get_autoprint());
        clone.setTTitleFlag(this.getTTitleFlag());
        clone.setBTitleFlag(this.getBTitleFlag());
        clone.setBTitle(this.getBTitle());
        clone.setTTitle(this.getTTitle());
        clone.setBTitleCmd(this.getBTitleCmd());
        clone.setTTitleCmd(this.getTTitleCmd());
        clone.setStoredFormatCmds(this.getStoredFormatCmds());
        clone.setSavepoints(this.getSavePoints());
        clone.consumerRuning(false);
        clone.setdbmsEnable(this.isDbmsEnabled());
        clone.setEncoding(this.getEncoding());
        clone.setCurrentConnection(this.getCurrentConnection());
        clone.set_autoprint(this.get_autoprint());
        clone.setVarMap(this.getVarMap());
        clone.setBatchVarMap(this.getBatchVarMap());
        clone.setVerify(this.isVerifyOn());
        clone.setEcho(this.isEchoOn());
        clone.setFeedback(this.getFeedback());
        clone.setFeedbackSQLID(this.getFeedbackSQLID());
        clone.setSupressOutput(this.isOutputSupressed());
        // The double-brace map copies every property, including objects such as the output stream
        // wrapper; the map is new but its values are shared with this context.
        clone.setProperties(
            new HashMap<String, Object>() {
			//add all properties, not just keys that match a String, Integer, Boolean, Character, Byte, Short, Long, Float, Double
            {
                this.putAll( ScriptRunnerContext.this.getProperties() );
            }
        });
        clone.setLastUrl( this.getLastUrl() );
        clone.setTerminateChar( this.getTerminateChar() );
        clone.setSubstitutionTerminateChar( this.getSubstitutionTerminateChar() );
        clone.setEscapeChar( this.getEscapeChar() );
        clone.setScanOn( this.getScanOn() );
        clone.setSubstitutionChar( this.getSubstitutionChar() );
        clone.setSubstitutionOn( this.getSubstitutionOn() );
        clone.setMap( this.getMap() );
        clone.setColumnMap( this.getColumnMap() );
        clone.setOVColumnMap( this.getOVColumnMap() );
        clone.setSqlError( this.getSqlError() );
        clone.setOsError( this.getOsError() );
        clone.setCloseConnection( this.getCloseConnection() );
        clone.setEscape( this.getEscape() );
        clone.setReturnExited( this.getReturnExited() );
        clone.setBaseConnection( this.getBaseConnection() );
        clone.setNLSMap( this.getNLSMap() );
        clone.setSourceRef( this.getSourceRef() );
        clone.setPromptedFieldProvider( this.getPromptedFieldProvider() );
        clone.setSubstitutionFieldProvider( this.getSubstitutionFieldProvider() );
        clone.setPasswordFieldsProvider( this.getPasswordFieldsProvider() );
        clone.setHandlePauseProvider( this.getHandlePauseProvider() );
        clone.setHandleSetPauseProvider( this.getHandleSetPauseProvider() );
		// The container is copied while the clone is the thread's current context.
		clone.runWithStoredContext(() -> clone.container = this.container.copy());

        return(clone);
    }
    
    /**
     * Asks the ConnectionContext service for a copy of the current connection, collecting the
     * properties it reports; a null result becomes a SQLException carrying the reported
     * ERROR_MESSAGE.
     */
    public Connection cloneCLIConnection() throws SQLException
    {
		Map<ConnectionProperty, String> propertyConsumer = new HashMap<>(  );
		Connection clonedConnection = getService(ConnectionContext.class).cloneCurrentConnection(propertyConsumer::put);
		if (clonedConnection == null)
			throw new SQLException( propertyConsumer.get( ConnectionProperty.ERROR_MESSAGE ) );
		return clonedConnection;
    }
    /**
     * Does nothing on the command line, where JLINE_SETTING is set; elsewhere closes a non-base
     * current connection.
     */
    public void closeCurrentConnection()
    {
        if ( getProperty(JLINE_SETTING) == null )
        {
            alwaysCloseCurrentConnection();
        }
    }
    
    public void consumerRuning (boolean isConsumerRunning)
    {
        m_isConsumerRunning = isConsumerRunning;
    }

	/**
	 * Resets all settings, which also stops an active spool, then closes the container; getService
	 * cannot be used afterwards. A second call is tolerated because the container is null-checked.
	 */
	public void closeContext() {
    	deferredReInitClear();
    	if (container != null) {
			container.close();
    		container=null;
		}
    }

    /**
     * Restores every default without checking for command-line mode: new synchronized maps for
     * variables, binds and columns, cleared error codes and delimiters, and a long list of SET
     * property defaults. Any active spool is stopped first. Predefined variable keys are recreated
     * with null values so pushValtoMap can fill them later.
     */
    public void deferredReInitClear()
	{
        closeConnection = false;
		topLevel = false;
		map = Collections.synchronizedMap((new HashMap<>()));
        subvartypeMap = Collections.synchronizedMap((new HashMap<>()));
        varMap = Collections.synchronizedMap((new LinkedHashMap<>()));
        varBatchMap = null;
        columnMap = Collections.synchronizedMap((new HashMap<>()));
        ovcolumnMap = Collections.synchronizedMap((new HashMap<>()));
		
		// Copies exited before clearing it, so callers can still tell whether the finished run
		// ended in EXIT.
		returnExited = exited;
		exited = false;
		osError = 0;
		sqlError = 0;
		escape = false;
		substitutionChar = '&';
		substitutionOn = true;
		scanOn = true;
		_errWriter = null;
		m_isConsumerRunning = true;
		doAllNullSqlplusVar();

		if (getProperty(SPOOLOUTBUFFER) != null) {
			stopSpool();
		}
		// FEEDBACK_ON + 7 evaluates to 6, stored as a positive value rather than one of the
		// negative sentinels.
		setFeedback(FEEDBACK_ON + 7);
		setFeedbackSQLID(false);
		this.putProperty(ScriptRunnerContext.NOHISTORY, Boolean.FALSE);
		putProperty(ScriptRunnerContext.CODESCAN_ALL, "all");
		putProperty(ScriptRunnerContext.CODESCAN_SQLINJECTION, Boolean.FALSE);
		putProperty(ScriptRunnerContext.CODESCAN_PSRCHECKS, Boolean.FALSE);
		putProperty(ScriptRunnerContext.CODESCAN_SQLBESTPRACTICE, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SQLTERMINATOR, ";");
		putProperty(ScriptRunnerContext.POPUPBINDS, new HashMap<String, String>());
		putProperty(ScriptRunnerContext.APPINFO, false);
		putProperty(ScriptRunnerContext.APPINFOARRAYLIST, new ArrayList<String>());
		putProperty(ScriptRunnerContext.AUTOCOMMITSETTING, AUTOCOMMITOFF); // Auto commit off
		putProperty(ScriptRunnerContext.AUTOCOMMITCOUNTER, 0L); // make 0
		putProperty("script.runner.copycommit", "0");
		putProperty(ScriptRunnerContext.IGNORECOLUMNSETTINGS, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SETPAGESIZE, 14);
		putProperty(ScriptRunnerContext.NEWPAGE, 1);
		putProperty(ScriptRunnerContext.SETLINESIZE, 80);
		putProperty(ScriptRunnerContext.SETLONG, 80);
		putProperty(ScriptRunnerContext.SETLONGCHUNKSIZE, 80);
		putProperty(ScriptRunnerContext.SETHEADING, "ON");
		putProperty(ScriptRunnerContext.EXITCOMMIT, "ON");
		putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE, false);
		putProperty(ScriptRunnerContext.SQLPLUS_EMBEDDED_MODE,"OFF");
		putProperty(ScriptRunnerContext.SETHEADSEP, "ON");
		putProperty(ScriptRunnerContext.SETTRIMOUT, true);
		putProperty(ScriptRunnerContext.SETHEADSEPCHAR, "|");
		putProperty(ScriptRunnerContext.SETWRAP, "ON");
		putProperty(ScriptRunnerContext.SETPRELIM, "OFF");
		putProperty(ScriptRunnerContext.SETSHOWMODE, "OFF");
		// SET DESCRIBE options are kept as one HashMap under SETDESCRIBE, the layout the
		// Parameters accessors read.
		HashMap<String, Object> describecontents = new HashMap<>();
		describecontents.put("DEPTH", 1);
		describecontents.put("LINENUM", "OFF");
		describecontents.put("INDENT", "ON");
		putProperty(ScriptRunnerContext.SETDESCRIBE, describecontents);
		putProperty(ScriptRunnerContext.SETCOLSEP, " ");
		putProperty(ScriptRunnerContext.SETSCAN, "ON");
		putProperty(ScriptRunnerContext.SET_PAUSE, Boolean.FALSE);
		putProperty("script.runner.set_securedcol", Boolean.FALSE);
		putProperty("script.runner.set_securedcol_unauth", "******************************");
		putProperty("script.runner.set_securedcol_unknown", "??????????????????????????????");
		putProperty(ScriptRunnerContext.SET_XMLFORMAT, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SET_XMLFORMAT, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SET_PAUSE_VALUE,"");
		putProperty(ScriptRunnerContext.PRINTBLLINES, Boolean.TRUE);
		putProperty(ScriptRunnerContext.SETCOLINVISIBLE, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SETNUMWIDTH, 10);
		putProperty(ScriptRunnerContext.EDITFILE, "afiedt.buf");
		putProperty(ScriptRunnerContext.SUFFIX, "sql");
		putProperty(ScriptRunnerContext.SETNUMFORMAT,"");
		putProperty(ScriptRunnerContext.SETSOURCEREF,"");
		putProperty(ScriptRunnerContext.SETCOLOR,"OFF");
		putProperty(ScriptRunnerContext.SQLPROMPTTIME,"OFF");
		putProperty(ScriptRunnerContext.LNO,0);
		putProperty(ScriptRunnerContext.PNO,0);
		putProperty(ScriptRunnerContext.SET_SQLCODE,0);
		putProperty(ScriptRunnerContext.SET_OSCODE,0);
		putProperty(ScriptRunnerContext.SQLCLI_GLOGIN_SQL, Boolean.FALSE);
		putProperty(ScriptRunnerContext.SQLCLI_LOGIN_SQL, Boolean.FALSE);
		putProperty(ScriptRunnerContext.ERROR_LOGGING, Boolean.FALSE);
		putProperty(ScriptRunnerContext.ERROR_LOGGING_TABLE, "SPERRORLOG");
		
		removeProperty(ScriptRunnerContext.SERVEROUTPUT_OPTIMIZED);

		// Editor choice: vi by default; the SQLPLUS_CLASSIC environment variable turns on classic
		// mode and picks ed; a non-empty EDITOR variable overrides both; otherwise Windows picks
		// notepad. So on Windows with SQLPLUS_CLASSIC set and no EDITOR, the result is notepad.
		String defaultEditor = "vi";
		if(System.getenv("SQLPLUS_CLASSIC") != null) {
			putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE, true);
			defaultEditor = "ed";
		}
		String envEditor = System.getenv("EDITOR");
		if (envEditor != null && !envEditor.equals("")) {
			defaultEditor = envEditor;
		} else if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1) {
			defaultEditor = "notepad";
		}

		getMap().put(SqlplusVariable._EDITOR.toString(), defaultEditor);
		this.setSubstitutionTerminateChar('.');
    }
    
    /**
     * Lighter reset that keeps variables, binds and SET properties: it reverts to the base
     * connection, clears exited without copying it to returnExited, empties the app-info list and
     * stops an active spool.
     */
    public void  deferredReInitNoExit()
	{
    	clearCurrent();
    	closeConnection = false;
    	topLevel = false;
    	_errWriter = null;
    	exited = false;
    	putProperty(ScriptRunnerContext.APPINFOARRAYLIST, new ArrayList<String>());
    	if (getProperty(SPOOLOUTBUFFER) != null)
    	{
    		stopSpool();
    	}
	}

    /**
     * Resolves the variable against the current connection.
     */
    public String doPromptReplaceSqlplusVar (String source, SqlplusVariable current)
	{
	    return doPromptReplaceSqlplusVar(getCurrentConnection(), source, current);
	}
    
    public void enableDbmsOutput()
    {
        dbmsOutputEnable = true;
    }
    
    /**
     * Exact, case-sensitive match against constant names: '_USER' matches, '_user' does not.
     */
    public <T extends Enum<T>> boolean enumContains(Class<T> enumerator, String value)
    {
        for(T c : enumerator.getEnumConstants()) {
          if(c.name().equals(value))
            return true;
        }
        return false;
      }

	/**
	 * When ERROR_LOGGING is true, inserts one row describing a failed statement into the error
	 * table, qualified as SCHEMA.TABLE when ERROR_LOGGING_SCHEMA is set, e.g. 'hr' and SPERRORLOG
	 * give HR.SPERRORLOG. The user column comes from the base connection's schema, but the insert
	 * runs on the current connection. ERROR_LOGGING must hold a Boolean, as the reset defaults
	 * ensure; null there throws on unboxing.
	 */
	public void errorLog( String script, String message, String sql ) {
		boolean logging = (boolean) getProperty(ERROR_LOGGING);
		if (logging) {
			final String unformattedInsertSQL = "insert into {0} (USERNAME " +
					", TIMESTAMP ," +
					"SCRIPT " +
					", IDENTIFIER " +
					",MESSAGE " +
					", STATEMENT)" +
					" values (:SCHEMA, CAST(SYSDATE AS TIMESTAMP), :SCRIPT,:IDENTIFIER, :MESSAGE,:STATEMENT)";
			String errorlog = (String) getProperty(ERROR_LOGGING_TABLE);
			if (getProperty(ERROR_LOGGING_SCHEMA) != null) {
				errorlog = MessageFormat.format("{0}.{1}",
						getProperty(ERROR_LOGGING_SCHEMA).toString().toUpperCase(),
						errorlog);
			}
			String insertSQL = MessageFormat.format(
					unformattedInsertSQL,
					new Object[]{
							errorlog
					});
			HashMap<String, String> binds = new HashMap<String, String>();
			try {
				// If reading the schema throws SQLException, the SCHEMA bind is simply left out.
				String schema = getBaseConnection().getSchema();
				binds.put("SCHEMA", schema.toUpperCase());
			} catch (SQLException sqle) {
			}
			// Only the file name of the script path is logged, so /tmp/a/run.sql becomes run.sql.
			if ( script != null && script.length() > 0 )
			{
				Path p = Paths.get(script);
				script = p.getFileName().toString();
			}
			binds.put("SCRIPT", script);
			String identifier = "";
			if (getProperty(ERROR_LOGGING_IDENTIFIER) != null) {
				identifier = getProperty(ERROR_LOGGING_IDENTIFIER).toString();
			}
			binds.put("IDENTIFIER", identifier);
			binds.put("MESSAGE", message);
			binds.put("STATEMENT", sql);
			DBUtil.getInstance(getCurrentConnection()).execute(insertSQL,binds);
		}
	}
    
	public int get_autoprint()
	{
		return _autoprint;
	}
    
	public HashMap<String,ArrayList<String>> get121IdentViewColCmds()
	{
		return m_121ViewColCmdList;
	}
	
	public HashMap<String,String> getAliasTypeAttributesMap()
	{
		return m_AliasTypeAttributesMap;
	}
    

    public Connection getBaseConnection()
    {
        return baseConnection;
    }
    
    /**
     * Prefixes the current time as 'HH:mm:ss ' when SQLPROMPTTIME is ON; the property must be set,
     * as the reset defaults ensure.
     */
    public String getBasePrompt() {
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ");
		Calendar now = Calendar.getInstance();
		boolean addTime = getProperty(SQLPROMPTTIME).equals("ON");
		return (addTime ?  dateFormat.format(now.getTime()) + m_basePrompt : m_basePrompt);
	}
    public Map<String,List<DataValue>> getBatchVarMap()
	{
		return (varBatchMap);
	}
    
	public boolean getBooleanProperty(String name, boolean defaultValue)
	{
		return getBooleanProperty(name, null, null, defaultValue);
	}
    
	/**
	 * With no trueRep the text is parsed as a boolean. Otherwise a match of trueRep gives true, a
	 * match of falseRep or a null falseRep gives false, and anything else keeps the default.
	 * Example: trueRep ON, falseRep OFF and value 'maybe' return defaultValue.
	 */
	public boolean getBooleanProperty(String name, String trueRep, String falseRep, boolean defaultValue)
	{
		boolean result = defaultValue;
		Object propValue = _props.get(name);
		if (propValue != null)
		{
			String propText = propValue.toString();
			if (trueRep == null)
			{
				result = Boolean.parseBoolean(propText);
			}
			else if (trueRep.equalsIgnoreCase(propText))
			{
				result = true;
			}
			else if (falseRep == null || falseRep.equalsIgnoreCase(propText))
			{
				result = false;
			}
		}
		return result;
	}

	public BottomTitle getBTitle() {
		return m_bTitle;
	}

	public String getBTitleCmd() {
		return m_bTitleCmd;
	}

	public boolean getBTitleFlag() {
		return m_bTitleFlag;
	}
	
    /**
     * Only a one-character text is used; 'AB' or '' returns the default.
     */
    public char getCharProperty(String name, char defaultValue)
    {
        char result = defaultValue;
        Object propValue = _props.get(name);
        if (propValue != null)
        {
            String stringRep = propValue.toString();
            if (stringRep != null && stringRep.length() == 1)
            {
                result = stringRep.charAt(0);
            }
        }
        return result;
    }

	public boolean getCloseConnection() {
		return closeConnection;
	}
     
    public Version getCmdlineVersion()
    {
    	return cmdlineVersion;
    }
    
	public Map<String,String> getColumnMap()
	{
		return(columnMap);
	}

	public IGetPromptedConnectFieldsProvider getConnectFieldsProvider()
	{
		return m_getConnectFieldsProvider;
	}

    public String getConnectionID(String source)
	{
	    return doPromptReplaceSqlplusVar(source, SqlplusVariable._CONNECT_IDENTIFIER);
	}
    
    /**
     * Get the consoleService associated with this scriptrunner.
     * @return the console service property, or null if this is not a command line ScriptRunner
     */
	public Object getConsoleService() {
		return getProperty(ScriptRunnerContext.JLINE_SETTING);
	}
    
    public Connection getCurrentConnection()
    {
        return m_currentConnection;
    }
    
    public String getDate(String source)
	{
	    return doPromptReplaceSqlplusVar(source, SqlplusVariable._DATE);
	}

    public int[] getDMLResult()
    {
        return dmlResult;
    }
    
    public String getEncoding()
    {
        return m_encoding;
    }
    
    public PrintWriter getErrWriter()
    {
        return _errWriter;
    }
    
	public boolean getEscape() {
		return escape;
	}
	
	public char getEscapeChar() {
		return escapeChar;
	}
	
    /**
     * No exception handler is supplied by this class.
     */
    public IExceptionHandler getExceptionHandler() {
        return null;
    }
    
    public ArrayList<ISQLCommand> getExecutedCommandList()
    {
        return m_executedCommandList;
    }
    
	public boolean getExited() {
		return exited;
	}

    public int getFeedback() {
		return feedback;
	}
    
    public boolean getFeedbackSQLID() {
		return feedback_sqlid != 0;
	}
    
    public IGetHandlePauseProvider getHandlePauseProvider()
    {
        return m_getHandlePauseProvider;
    }

    public IGetHandlePauseProvider getHandleSetPauseProvider()
    {
        return m_getHandleSetPauseProvider;
    }

    /**
     * Parses the text form of the value: '42' gives 42, while '4.2' or 'ON' return the default.
     */
    public int getIntegerProperty(String name, int defaultValue)
    {
        int result = defaultValue;
        Object propValue = _props.get(name);
        if (propValue != null)
        {
            try
            {       
                result = Integer.parseInt(propValue.toString());
            }
            catch (NumberFormatException nfe)
            {
                // bad number format provided - return default value
            }
        }
        return result;
    }


    /**
     * Directory of the last script URL as resolved by FileUtils; null when no URL has been set or
     * when resolving throws IOException.
     */
    public String getLastDirName()
    {
        try
        {
            if (_lastUrl == null)
            {
                return null;
            }
            return (FileUtils.getDirFromFileURL(_lastUrl));
        }
        catch (IOException ioe)
        {
           return null;
        }
    }


    public URL getLastDirNameURL()
    {
            return _lastUrl;
    }
    
	/**
	 * Same as getLastDirName but reads the URL stored under NODE_URL.
	 */
	public String getLastNodeDirName() {
		try {
			URL nodeURL = (URL)getProperty(ScriptRunnerContext.NODE_URL);
			if (nodeURL == null) {
				return null;
			}
			return (FileUtils.getDirFromFileURL(nodeURL));
		}
		catch (IOException ioe) {
			return null;
		}
	}
	
	public URL getLastNodeForDirNameURL()
    {
		URL nodeURL = (URL)getProperty(ScriptRunnerContext.NODE_URL);
			return nodeURL;
    }
	public URL getLastUrl() {
		return _lastUrl;
	}
    public Map<String,String> getMap()
    {
        return(map);
    }
    
    public Map<String, String> getNLSMap()
    {
        return m_nlsMap;
    }

	public Object getNode() {
		return node;
	}
    
    public HashMap<String, HashMap<String,HashMap<String,String>>> getObjectTypeAttributes()
    {
    	return m_objectTypeAttributesMap;
    }
    
    public int getOsError() {
		return osError;
	}
    
    public Object getOutputComponent() {
		return _outputComp;
	}

	/**
	 * Null until setOutputStreamWrapper runs; write and writeDisconnectWarning use the result
	 * without a null check.
	 */
	public WrapListenBufferOutputStream getOutputStream() {
		return (WrapListenBufferOutputStream) _props.get(ScriptRunnerContext.OUT_STREAM_WRAPPER);
	}

    public Map<String,String> getOVColumnMap()
	{
		return ovcolumnMap;
	}

    /**
     * Created on first use and reused, so every caller works with the same view of this context.
     */
    public ScriptRunnerContext.Parameters getParameterInstance() {
		if (_parameters == null) {
			_parameters = new Parameters();
			return _parameters;
		}
		else {
			return _parameters;
		}
	}

    public IGetPromptedPasswordFieldsProvider getPasswordFieldsProvider()
    {
        return m_getPasswordFieldsProvider;
    }

    public String getPostCommand() {
		return (String) _props.get(ScriptRunnerContext.POST_COMMAND);
	}

    public String getPreCommand() {
		return (String) _props.get(ScriptRunnerContext.PRE_COMMAND);
	}

    public String getPrivilege(String source)
    {
        return doPromptReplaceSqlplusVar(source, SqlplusVariable._PRIVILEGE);
    }
    
	/**
	 * Resolves predefined and whole-prompt substitution variables in the raw prompt text, then
	 * removes every single and double quote and optionally prefixes the time. Example: '_USER> '
	 * with a cached _USER of HR becomes 'HR> '. A call may query the database for values not yet
	 * cached.
	 */
	public String getPrompt()
	{

		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss ");
		Calendar now = Calendar.getInstance();
		boolean addTime = getProperty(SQLPROMPTTIME).equals("ON");
		String prompt = doAllReplaceSqlplusVar(_sqlPrompt).replaceAll("'","").replaceAll("\"","");
		return (addTime ?  dateFormat.format(now.getTime()) + prompt : prompt);
	}

    public IGetPromptedFieldProvider getPromptedFieldProvider()
    {
        return m_getPromptedFieldProvider;
    }

    public Map<String,Object> getProperties() {
        return _props;
    }
 
	public Object getProperty(String name) {
        return _props.get(name);
    }
    
	public String getRawPrompt()
	{
		return (_sqlPrompt);
	}

    public RunnerRestrictedLevel.Level getRestrictedLevel()
    {
        return restrictedLevel;
    }

    
    public boolean getReturnExited()
    {
        return returnExited;
    }

    /**
     * Null when no savepoint has been stored yet or the name is unknown.
     */
    public Savepoint getSavepoint(String name)
    {
        if (savepoints != null)
        {
        	return savepoints.get(name);
        }
        return null;
    }

    public HashMap<String,Savepoint> getSavePoints()
    {
        return savepoints;
    }
    
	public boolean getScanOn() {
		return scanOn;
	}
    
	/**
	 * Uses ide.pref.dir, then ide.base.dir, then a .sqldeveloper folder in the user's home, and
	 * creates that last directory level if missing; a failure to create it is logged and the path
	 * is returned anyway.
	 */
	public String getSettingsDir()
	{
		String base = System.getProperty("ide.pref.dir");
		if (base == null)
		{
			base = System.getProperty("ide.base.dir");
		}
		if (base == null)
		{
			base = System.getProperty("user.home") + File.separator + ".sqldeveloper";
		}
		try
		{
			if (!(new File(base).exists()))
			{
				(new File(base)).mkdir();
			}
		} catch (Exception e)
		{
			java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
		return base;
	}

	public String getSourceRef() {
		return (String)this.getProperty(ScriptRunnerContext.SETSOURCEREF);
	}
	
	public IGetSpoolFilterProvider getSpoolFilterProvider()
	{
		return m_getSpoolFilterProvider;
	}
	
    public int getSqlError() {
		return sqlError;
	}
    
    public String getSQLID(String source)
    {
        return doPromptReplaceSqlplusVar(source, SqlplusVariable._SQL_ID);
    }
    
	public IBuffer getSQLPlusBuffer() {
		return _sqlplusBuffer;
	}
	
	public IConsoleReader getSQLPlusConsoleReader() {
		return _sqlplusConsoleReader;
	}
    
    public LinkedHashMap<String,ArrayList<String>> getStoredBreakCmds()
    {
        return m_breakCmdList;
    }
    
    public TreeMap<String,ArrayList<TreeMap<String,HashMap<String,String>>>> getStoredComputeCmds()
    {
        return m_computeCmdList;
    }
    
    public HashMap<String,ArrayList<String>> getStoredFormatCmds()
    {
        return m_formatCmdList;
    }
    /**
     * Any non-null value is converted through toString, so Integer 14 gives '14'.
     */
    public String getStringProperty(String name, String defaultValue)
    {
        String result = defaultValue;
        Object propValue = _props.get(name);
        if (propValue != null)
        {
            result = propValue.toString();
        }
        return result;
    }

	public String getStringTerminator()
	{
		return(System.getProperty("line.separator"));
	}

	public char getSubstitutionChar() {
		return substitutionChar;
	}
	
    public IGetPromptedFieldProvider getSubstitutionFieldProvider()
    {
        return m_getSubstitutionFieldProvider;
    }
    
	public boolean getSubstitutionOn() {
		return substitutionOn;
	}

	public Character getSubstitutionTerminateChar()
	{
		return(substitutionTerminateChar);
	}
	
    public Map<String,String> getSubVarTypeMap() {
		return subvartypeMap;
	}

    @Override
    public IRaptorTaskProgressUpdater getTaskProgressUpdater() {
        return m_taskProgressUpdater;
    }

    public char getTerminateChar()
	{
		return(terminateChar);
	}

    /**
     * SHOWTIMING, when set, must hold a Boolean; unset means off.
     */
    public boolean getTiming() {
    	if ( getProperty(ScriptRunnerContext.SHOWTIMING) != null) {
    		return (boolean)getProperty(ScriptRunnerContext.SHOWTIMING);
    	}
        return false;
    }

    
	public boolean getTopLevel()
	{
		return(topLevel);
	}
	
	public TopTitle getTTitle() {
		return m_tTitle;
	}

	public String getTTitleCmd() {
		return m_tTitleCmd;
	}

	public boolean getTTitleFlag() {
		return m_tTitleFlag;
	}
    
	public Map<String,Bind> getVarMap()
	{
		return (varMap);
	}

	public boolean hasNode(){
		if (this.node!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * True as soon as any column's command list contains the marker _12.1_longident.
	 */
	public boolean is121LongIdentUsed()
	{
		boolean is121longident = false;
		Iterator<String> iter = m_121ViewColCmdList.keySet().iterator();
		while (iter.hasNext())
		{
			String col = iter.next();
			is121longident = m_121ViewColCmdList.get(col).contains("_12.1_longident");
			if (is121longident)
			{
				break;
			}
		}	
		return is121longident;
	}
	
    /**
     * The console service stored under JLINE_SETTING is what marks a command-line session; several
     * reset and close methods skip their work when it is set.
     */
    public boolean isCommandLine() {
        return _props.get(ScriptRunnerContext.JLINE_SETTING) != null ;
    }    

    /**
     * When the consumer is stopped it waits 250 ms before answering, so each write in that state
     * is delayed; an interrupt ends the wait early and is swallowed. The flag is read after the
     * wait, so a consumer restarted during it is seen.
     */
    public boolean isConsumerRunning()
    {
       if ( !m_isConsumerRunning )
       {
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException ie)
            {   
                // ignore
            }
       }
        return m_isConsumerRunning;
    }
    
    public boolean isDbmsEnabled()
    {
        return dbmsOutputEnable;
    }

	public boolean isEchoOn() {
		return _echo;
	}
    
	public boolean isJSONOutput() {
		return _jsonOutput;
	}
	
	public boolean isJsonQuery() {
		return this._jsonQuery;
	}
	
	/**
	 * True when either SQLCLI_GLOGIN_SQL or SQLCLI_LOGIN_SQL parses as true; both properties must
	 * be set, as the reset defaults ensure.
	 */
	public boolean isLoginSQL(){
		if (!Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLCLI_GLOGIN_SQL).toString()) &&
				!Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLCLI_LOGIN_SQL).toString())){
			return false;
		}
		return true;
		
	}

	/**
	 * Four or more counted statements make this true.
	 */
	public boolean isMaxUnknown()
	{
    if (unknownStatements >= 4) return true;
    return false;
    }
    
    public boolean isOutputSupressed() {
		return supressOutput;
	}
    
    public boolean isProductNameSQLcl()
    {
        if ( SQLCL_BANNER.equals(SQLPLUSUtil.getProductName()) )
        {
           return true;
        }
        return false;
    }

    public boolean isProductNameSQLDeveloper()
    {
        if ( SQLDEVELOPER_BANNER.equals(SQLPLUSUtil.getProductName()) )
        {
           return true;
        }
        return false;
    }
    
    public boolean isRunScript()
    {
        return m_isRunScript;
    }

    /**
     * Also stores Boolean true in place of a textual 'true', so later reads see a Boolean.
     */
    public boolean isSQLPlusClassic() {
		if (getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE) != null &&
			Boolean.parseBoolean(getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE).toString())) {
			putProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE,true);
			return true;
		}
		return false;
    }

	public boolean isSQLPlusSilent() {
		if (getProperty(ScriptRunnerContext.SILENT) != null
				&& Boolean.parseBoolean(getProperty(ScriptRunnerContext.SILENT).toString())) {
			return true;
		}
		return false;

	}
	
    /**
     * Like isSQLPlusClassic, normalizes a textual 'true' under SQLCLI_STDIN into Boolean true.
     */
    public boolean isStdin()
    {
        if (getProperty(SQLCLI_STDIN)!=null
                && Boolean.parseBoolean(getProperty(SQLCLI_STDIN).toString()))
            {
            putProperty(SQLCLI_STDIN, Boolean.TRUE);
            return true;
            }
        return false;
    }
	public boolean isVerifyOn() {
		return _verify;
	}

	/**
	 * Returns the buffered text and empties the buffer, so each piece of output is returned once.
	 */
	public String popDbmsOutput()
	{
	    if ( m_dbmsOutput == null )
	        return null;
	    String sTemp = m_dbmsOutput.toString();
	    m_dbmsOutput = null;
	    return sTemp;
	}

	/**
	 * Leaves absolute paths alone and prefixes relative ones with the first CD path entry when
	 * that entry is an existing directory. On Windows a name counts as absolute only when longer
	 * than three characters and shaped like 'C:\x', 'C:/x' or '/C:/x'; elsewhere only a leading
	 * '/' does. Example: CD path '/work/sql' and 'a.sql' give '/work/sql/a.sql'.
	 */
	public String prependCD(String fileFragment) {
		String retVal = fileFragment;
		String inputFile = fileFragment;
		boolean prependDirectory = false;
		if(System.getProperty("os.name").startsWith("Windows"))
		{
			if ( inputFile.length() > 3
					&& ((inputFile.charAt(1) == ':' && (inputFile.charAt(2) == '/'|| inputFile.charAt(2) == '\\'))
						|| (inputFile.charAt(0) == '/' && inputFile.charAt(2) == ':' && inputFile.charAt(3) == '/'))
				)
			{
				prependDirectory = false;
			}
			else
			{
				prependDirectory = true;
			}
		}
		else
		{
			if (inputFile.startsWith("/"))
			{
				prependDirectory = false;
			}
			else
			{
				prependDirectory = true;
			}
		}
		String changepwd = (String)this.getProperty(ScriptRunnerContext.CDPATH);		
		if (prependDirectory && changepwd != null)
		{
			// Only the first entry split on the path separator is used; later entries are ignored.
			String[] stArray = changepwd.split(File.pathSeparator);
			if (stArray != null && stArray.length > 0 && stArray[0] != null && new File(stArray[0]).isDirectory())
			{
				changepwd = stArray[0];
				if (changepwd.endsWith(File.separator))
				{
					retVal = changepwd + retVal;
				}
				else
				{
					retVal = changepwd + File.separator + retVal;
				}
			}
		} 	
		return retVal;
	}

	/**
	 * Appends to the buffer, creating it on the first call.
	 */
	public void pushDbmsOutput(String s)
	{
	    if ( m_dbmsOutput == null )
	        m_dbmsOutput = new StringBuffer();
	    m_dbmsOutput.append(s);
	}

	public void putParamMap (String setName, HashMap<String, String> parms) {
		this.putProperty(setName, parms);
	}
	
    public void putProperty(String name, Object value) {
        _props.put(name, value);
    }

    
    /**
     * Final and called from the constructors. Outside the command line it restores all defaults;
     * in either mode it then points _PWD at the canonical current directory, leaving it unchanged
     * when that path cannot be resolved.
     */
    public final void reInitClear() {
        if ( getProperty(JLINE_SETTING) == null )
        {
            deferredReInitClear();
        }
        try {
            getMap().put(SqlplusVariable._PWD.toString(), Paths.get(".").toRealPath().toString()); 
        } catch (IOException io)
        {
            // no real path available, leave _PWD unchanged
        }

    }
    
    public void reInitNoExit()
    {
        if ( getProperty(JLINE_SETTING) == null )
        {
            deferredReInitNoExit();
        }
    }
    
    /**
     * Always reverts to the base connection first; REINIT_ON_EXIT false keeps settings through
     * reInitNoExit, while null or true does the full reset. Both do nothing further on the command
     * line.
     */
    public void reInitOnExit() {
    	clearCurrent();
        Boolean choice=(Boolean)getProperty(ScriptRunnerContext.REINIT_ON_EXIT);
        if(choice == null || choice) {
            reInitClear();
        }
        else {
            reInitNoExit();        
        }
    }

	public Object removeProperty(String name) {
		return _props.remove(name);
	}

	public void resetUnknown()
	{
		unknownStatements = 0;
	}

	/**
	 * Writes the sorted store commands of every registered IStoreCommand to a file, one per line.
	 * Mode 0 writes nothing, 1 creates only if the file is absent, 2 appends and 3 replaces. A
	 * name without a dot gets SUFFIX appended, so 'mysets' becomes 'mysets.sql'; any dot, even in
	 * a directory name, suppresses this.
	 */
	public String save(String filename, int mode)
    {
		ArrayList<String> list = new ArrayList<String>();
    	String message = ""; //$NON-NLS-1$
    	int hasExt = filename.indexOf(".");
    	String newFilename = filename;
    	BufferedWriter out = null; // BufferedWriter for writing to file
    	FileWriter fstream = null;
    	
    	if (hasExt == -1 && !getProperty(ScriptRunnerContext.SUFFIX).equals("")) {
    		newFilename = filename + "." +getProperty(ScriptRunnerContext.SUFFIX);
    	}
    	
    	File file = new File(newFilename);
		
    	try {
    		switch (mode)
    		{
    		// When the file is absent, control falls through into the APPEND case, where mode==2
    		// is false, so a new file is opened for writing from the start.
    		case 1:	// CREATE
    			if (file.exists())
    			{
    				message=MessageFormat.format(Messages.getString("ScriptRunnerContext.97"), new Object[]{filename}); //$NON-NLS-1$
    				message+=Messages.getString("ScriptRunnerContext.98"); //$NON-NLS-1$
    				return(message);
    			}

    		case 2: // APPEND
    			fstream = new FileWriter(newFilename, mode==2);
    			break;
			case 3: // REPLACE
				if ( file.exists() ) file.delete();
				fstream = new FileWriter(newFilename, false);
    			break;
    			
    		default:
    			break;
    		}
    		
    		//don't actually do  anything if mode= 0, set is dummy.
    		if (mode!=0) {
				out = new BufferedWriter(fstream);

				// collect the stored form of every registered setting
    		for(Iterator<IStoreCommand> it = StoreRegistry.iterator(); it.hasNext();) {
                IStoreCommand cmd = it.next();
                String s = cmd.getStoreCommand(this);
                // Commands that return null are not saved; only their class name is printed.
                if(s != null) {
                	list.add(s);
                }
                else {
                	System.out.println(cmd.getClass().getName());
                }
            }

				// Sorting makes the file order independent of registry order.
				Collections.sort(list);

				Iterator<String> it2 = list.iterator();
				while (it2.hasNext()) {
					out.write(it2.next().trim() + "\n"); //$NON-NLS-1$
				}
				out.flush();
			}
    	}
    	catch (Exception e) {//Catch exception if any
    		e.printStackTrace();
    		System.err.println("Error: " + e.getMessage()); //$NON-NLS-1$
    	}
    	finally {
    		try {
    			if (out != null) {
					out.flush();
					out.close();
				}
				if ( fstream != null ) {
					fstream.close();
				}
    		}
    		catch (IOException ioe) {
    			System.err.println("Error: " + ioe.getMessage()); //$NON-NLS-1$
    		}
    		// The result is chosen in finally: an empty message yields the success text for the
    		// mode, whether or not an exception was caught above; a message set by the CREATE
    		// check is returned instead.
    		if (message.length() == 0) {
				switch (mode) {
					case 0:
						return Messages.getString("ScriptRunnerContext.102")
							+ Messages.getString("ScriptRunnerContext.103");
					case 1:
						return MessageFormat.format(Messages.getString("ScriptRunnerContext.104"), new Object[]{filename});
					case 2:
						return MessageFormat.format(Messages.getString("ScriptRunnerContext.105"), new Object[]{filename});
					case 3:
						return MessageFormat.format(Messages.getString("ScriptRunnerContext.106"), new Object[]{filename});
					default:
						break;
				}
			}
    	}

		return(message);
    }

	public void set_autoprint(int _autoprint)
	{
		this._autoprint = _autoprint;
	}

	public void setAliasTypeAttributesMap(HashMap<String,String> m_AliasTypeAttributesMap)
	{
		this.m_AliasTypeAttributesMap = m_AliasTypeAttributesMap;
	}

    public void setBaseConnection(Connection baseConnection)
    {
        this.baseConnection = baseConnection;
    }
    
    public void setBasePrompt(String string)
	{
		m_basePrompt = string; 
	}

    public void setBatchVarMap(Map<String,List<DataValue>> map) {
		varBatchMap = map;
	}

	public void setBTitle(BottomTitle titleObj) {
		m_bTitle = titleObj;
	}
	
	public void setBTitleCmd(String bottomTitle) {
		m_bTitleCmd = bottomTitle;
	}
	
	public void setBTitleFlag(boolean flag) {
		m_bTitleFlag = flag;
	}

	public void setCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}

	public void setColumnMap(Map<String, String> columnMap) {
		this.columnMap = columnMap;
	}

    public void setConnectFieldsProvider(IGetPromptedConnectFieldsProvider provider)
    {
        m_getConnectFieldsProvider = provider;
    }

    /**
     * Clears cached predefined variables when the connection changes to a different object or
     * becomes null, so values such as _USER are read again from the new connection. Setting the
     * same connection again keeps the cache; setting null always clears it.
     */
    public void setCurrentConnection(Connection conn)
    {
    	if ((m_currentConnection != null && (conn == null || !conn.equals(m_currentConnection))) || conn == null)
    	{
    		doAllNullSqlplusVar();
    	}
        m_currentConnection = conn;
    }

    public void setdbmsEnable(boolean enabled)
    {
    	dbmsOutputEnable = enabled;
    }
    
    
	public void setDMLResult(int[] nums) {
		dmlResult = nums;
	}
	
	public void setEcho(boolean echo) {
		_echo = echo;
	}

    /**
     * Matches the name case-insensitively against the known encodings to get its listed spelling,
     * falling back to the name as given, then tests it by encoding an empty string. An unsupported
     * name throws IllegalArgumentException and leaves the encoding unchanged.
     */
    public void setEncoding(String encoding)
    {
        String correctEncodingName = correctEncodingName(encoding);
        String newEncoding;
        if ( correctEncodingName != null )
        {
            newEncoding = correctEncodingName;
        }
        else 
        {
            newEncoding = encoding;
        }
        try
        {
        	"".getBytes(newEncoding); // test encoding
            m_encoding = newEncoding;
        }
        catch ( UnsupportedEncodingException ex )
        {
            throw new IllegalArgumentException(encoding, ex);
        }
    }
    
    public void setErrWriter(PrintWriter errW)
    {
         _errWriter = errW;
    }

	public void setEscape(boolean escape) {
		this.escape = escape;
	}
	
	public void setEscapeChar(char escapeChar) {
		this.escapeChar = escapeChar;
	}

	/**
	 * Exiting without an EXIT_INT already stored records 0 as the exit value; an existing value is
	 * kept.
	 */
	public void setExited(boolean exited) {
		this.exited = exited;
		if (exited) {
			Integer exitVal = (Integer)ScriptRunnerContext.this.getProperty(ScriptRunnerContext.EXIT_INT);
			if (exitVal == null) {
				putProperty(ScriptRunnerContext.EXIT_INT, 0);
			}
		}
	}

	public void setFeedback(int feed) {
		feedback = feed;
	}
    
	public void setFeedbackSQLID(boolean flag) {
		if (flag) {
			feedback_sqlid = FEEDBACK_SQL_ID_ON;
		}
		else {
			feedback_sqlid = 0;
		}
	}
    
    public void setHandlePauseProvider(IGetHandlePauseProvider provider)
    {
        m_getHandlePauseProvider = provider;
    }

    public void setHandleSetPauseProvider(IGetHandlePauseProvider provider)
    {
        m_getHandleSetPauseProvider = provider;
    }

    public void setIsRunScript(boolean isRunScript)
    {
        m_isRunScript = isRunScript;
    }

	public void setJSONOutput(boolean jsonOutput) {
		_jsonOutput = jsonOutput;
	}
	
	public void setJSONQueryRun(boolean jsonQuery) {
		this._jsonQuery = jsonQuery;
	}
	
	public void setLastUrl(URL lastUrl)
    {
        _lastUrl = lastUrl;
    }

	public void setMap(Map<String, String> map)
    {
        this.map = map;
    }
	
    public void setNLSMap(Map<String, String> nlsMap )
    {
        m_nlsMap = nlsMap;
    }	

	public void setObjectTypeAttributes(HashMap<String, HashMap<String,HashMap<String,String>>> m_objectTypeAttributesMap)
	{
		this.m_objectTypeAttributesMap = m_objectTypeAttributesMap;
	}

	public void setOsError(int osError) {
		this.osError = osError;
	}
	
	public void setOutputComponent(Object outputComp) {
		this._outputComp = outputComp;
	}
	
	/**
	 * The first call stores a wrapper: an existing WrapListenBufferOutputStream as it is,
	 * otherwise a new JSON or plain wrapper depending on _jsonOutput, so setJSONOutput must come
	 * before this first call. Later calls keep the wrapper and only swap its underlying stream.
	 */
	public void setOutputStreamWrapper(BufferedOutputStream out) {
		if (getOutputStream() == null){
			if (out instanceof WrapListenBufferOutputStream){
				_props.put(ScriptRunnerContext.OUT_STREAM_WRAPPER, (WrapListenBufferOutputStream) out);
			}
			else{
				if(_jsonOutput){
					_props.put(ScriptRunnerContext.OUT_STREAM_WRAPPER, new JSONWrapBufferedOutputStream(out,this));
				}
				else{
					_props.put(ScriptRunnerContext.OUT_STREAM_WRAPPER, new WrapListenBufferOutputStream(out,this));
				}
			}
		}
		else {
			try {
				BufferedOutputStream bos = out;
				//ensure we always reach down to the deepest BufferedOutputStream
				while (bos instanceof WrapListenBufferOutputStream){
					bos = ((WrapListenBufferOutputStream)bos).getMainStream();
				}
				// A failed swap is logged at SEVERE and not thrown.
				getOutputStream().replaceMainStream(bos);
			} catch (IOException e) {
				java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
			}
		}
	}
	
	public void setOVColumnMap(Map<String,String> columnMap)
	{
		this.ovcolumnMap = columnMap;
	}

    public void setPasswordFieldsProvider(IGetPromptedPasswordFieldsProvider provider)
    {
        this.m_getPasswordFieldsProvider = provider;
    }

	public void setPostCommand(String cmd) {
		_props.put(ScriptRunnerContext.POST_COMMAND, cmd);
	}

	public void setPreCommand(String cmd) {
		_props.put(ScriptRunnerContext.PRE_COMMAND, cmd);
	}
	
    
	public void setPrompt(String string)
	{
		this._sqlPrompt = string; 
	}

    public void setPromptedFieldProvider(IGetPromptedFieldProvider provider)
    {
        this.m_getPromptedFieldProvider = provider;
    }

    public void setRestrictedLevel( RunnerRestrictedLevel.Level restrictedLevel )
    {
        this.restrictedLevel = restrictedLevel;
    }

	public void setReturnExited(boolean returnExited)
    {
        this.returnExited = returnExited;
    }

	public void setSavepoints(HashMap<String, Savepoint> sps) {
		savepoints = sps;
	}

	public void setScanOn(boolean scanOn) {
		this.scanOn = scanOn;
	}
	
	public void setScriptText(int startIndex, int endIndex )
	{
        m_scriptStartIndex = startIndex;
        m_scriptEndIndex = endIndex;		
	}

	/**
	 * Accepts only values that contain a slash or backslash and do not end in one; anything else,
	 * including a bare name such as 'a.sql', stores an empty reference. http and ftp URLs are
	 * stored unchanged; file paths get their separators converted to the platform's, e.g.
	 * 'dir\a.sql' becomes 'dir/a.sql' on Unix, while on Windows a path starting with '//' is left
	 * as is.
	 */
	public void setSourceRef(String base) {
		if (base != null && !base.equals("")) { //$NON-NLS-1$
			int frontSlash = base.indexOf("/");  //$NON-NLS-1$
			int backSlash = base.indexOf("\\");  //$NON-NLS-1$
			if ((frontSlash != -1 || backSlash != -1) && 
					!base.endsWith("/") && !base.endsWith("\\")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				String lower=base.toLowerCase(Locale.US);
				if(FileUtils.startsWithHttpOrFtp(lower))
				{
					putProperty(ScriptRunnerContext.SETSOURCEREF, base);
				}
				else
				{
					if (File.separator.equals("/")) //$NON-NLS-1$
					{
						base=base.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else 
					{
						if (!base.startsWith("//")) //$NON-NLS-1$
						{
							base=base.replace("/", "\\"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					putProperty(ScriptRunnerContext.SETSOURCEREF, base);
				}
			}
			else {
				putProperty(ScriptRunnerContext.SETSOURCEREF, "");
			}
		} 
		else {
			putProperty(ScriptRunnerContext.SETSOURCEREF, "");
		}
		return;
	}
	
    
	public void setSpoolFilterProvider(IGetSpoolFilterProvider provider)
	{
		this.m_getSpoolFilterProvider = provider;
	}
	
    public void setSqlError(int sqlError) {
		this.sqlError = sqlError;
	}

	public void setSQLPlusBuffer(IBuffer buffer) {
		_sqlplusBuffer = buffer;
	}
	
	public void setSQLPlusCmdLineLogin()
	{
		getProperties().put(SQLPLUS_CMDLINE_LOGIN,"true"); 
	}

	public void setSQLPlusConsoleReader(IConsoleReader reader) {
		_sqlplusConsoleReader = reader;
	}

    public void setStoredBreakCmds(LinkedHashMap<String,ArrayList<String>> cmds)
    {
        m_breakCmdList = cmds;
    }
    
    public void setStoredComputeCmds(TreeMap<String,ArrayList<TreeMap<String,HashMap<String,String>>>> cmds)
    {
        m_computeCmdList = cmds;
    }
    
    public void setStoredFormatCmds(HashMap<String,ArrayList<String>> cmds)
    {
        m_formatCmdList = cmds;
    }
    
	public void setSubstitutionChar(char substitutionChar) {
		this.substitutionChar = substitutionChar;
	}
	
    public void setSubstitutionFieldProvider(IGetPromptedFieldProvider provider)
    {
        this.m_getSubstitutionFieldProvider = provider;
    }

	public void setSubstitutionOn(boolean substitutionOn) {
		this.substitutionOn = substitutionOn;
	}

	public void setSubstitutionTerminateChar(Character substitutionTerminateChar)
	{
		this.substitutionTerminateChar = substitutionTerminateChar;
	}

	public void setSupressOutput(boolean supress) {
		supressOutput = supress;
	}

    public void setTaskProgressUpdater(IRaptorTaskProgressUpdater taskProgressUpdater)
    {
        m_taskProgressUpdater = taskProgressUpdater;
    }
    
    public void setTerminateChar(char terminateChar)
	{
		this.terminateChar = terminateChar;
	}
    
	public void setTopLevel(boolean topLevel)
	{
		this.topLevel = topLevel;
	}

	public void setTTitle(TopTitle titleObj) {
		m_tTitle = titleObj;
	}
	
	public void setTTitleCmd(String topTitle) {
		m_tTitleCmd = topTitle;
	}
	
	public void setTTitleFlag(boolean flag) {
		m_tTitleFlag = flag;
	}

	public void setVarMap(Map<String, Bind> map) {
		varMap = map;
	}

	public void setVerify(boolean id) {
		_verify = id;
	}    
	public void setVersion(Version version)
	{
		cmdlineVersion = version;
	}
	
	/**
	 * Delegates to a new SetSpool command instance.
	 */
	public void stopSpool()
	{
		SetSpool ss = new SetSpool();
		ss.stopSpool(this);
	}
    
    /**
     * Null becomes empty bytes; an encoding rejected here falls back to the platform default
     * charset.
     */
    public byte[] stringToByteArrayForScriptRunnerNonStatic(String in) {
    	if (in == null) {
    		in="";
    	}
        try
        {
            return in.getBytes(getEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            return in.getBytes();
        }
    }	


	/**
	 * Copies a fetched row into substitution variables for columns registered in columnMap,
	 * matching names in upper case and skipping index 0 of each array. Variables are stored under
	 * upper-cased names, with their type in subvartypeMap when types are given. With values null,
	 * only variables not yet defined are created, as empty strings, so existing values survive.
	 * Example: ENAME mapped to emp with value KING sets EMP to KING.
	 */
	public void updateColumn(String[] columns, String[] values, String[] types) {
		Map<String, String> cMap = getColumnMap();
		boolean valuesIsNull = values == null;
			
		// With no registered column there is nothing to copy, and the arrays are not read at all.
		if (cMap.size() == 0) {
			return;
		}

		for (int i = 1; i < columns.length; ++i) {
			String columnName = columns[i];
			String s = null;
			if (!valuesIsNull) {
				s = values[i];
			} 
			if (s == null) {
				s = ""; //$NON-NLS-1$
			}
			String dataType = null;
			if (types != null) {
				dataType = types[i];
			}
			String theSubVariable = cMap.get(columnName.toUpperCase());

			if (theSubVariable != null) {
				if (!valuesIsNull || !getMap().containsKey(theSubVariable.toUpperCase())) {
					getMap().put(theSubVariable.toUpperCase(), s);
					if (dataType != null) {
						subvartypeMap.put(theSubVariable.toUpperCase(), dataType);
					}
				}
				if (valuesIsNull && !getMap().containsKey(theSubVariable.toUpperCase())){
					getMap().put(theSubVariable.toUpperCase(), "");
				}
			}
		}

	}
	
	
	/**
	 * Same rules as updateColumn, driven by ovcolumnMap instead of columnMap; both write into the
	 * same substitution and type maps.
	 */
	public void updateOVColumn(String[] columns, String[] values, String[] types) {
		Map<String, String> cMap = getOVColumnMap();
		boolean valuesIsNull = values == null;
		
		if (cMap.size() == 0) {
			return;
		}

		for (int i = 1; i < columns.length; ++i) {
			String columnName = columns[i];
			String s = null;
			if (!valuesIsNull) {
				s = values[i];
			} 
			if (s == null) {
				s = ""; //$NON-NLS-1$
			}
			String dataType = null;
			if (types != null) {
				dataType = types[i];
			}
			String theSubVariable = cMap.get(columnName.toUpperCase());

			if (theSubVariable != null) {
				if (!valuesIsNull || !getMap().containsKey(theSubVariable.toUpperCase())) {
					getMap().put(theSubVariable.toUpperCase(), s);
					if (dataType != null) {
						subvartypeMap.put(theSubVariable.toUpperCase(), dataType);
					}
				}
				if (valuesIsNull && !getMap().containsKey(theSubVariable.toUpperCase())){
					getMap().put(theSubVariable.toUpperCase(), "");
				}
			}
		}

	}
    
	/**
	 * Encodes with the context encoding and writes to the output wrapper; a null string is written
	 * as empty and logged. While the consumer is stopped the text is dropped and logged at INFO,
	 * after the wait in isConsumerRunning. An IOException is logged, not thrown.
	 */
	public void write(String s) {
		if (s == null) {
			s = "";
			java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.INFO, "ScriptRunnerContest write was sent null");
		}
		
		if (isConsumerRunning()) {
			try {
				getOutputStream().write(stringToByteArrayForScriptRunnerNonStatic(s));
			} catch (IOException e) {
				logger.log(Level.SEVERE, Messages.getString("ScriptRunnerContext.15"), e);
			}
		} else {
			java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.INFO, "The following was not written to the Script Runner Result Window as the outputStream was closed:"+s);
		}
	}
	
	/**
	 * Outside the command line, restores _CONNECT_IDENTIFIER from the saved base connection id,
	 * clears that id and the cached privilege, and prints the warning. In every mode the output
	 * stream is then flushed, so it must already be set.
	 */
	public void writeDisconnectWarning()
	{
		if ( getProperty(JLINE_SETTING) == null )
		{
			getMap().put(SqlplusVariable._CONNECT_IDENTIFIER.toString(),(String)getProperty(ScriptRunnerContext.BASECONNECTIONID));
			putProperty(ScriptRunnerContext.BASECONNECTIONID,null);
			getMap().put(SqlplusVariable._PRIVILEGE.toString(), null);
			write(Messages.getString("WRITEDISCONNECTWARNING")+"\n");
		}

		try
		{
			getOutputStream().flush();
		}
		catch (IOException e)
		{
			java.util.logging.Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getStackTrace()[0].toString(), e);
		}
	}

	public void writeln(String s) {
		write(s + "\n"); //$NON-NLS-1$
	}

	/**
	 * Delegates to the container, which is null after closeContext.
	 */
	public <T> T getService(Class<T> type) {
		return container.getService(type);
	}

	public Environment getEnvironment() {
		return getService(Environment.class);
	}
}
