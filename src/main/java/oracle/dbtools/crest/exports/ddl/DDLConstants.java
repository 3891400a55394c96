/*
 * Gathers the literal words, multi-word phrases, punctuation characters, procedure names and
 * named-argument keys of SQL DDL text, each as one String or char field. As an interface, every
 * field is implicitly public, static and final. A class can read them qualified, as
 * DDLConstants.CREATE, or unqualified by implementing the interface. Each initializer is a
 * literal, so the values are compile-time constants that the compiler copies into every class
 * reading them; after changing a value, all such classes must be recompiled. There are no methods
 * and no mutable state.
 */
package oracle.dbtools.crest.exports.ddl;

/**
 * Having no methods, implementing this interface only brings the names into scope; a static import
 * or qualified access gives the same values without adding the type to a class's supertypes.
 */
public interface DDLConstants {
	  /**
	   * These punctuation fields are of type char, not String, so + between two of them is int
	   * addition: SPACE + COMMA gives 32 + 44 = 76, not the text " ,". A String operand must come
	   * first, as in String.valueOf(SPACE) + COMMA, to get concatenation.
	   */
	  char SPACE 					= ' ';
	  char COMMA 					= ',';
	  char DOT						= '.';
	  char OPEN_BRACKET 			= '(';
	  char CLOSE_BRACKET 			= ')';
	  char SEMICOLON 				= ';';
	  /**
	   * The letter here is a char, while K further down holds the same letter as a String; the
	   * char suits StringBuilder.append(char) or a charAt comparison, and the String suits equals.
	   */
	  char KB_UNIT					= 'K';
	  /**
	   * DUBBEL_QUOTES and DOUBLE_QUOTES are two fields holding the same double-quote character,
	   * the mark SQL uses to delimit identifiers; either name yields an identical char, and
	   * editing one would not change the other.
	   */
	  char DUBBEL_QUOTES			= '"';
	  char DOUBLE_QUOTES			= '"';
	  /**
	   * The backslash escape yields a single apostrophe, the SQL string-literal delimiter; SQL
	   * writes an apostrophe inside such a literal by doubling it.
	   */
	  char SINGLE_QUOTE				= '\'';
	  char EQUAL					= '=';
	  char PERCENT					= '%';
	  char SLASH					= '/';
	  String EMPTY_STRING 			= "";
	  String ON						= "ON";
	  String OFF					= "OFF"; 
	  String OR						= "OR";
	  String TO						= "TO";
	  String IN						= "IN";
	  String OUT					= "OUT";
	  String IS						= "IS";
	  String AS						= "AS";
	  String BY						= "BY";
	  String YES					= "YES"; 
	  String NO						= "NO";
	  String OF						= "OF";
	  String ADD					= "ADD";
	  String WITH					= "WITH";
	  String FOR					= "FOR";
	  String BIT					= "BIT";
	  
	  String BETWEEN = "BETWEEN";
	  String AND = "AND" ;
	  String LIKE = "LIKE";  
	  String DELETE = "DELETE";
	  String UPDATE = "UPDATE";
	  String SELECT = "SELECT";
	  String FROM = "FROM";  
	  String WHERE = "WHERE";
	  
	  /**
	   * BOOLEAN_ON, BOOLEAN_OFF, BOOLEAN_YES and BOOLEAN_NO repeat the values of ON, OFF, YES and
	   * NO. Equal compile-time string constants are interned, so each pair compares equal even
	   * with ==, yet each is its own field and editing one leaves its twin unchanged.
	   */
	  String BOOLEAN_ON = "ON";
	  String BOOLEAN_OFF = "OFF";
	  String BOOLEAN_YES = "YES";
	  String BOOLEAN_NO = "NO";
	  /**
	   * BOOLEAN_ALLOW and BOOLEAN_DISALLOW hold the same text as ALLOW and DISALLOW declared
	   * further down, so code may test either name and get equal strings.
	   */
	  String BOOLEAN_ALLOW = "ALLOW";
	  String BOOLEAN_DISALLOW = "DISALLOW";
	  /**
	   * The bare word NOT; several constants below, such as NOT_NULL, NOT_DEFERRABLE and
	   * NOT_FENCED, already start with NOT and a space, so putting this word in front of them
	   * would write NOT twice.
	   */
	  String  NOT = "NOT";
	  String NONE   = "NONE";
	  /**
	   * Java's null literal is lowercase, so NULL is a legal field name; its value is the
	   * four-letter SQL keyword, not a null reference, so appending it writes the text NULL.
	   */
	  String NULL   = "NULL";
	  
	  /**
	   * WITH + SPACE + CHECK_OPTION produces exactly the value of WITH_CHECK_OPTION further down,
	   * so the two spellings of the clause give identical text.
	   */
	  String CHECK_OPTION 		= "CHECK OPTION";
	  
	  String LABEL				= "LABEL";
	  String USING				= "USING";
	  String CLOB 				= "CLOB";
	  String INITIALIZED 		= "INITIALIZED";
	  String ACCESSED 			= "ACCESSED";
	  String GLOBALLY 			= "GLOBALLY";
	  String PCTFREE 			= "PCTFREE";
	  String PCTUSED 			= "PCTUSED";
	  String PCTTHRESHOLD 		= "PCTTHRESHOLD";
	  String INITRANS 			= "INITRANS";
	  String MAXTRANS 			= "MAXTRANS";
	  String STORAGE 			= "STORAGE";
	  String STORAGE_IN_ROW 	= "STORAGE IN ROW";	// need to check for STORE IN ROW
	  String INITIAL 			= "INITIAL";
	  String NEXT 				= "NEXT";
	  String COMMIT 			= "COMMIT";
	  String AUTOEXTEND  		= "AUTOEXTEND";
	  String PCTINCREASE		= "PCTINCREASE";
	  String MINEXTENTS			= "MINEXTENTS";
	  String MAXEXTENTS			= "MAXEXTENTS";
	  String FREELISTS 			= "FREELISTS";
	  String FREELIST			= "FREELIST";	// FREELIST some times is singular
	  String GROUPS 			= "GROUPS";
	  String CHUNK 				= "CHUNK";
	  String RETENTION			= "RETENTION";
	  String ENABLE				= "ENABLE";
	  String DISABLE			= "DISABLE";
	  String NOVALIDATE			= "NOVALIDATE";
	  String VALIDATE			= "VALIDATE";
	  String RELY				= "RELY";
	  String NORELY				= "NORELY";	  
	  String INTO 				= "INTO";	// used for exception
	  String EXCEPTIONS 		= "EXCEPTIONS";
	  String RANGE				= "RANGE";
	  String COMPOSITE_BY_HASH 		= "COMPOSITE BY HASH" ;	// need to check for BY HASH
	  String COMPOSITE_BY_LIST 		= "COMPOSITE BY LIST";	// need to check for BY ?
	  String HASH_BY_QUANTITY 		= "HASH BY QUANTITY";	// need to check for BY ? and PARITIONS
	  String HASH_BY_LIST_OF_PARTITIONS 	= "HASH BY LIST OF PARTITIONS";	// need to check for BY ? and PARITIONS
	  String LIST 				= "LIST";
	  String OPTIMAL			= "OPTIMAL";
	  String IDENTIFIED			= "IDENTIFIED";
	  String EXTERNALLY			= "EXTERNALLY";
	  String SYS				= "SYS";
	  String SYSTEM				= "SYSTEM";
	  String UNDER				= "UNDER";
	  String FINAL				= "FINAL";
	  String INSTANTIABLE		= "INSTANTIABLE";
	  String OVERRIDING			= "OVERRIDING";
	  String ROWID				= "ROWID";
	  String ELEMENT			= "ELEMENT";
		  String PCTVERSION 		= "PCTVERSION";
		  String FREEPOOLS 			= "FREEPOOLS";	  
		  String NOLOGGING			= "NOLOGGING";
		  String LOGGING			= "LOGGING";
		  String MOVE				= "MOVE";
		  /**
		   * Underscores are part of this keyword, unlike the multi-word phrases elsewhere in this
		   * interface, which use a single space between words.
		   */
		  String FILESYSTEM_LIKE_LOGGING="FILESYSTEM_LIKE_LOGGING";
		  String ONLINE				= "ONLINE";
		  String FORCE				= "FORCE";
	  String PIECESIZE 			= "PIECESIZE";
	  String DEFINE				= "DEFINE";
	  String INVISIBLE			= "INVISIBLE";
	  String DEFAULT			= "DEFAULT";
	  String DEFERRABLE			= "DEFERRABLE";
	  String NOT_DEFERRABLE 	= "NOT DEFERRABLE";	// check for NOT		  
	  String CHECK				= "CHECK";
	  String ALL				= "ALL";	// ?and for ALL columns ??
		  String REFERENCING 		= "REFERENCING";
		  String WHEN 				= "WHEN";
		  String NEW				= "NEW";
		  String OLD 				= "OLD";
		  String NEW_TABLE 			= "NEW TABLE";	// check for NEW 
		  String OLD_TABLE 			= "OLD TABLE";	// check for OLD 		  
	  String PARENT				= "PARENT";
	  String ORDER				= "ORDER";
	  String NOORDER			= "NOORDER";
	  /**
	   * Three words in one value; it equals COMPRESS + SPACE + SYSTEM + SPACE + DEFAULT built from
	   * the separate constants.
	   */
	  String COMPRESS_SYSTEM_DEFAULT			= "COMPRESS SYSTEM DEFAULT";	  
	  String USER				= "USER";
	  String SCOPE				= "SCOPE";
	  String SUBSTITUTABLE 	    = "SUBSTITUTABLE";	// NOT AT ALL ?	  
	  String LEVELS 	    	= "LEVELS";
	  String AT		    	    = "AT";
		  
	  String CREATE				= "CREATE";
	  /**
	   * Equals CREATE + SPACE + OR + SPACE + REPLACE. Because the phrase is one value, a scan that
	   * splits text on spaces sees three tokens and never matches this constant as a whole.
	   */
	  String CREATE_OR_REPLACE	= "CREATE OR REPLACE";
	  String DROP				= "DROP";
	  String ALTER				= "ALTER";
		  String USE				= "USE";
		  String GO					= "GO";
		  String EXEC				= "EXEC";
		  
	  String GRANT				= "GRANT";
	  String USAGE				= "USAGE";
	  String CONTROL			= "CONTROL";
	  String EXECUTE			= "EXECUTE";
		  String WITH_READ_ONLY 	= "WITH READ ONLY";	// need to check for WITH
		  
		  String WITH_CHECK_OPTION = "WITH CHECK OPTION";	// need to check for WITH
		  
	  String WITH_GRANT_OPTION 	= "WITH GRANT OPTION";	// need to check for WITH
	  String ENCRYPTION			= "ENCRYPTION";
	  
	  String REPLACE			= "REPLACE";
	  String ROWDEPENDENCIES	= "ROWDEPENDENCIES";
	  String NOROWDEPENDENCIES	= "NOROWDEPENDENCIES";
	  String ROW_MOVEMENT 		= "ROW MOVEMENT";
	  String RENAME				= "RENAME";
	  String SPLIT				= "SPLIT";
	  String MERGE				= "MERGE";
	  String CONSTRAINT			= "CONSTRAINT";
	  String MODIFY				= "MODIFY";
	  String FOREIGN_KEY 		= "FOREIGN KEY";	// need to check for FOREIGN
	  String PRIMARY_KEY 		= "PRIMARY KEY";	// need to check for PRIMARY
	  String UNIQUE				= "UNIQUE";
	  String NODEGROUP			= "NODEGROUP";
	  String TABLESPACE			= "TABLESPACE";
	  String OVERFLOW			= "OVERFLOW";
	  String UNDO				= "UNDO";
	  String TEMPORARY			= "TEMPORARY";
	  String BUFFERPOOL			= "BUFFERPOOL";
	  String BUFFERPOOLS		= "BUFFERPOOLS";
	  /**
	   * BUFFERPOOL, BUFFERPOOLS and BUFFER_POOL differ only by a trailing S or an underscore;
	   * String.equals is exact and case-sensitive, so each spelling matches only itself.
	   */
	  String BUFFER_POOL		= "BUFFER_POOL";
	  
	  /**
	   * The explicit public static here, and on INDEX, VIEW and LOCAL, changes nothing: interface
	   * fields are public, static and final regardless, so TABLE is as constant as the fields
	   * without modifiers.
	   */
	  public static String TABLE  				= "TABLE";
	  String BLOCKCHAIN  		= "BLOCKCHAIN";
	  String SINGLE  		= "SINGLE";
	  String HASHKEYS  		= "HASHKEYS";
		  
	  public static String INDEX				= "INDEX";
	  String REBUILD			= "REBUILD";
	  String BITMAP				= "BITMAP";
	  
	  public static String VIEW					= "VIEW";
		  String READ				= "READ";
		  String WRITE 				= "WRITE";
	  String RULE				= "RULE";
	  String ALIAS				= "ALIAS";
	  String SYNONYM			= "SYNONYM";
	  
	  String DATABASE			= "DATABASE";
	  String SCHEMA				= "SCHEMA";
	  String AUTHORIZATION		= "AUTHORIZATION";
	  String REFERENCES			= "REFERENCES";
	  String STOGROUP			= "STOGROUP";
	  String STORE_AS			= "STORE AS";
	  String SECUREFILE			= "SECUREFILE";
	  String BASICFILE			= "BASICFILE";
	  String DEDUPLICATE		= "DEDUPLICATE";
	  String ALLOW				= "ALLOW";
	  String ANYSCHEMA			= "ANYSCHEMA";
	  String NONSCHEMA			= "NONSCHEMA";
	  String VCAT				= "VCAT";
	  String VOLUMES			= "VOLUMES";
	  String CLUSTER			= "CLUSTER";
	  String PADDED				= "PADDED";
	  String VALUE				= "VALUE";
	  String VALUE2				= "value2";	// ?? used this way in HIVE script
	  String VALUES				= "VALUES";
	  String PART				= "PART";
	  String NO_ACTION			= "NO ACTION"; // need to check for NO
	  String CASCADE			= "CASCADE";
	  String CASCADE_CONSTRAINTS= "CASCADE CONSTRAINTS";	// need to check for CASCADE
	  String DROP_INDEX			= "DROP INDEX";
	  String SET_NULL 			= "SET NULL";	// need to check for SET
	  String NOT_NULL 			= "NOT NULL";	// need to check for NOT
	  String RESTRICT			= "RESTRICT";
	  String MEMBER				= "MEMBER";
	  String STATIC				= "STATIC";
	  String TRIGGER			= "TRIGGER";
	  String CONTEXT			= "CONTEXT";
	  String DIRECTORY 	  		= "DIRECTORY";
	  String PROCEDURE			= "PROCEDURE";	  
	  String FUNCTION			= "FUNCTION";
	  String CONSTRUCTOR		= "CONSTRUCTOR";
		  String SELF				= "SELF";
	  	  String NOCOPY				= "NOCOPY";
	  	  String RETURN				= "RETURN";
		  String RETURNS			= "RETURNS";
		  String RESULT				= "RESULT";	  	  
	  String PARTITION			= "PARTITION";
      String PARTITIONED		= "PARTITIONED";      
	  String GROUP			= "GROUP";
	  String LOGFILE			= "LOGFILE";
	  String ENDING				= "ENDING";
	  String ENDING_AT 			= "ENDING AT"; // need to check for ENDING
	  String DIMENSION			= "DIMENSION";
	  String LEVEL				= "LEVEL";
	  String HIERARCHY			= "HIERARCHY";
	  String ATTRIBUTE			= "ATTRIBUTE";
	  String DETERMINES			= "DETERMINES";
	  String MATERIALIZED		= "MATERIALIZED";
	  String MATERIALIZED_VIEW_LOG= "MATERIALIZED VIEW LOG"; // check for MATERIALIZED
	  String SUBPARTITIONS		= "SUBPARTITIONS";
	  String HASH				= "HASH";
	  String PARTITIONS			= "PARTITIONS";
	  String SUBPARTITION	    = "SUBPARTITION";
	  String STORE_IN			= "STORE IN";
	  String TEMPLATE			= "TEMPLATE";
	  String PARALLEL			= "PARALLEL";
	  String NOPARALLEL			= "NOPARALLEL";
	  String ROW_ARCHIVAL 		= "ROW ARCHIVAL"; // need to check for ROW
// TEMPORARY alreday declared before
	  String MONITORING			= "MONITORING";
	  String PREBUILT			= "PREBUILT";
	  String BUILD				= "BUILD";
	  String NEVER				= "NEVER";
	  String SEGMENT			= "SEGMENT";
	  String ROLLBACK			= "ROLLBACK";	// ?? ROLLBACK SEGMENT
	  String PUBLIC				= "PUBLIC";	  
	  String BEGIN				= "BEGIN";	// used by Trigger ?
	  String END				= "END";	// used by Trigger ?
	  String SUMMARY			= "SUMMARY";
	  String ROLE				= "ROLE";  
	  String ORGANIZATION		= "ORGANIZATION";
	  String EXTERNAL			= "EXTERNAL";
//DEFAULT already declared before
	  String HEAP				= "HEAP";
	  String ACCESS				= "ACCESS";
	  String PARAMETER			= "PARAMETER";
	  String PARAMETERS			= "PARAMETERS";

	  String LOCATION 				= "LOCATION";
	  String TYPE		  		   	= "TYPE";
	  String OID		 		   	= "OID";

	  String COMPILE	  		   	= "COMPILE";
	  String BODY			   		= "BODY";
//External Table	  
	  String LIMIT 				= "LIMIT"; 
	  String REJECT 			= "REJECT";
	  String PROJECT_COLUMN		= "PROJECT COLUMN"; // need to check for PROJECT;
	  String AUTHID				= "AUTHID";

//MemberObject
	  String OBJECT  			= "OBJECT";
	  String OBJECT_RELATIONAL	= "OBJECT RELATIONAL";

//JavaSource
	  String LANGUAGE			= "LANGUAGE";
	  String JAVA 				= "JAVA";
	  String LIBRARY 			= "LIBRARY";

//AqAgent
	  String AGENT 							= "AGENT";

//Control File
	  String MAXLOGFILES                    = "MAXLOGFILES";
	  String MAXLOGMEMBERS                  = "MAXLOGMEMBERS";
	  String MAXLOGHISTORY                  = "MAXLOGHISTORY";
	  String MAXDATAFILES                   = "MAXDATAFILES";
	  String MAXINSTANCES                   = "MAXINSTANCES";
	  String ARCHIVELOG                     = "ARCHIVELOG";
	  String NOARCHIVELOG                   = "NOARCHIVELOG";

//IOT
	  String VARRAY				= "VARRAY";
	  String ARRAY				= "ARRAY";
	  String NESTED				= "NESTED";

//HIVE
	  String VIRTUAL				= "VIRTUAL";

//Encryption
	  String ENCRYPT					= "ENCRYPT";
	  String SALT						= "SALT";
	  /**
	   * Equals WHERE + SPACE + NOT_NULL, a single space between each word, so either way of
	   * building it gives the same text.
	   */
	  String WHERE_NOT_NULL				= "WHERE NOT NULL";

//DB2 Zos
	  String PRIQTY						= "PRIQTY";
	  String SECQTY						= "SECQTY";
	  String ERASE						= "ERASE";
	  String FREEPAGE					= "FREEPAGE";
	  String GBPCACHE					= "GBPCACHE";
	  String CLOSE						= "CLOSE";
	  String DEFER						= "DEFER";
	  String COPY						= "COPY";
	  String TRACKMOD					= "TRACKMOD";
	  String LOB						= "LOB";
	  String LOG						= "LOG";
	  String SUPPLEMENTAL				= "SUPPLEMENTAL";
	  String ALWAYS						= "ALWAYS";
	  String ROW	 					= "ROW";

//DB2 ADD
	  String STORE						= "STORE";
	  String COMPRESS					= "COMPRESS";
	  String NOCOMPRESS					= "NOCOMPRESS";
	  String INMEMORY					= "INMEMORY";
	  String MEMCOMPRESS				= "MEMCOMPRESS";
	  String PRIORITY					= "PRIORITY";
	  String DISTRIBUTE					= "DISTRIBUTE";

//Comment
	  String COMMENT_ON					= "COMMENT ON";
	  String REVERSE					= "REVERSE";
	  String NOSORT						= "NOSORT";
	  String SORT						= "SORT";
	  String SORTED						= "SORTED";
	  String COMPUTE_STATISTICS			= "COMPUTE STATISTICS";

//DB2 COLUMN
	  String AUX_TABLE					= "AUX TABLE";
	  String STORES						= "STORES";
	  String COLUMN						= "COLUMN";
	  String INDEXTYPE					= "INDEXTYPE";
      String SET_CURRENT_RULES			= "SET CURRENT RULES";
	  String CR_STD					= "STD";
	  String CR_DB2						= "DB2";
	  /**
	   * Equals MODE + SPACE + DB2SQL; both parts are declared on their own further down.
	   */
	  String MODE_DB2SQL				= "MODE DB2SQL";

// Column options for DB2
	  String ATOMIC						= "ATOMIC";
	  String COLLATE					= "COLLATE";
	  String FIELDPROC					= "FIELDPROC";
	  String GENERATED					= "GENERATED";

// H2
	  String OIDINDEX					= "OIDINDEX";
	  String IDENTITY					= "IDENTITY";
	  String INCLUDING					= "INCLUDING";
	  String EXCLUDING					= "EXCLUDING";
	  String DEFAULTS					= "DEFAULTS";

//Sequence
	  String START 			= "START";	  
	  /**
	   * Equals START + SPACE + WITH; both the two-word phrase and the single word START are
	   * available.
	   */
	  String START_WITH 	= "START WITH";	  
	  String INCREMENT 		= "INCREMENT";	  
	  /**
	   * Sequence options come in pairs where the negative form is the positive word prefixed by NO
	   * with no space: CACHE and NOCACHE, CYCLE and NOCYCLE, MAXVALUE and NOMAXVALUE, MINVALUE and
	   * NOMINVALUE.
	   */
	  String CACHE			= "CACHE";	  
	  String NOCACHE		= "NOCACHE";
	  
	  String CYCLE			= "CYCLE";	  
	  String NOCYCLE		= "NOCYCLE";	  

	  String MAXVALUE		= "MAXVALUE";	
	  String NOMAXVALUE		= "NOMAXVALUE";	

	  String MINVALUE		= "MINVALUE";
	  String NOMINVALUE		= "NOMINVALUE";

//DB2 SEQUENCE
	  String SESSION		= "SESSION";
	  String EDITPROC		= "EDITPROC";
	  String VALIDPROC		= "VALIDPROC";
	  String OBID			= "OBID";

// RCA, AND SQL SERVER

	  String AUDIT 						= "AUDIT";	// need to look at the statement again	  
	  String DATA_CAPTURE 				= "DATA CAPTURE"; // need to look at the statement again ???
	  String CHANGES 					= "CHANGES";	// need to look at the statement again ???	  
	  String WITH_RESTRICT_ON_DROP 		= "WITH RESTRICT ON DROP";	// need to check for WITH  
	  String CCSID 						= "CCSID";
	  
	  String CLUSTERED 						= "CLUSTERED";
	  String NONCLUSTERED 					= "NONCLUSTERED";
	  String COLUMNSTORE 					= "COLUMNSTORE";
	  String PAD_INDEX 						= "PAD_INDEX";
	  String FILLFACTOR 					= "FILLFACTOR";
	  String IGNORE_DUP_KEY 				= "IGNORE_DUP_KEY";
	  String STATISTICS_NORECOMPUTE 		= "STATISTICS_NORECOMPUTE";
	  String SORT_IN_TEMPDB 				= "SORT_IN_TEMPDB";
	  String NOT_FOR_REPLICATION			= "NOT FOR REPLICATION"; // need to check NOT
	  String TEXTIMAGE_ON 					= "TEXTIMAGE_ON";
	  
	  String ROWGUIDCOL 					= "ROWGUIDCOL";
	  String SEQUENCE 				= "SEQUENCE";
	  String ENFORCED					= "ENFORCED";
	  String VOLATILE					= "VOLATILE";
	  String SMALLFILE					= "SMALLFILE";
	  String BIGFILE					= "BIGFILE";

	  String BLOCKSIZE					= "BLOCKSIZE";
	  
	  String DICTIONARY					= "DICTIONARY";
	  String FLASHBACK					= "FLASHBACK";
	  String PURGE					= "PURGE";
	  String REPEAT 				= "REPEAT";
	  String INTERVAL				= "INTERVAL";
	  String SYNCHRONOUS			= "SYNCHRONOUS";
	  String ASYNCHRONOUS			= "ASYNCHRONOUS";
	  String FAST					= "FAST";
	  
	  /**
	   * These option names keep underscores inside the value, while ROLLBACK_AFTER and
	   * ROLLBACK_IMMEDIATE below hold spaces; the value, not the Java field name, decides which
	   * separator gets written.
	   */
	  String ARITHABORT = "ARITHABORT";
	 String CONCAT_NULL_YIELDS_NULL ="CONCAT_NULL_YIELDS_NULL";
	 String QUOTED_IDENTIFIER ="QUOTED_IDENTIFIER";
	 String ANSI_NULLS ="ANSI_NULLS";
	 String ANSI_PADDING ="ANSI_PADDING";
	 String ANSI_WARNINGS ="ANSI_WARNINGS";
	 String TORN_PAGE_DETECTION ="TORN_PAGE_DETECTION";
	 String ANSI_NULL_DEFAULT ="ANSI_NULL_DEFAULT";
	 String DATE_CORRELATION_OPTIMIZATION="DATE_CORRELATION_OPTIMIZATION";
	 String TRUSTWORTHY ="TRUSTWORTHY";
	 String ALLOW_SNAPSHOT_ISOLATION ="ALLOW_SNAPSHOT_ISOLATION";
	 String READ_COMMITTED_SNAPSHOT ="READ_COMMITTED_SNAPSHOT";
	 String DB_CHAINING ="DB_CHAINING";
	 String ENABLE_BROKER ="ENABLE_BROKER";
	 String DISABLE_BROKER ="DISABLE_BROKER";
	 String NEW_BROKER ="NEW_BROKER";
	 String ERROR_BROKER_CONVERSATIONS ="ERROR_BROKER_CONVERSATIONS";
	 String READ_WRITE ="READ_WRITE";
	 String READ_ONLY ="READ_ONLY";
	 String ROLLBACK_AFTER ="ROLLBACK AFTER"; // need to check for rollback
	 String SECONDS ="SECONDS"; // need to check for ROLLBACK AFTER
	 String ROLLBACK_IMMEDIATE ="ROLLBACK IMMEDIATE"; // need to check for rollback
	 String NO_WAIT ="NO_WAIT"; // need to check for ROLLBACK IMMEDIATE
	 String PARAMETERIZATION ="PARAMETERIZATION";
	 String PAGE_VERIFY ="PAGE_VERIFY";
	 String HONOR_BROKER_PRIORITY ="HONOR_BROKER_PRIORITY";
	 String COMPATIBILITY_LEVEL ="COMPATIBILITY_LEVEL";
	 String CHANGE_TRACKING ="CHANGE_TRACKING";
	 String AUTO_CLEANUP ="AUTO_CLEANUP";
	 String NUMERIC_ROUNDABORT ="NUMERIC_ROUNDABORT";
	 
	 String PRIMARY ="PRIMARY";
	 String FILEGROUP ="FILEGROUP";
	 /**
	  * Two words separated by a space, unlike TEXTIMAGE_ON above, whose value keeps the
	  * underscore.
	  */
	 String LOG_ON ="LOG ON";
	String NAME ="NAME";	 
	String FILENAME ="FILENAME";	 
	String SIZE ="SIZE";	 
	String EXTENT ="EXTENT";	 
	String MINIMUM ="MINIMUM";	 
	String MANAGEMENT ="MANAGEMENT";	
	String GLOBAL ="GLOBAL";
	String AUTOALLOCATE ="AUTOALLOCATE";	
	public static String LOCAL ="LOCAL";	
	String UNIFORM ="UNIFORM";	
	String TEMPFILE ="TEMPFILE";
    /**
     * USING_INDEX, BY_INDEX_NAME and the other multi-word values here each hold single spaces
     * between words, so they compare equal only to text spaced the same way.
     */
    String USING_INDEX = "USING INDEX";
    String BY_INDEX_NAME = "BY INDEX NAME";
    String BY_CREATE_INDEX_STATEMENT = "BY CREATE INDEX STATEMENT";	
    String LOCAL_PARTITIONED = "LOCAL PARTITIONED";
    String GLOBAL_PARTITIONED = "GLOBAL PARTITIONED";
    String GLOBAL_BY_RANGE = "GLOBAL BY RANGE";
    String GLOBAL_HASH_PARTITIONED_BY_QUANTITY = "GLOBAL HASH PARTITIONED BY QUANTITY";
    String GLOBAL_HASH_PARTITIONED_BY_LIST = "GLOBAL HASH PARTITIONED BY LIST";
    String IDENTIFIER = "IDENTIFIER";
    String INTEGER = "INTEGER";
    String K = "K";
    String UNLIMITED ="UNLIMITED";	
    String QUOTA ="QUOTA";	 
    String PROFILE ="PROFILE";	 
    String DATAFILE ="DATAFILE";
    String SYSAUX ="SYSAUX";
    String REUSE ="REUSE";
    String CONTROLFILE ="CONTROLFILE";
    String MAXSIZE ="MAXSIZE";
    String FILEGROWTH ="FILEGROWTH";
	/**
	 * SET also begins SET_NULL and SET_CURRENT_RULES above, which already contain it followed by a
	 * space.
	 */
	String SET ="SET";	 
	String TIME_ZONE ="TIME_ZONE";
	String INTEGRITY ="INTEGRITY";	 
	String CHECKED ="CHECKED";
	String FULL_ACCESS ="FULL ACCESS";	 
	String CURSOR_CLOSE_ON_COMMIT ="CURSOR_CLOSE_ON_COMMIT";
	String CURSOR_DEFAULT ="CURSOR_DEFAULT";
	String AUTO_CLOSE ="AUTO_CLOSE";
	String AUTO_CREATE_STATISTICS ="AUTO_CREATE_STATISTICS";
	String AUTO_SHRINK ="AUTO_SHRINK";
	String AUTO_UPDATE_STATISTICS ="AUTO_UPDATE_STATISTICS";
	String AUTO_UPDATE_STATISTICS_ASYNC ="AUTO_UPDATE_STATISTICS_ASYNC";
	String DATA ="DATA";
	String DEFINITION ="DEFINITION";	
	String ONLY ="ONLY";
	String INITIALLY ="INITIALLY";
	String DEFERRED ="DEFERRED";
	String REFRESH ="REFRESH";
	String MAINTAINED ="MAINTAINED";
	String QUERY ="QUERY";
	String OPTIMIZATION ="OPTIMIZATION";
	String DISTINCT_TYPE ="DISTINCT TYPE";
	String RECURSIVE_TRIGGERS ="RECURSIVE_TRIGGERS";
	String RECOVERY ="RECOVERY";

	/**
	 * Equals ALL + SPACE + PRIVILEGES, both of which exist as separate constants.
	 */
	String ALL_PRIVILEGES ="ALL PRIVILEGES";

	
/*
 * Extended Properties
 * */
	String COMMENTS ="comments";
	
	/*
	 * TSQL
	 */
	
	String sp_grantdbaccess = "sp_grantdbaccess";
	
/*
* extended property	 
*/
	String sp_addextendedproperty = "sp_addextendedproperty";
	
	/**
	 * The sp_ fields break the uppercase constant naming so each field name reads exactly as its
	 * lowercase value; String.equals compares case-sensitively, so text spelled with other
	 * capitals does not match them.
	 */
	String sp_grantlogin = "sp_grantlogin";
	String sp_defaultdb = "sp_defaultdb";
	String sp_defaultlanguage = "sp_defaultlanguage";
	String sp_addlogin = "sp_addlogin";
String sp_addrole = "sp_addrole";
String sp_addrolemember = "sp_addrolemember";
String sp_addapprole = "sp_addapprole";

	String APPLICATION = "APPLICATION";
	String PASSWORD = "PASSWORD";
	String DEFAULT_SCHEMA = "DEFAULT_SCHEMA";
	
	String sp_bindrule = "sp_bindrule";
	String sp_bindefault = "sp_bindefault";
	String sp_settriggerorder = "sp_settriggerorder";
	String sp_addtype = "sp_addtype";
	
	String PROPAGATE = "PROPAGATE";	
	String IMMEDIATE= "IMMEDIATE";
	
	String DISKGROUP = "DISKGROUP";
	String NORMAL = "NORMAL";
	String REDUNDANCY = "REDUNDANCY";
	String FAILGROUP = "FAILGROUP";
	String DISK = "DISK";	
	
	String NOFORCE= "NOFORCE";
	String DATABASE_PARTITION_GROUP = "DATABASE PARTITION GROUP";	
	String REF= "REF";
	String CAST= "CAST";
	/**
	 * The parentheses belong to the value, so it is appended without OPEN_BRACKET or CLOSE_BRACKET
	 * around it; adding those would double the brackets. REF_AS_SOURCE below follows the same
	 * form.
	 */
	String SOURCE_AS_REF= "(SOURCE AS REF)";
	String REF_AS_SOURCE= "(REF AS SOURCE)";
	String INLINE= "INLINE";
	String LENGTH= "LENGTH";
	String METHOD= "METHOD";
	/**
	 * Equals AS + SPACE + LOCATOR; only the phrase form is declared, there is no separate LOCATOR
	 * field.
	 */
	String AS_LOCATOR= "AS LOCATOR";
	String SPECIFIC= "SPECIFIC";
	String SQL= "SQL";
	String FEDERATED= "FEDERATED";
	String NOT_FEDERATED= "NOT FEDERATED";
	String DETERMINISTIC= "DETERMINISTIC";
	String PARALLEL_ENABLE= "PARALLEL_ENABLE";
	String PIPELINED= "PIPELINED";
	/**
	 * Equals PIPELINED + SPACE + USING, and AGGREGATE_USING below follows the same pattern.
	 */
	String PIPELINED_USING= "PIPELINED USING";
	String AGGREGATE_USING= "AGGREGATE USING";
	String ACTION= "ACTION";
	String CONTAINS= "CONTAINS";
	String STYLE= "STYLE";
	String FENCED= "FENCED";
	String NOT_FENCED= "NOT FENCED";
	String INPUT= "INPUT";
	String SCRATCHPAD= "SCRATCHPAD";
	String CALL= "CALL";
	String DISALLOW= "DISALLOW";
	String TRANSFORM= "TRANSFORM";
	String INHERIT= "INHERIT";
	String PRIVILEGES= "PRIVILEGES";
	String MODE= "MODE";
	String DB2SQL= "DB2SQL";
	String UNCHECKED= "UNCHECKED";
	String DBINFO= "DBINFO";
	String SCHEME= "SCHEME";
	String XML= "XML";
	String XMLSCHEMA= "XMLSCHEMA";
	String XMLTYPE= "XMLTYPE";
	String COLLECTION= "COLLECTION";	
	
	//Index Constants
	String ALLOW_ROW_LOCKS= "ALLOW_ROW_LOCKS";
	String ALLOW_PAGE_LOCKS= "ALLOW_PAGE_LOCKS";
	String DROP_EXISTING= "DROP_EXISTING";
	String MAXDOP= "MAXDOP";
	String INCLUDE= "INCLUDE";

	String INSERT= "INSERT";
	String AFTER= "AFTER";
	String BEFORE= "BEFORE";
	String EACH= "EACH";
	
	String NEXTVAL= "NEXTVAL";
	String AUTOMATIC= "AUTOMATIC";
	

	String DBPATH ="DBPATH";
	
	/**
	 * The dot between package and procedure sits inside the value, so no DOT is added. The
	 * lowercase keys that follow, object_schema to regexp_match_parameter, read as argument names;
	 * joined with ASSIGN_SIGN they form text like policy_name => 'P1'.
	 */
	String DBMS_REDACT_ADD_POLICY = "DBMS_REDACT.ADD_POLICY";
	String DBMS_REDACT_ALTER_POLICY = "DBMS_REDACT.ALTER_POLICY";
	String OBJECT_SCHEMA ="object_schema";
	String OBJECT_NAME ="object_name";
	String POLICY_NAME ="policy_name";
	String COLUMN_NAME ="column_name";
	/**
	 * Unlike its lowercase neighbours, COLUMNS is uppercase, and it differs from COLUMN_NAME in
	 * both case and wording.
	 */
	String COLUMNS ="COLUMNS";
	String FUNCTION_TYPE ="function_type";
	
	String FUNCTION_PARAMETERS = "function_parameters";
	String EXPRESSION = "expression";
	String REGEXP_PATTERN = "regexp_pattern";
	String REGEXP_REPLACE_STRING = "regexp_replace_string";
	String REGEXP_POSITION = "regexp_position";
	String REGEXP_OCCURRENCE = "regexp_occurrence";
	String REGEXP_MATCH_PARAMETER = "regexp_match_parameter";
	
	/**
	 * A two-character String, so it joins text directly, with no char-addition trap. It differs
	 * from COLUMN_EQUAL_SIGN below, which holds ':='; each field writes only its own operator.
	 */
	String ASSIGN_SIGN="=>";
	
	String DBMS_REDACT_NONE="DBMS_REDACT.NONE";
	String DBMS_REDACT_FULL="DBMS_REDACT.FULL";
	String DBMS_REDACT_PARTIAL="DBMS_REDACT.PARTIAL";
	String DBMS_REDACT_RANDOM="DBMS_REDACT.RANDOM";
	String DBMS_REDACT_REGEXP="DBMS_REDACT.REGEXP";

	/**
	 * Uppercase words, not Java booleans. Boolean.parseBoolean ignores case, so parseBoolean(TRUE)
	 * returns true, while TRUE.equals("true") is false.
	 */
	String TRUE="TRUE";
	String FALSE="FALSE";
	 /**
	  * Differs from ENABLE only in case, so equals tells the two apart and equalsIgnoreCase does
	  * not.
	  */
	 String RP_ENABLE = "enable";
	
	/**
	 * Dotted procedure names, like the ones above; the lowercase keys near them, such as
	 * sensitive_type, user_comment, schema_name and table_name, are plain text that reads as
	 * named-argument keys.
	 */
	String DBMS_TSDP_MANAGE_ADD_SENSITIVE_TYPE = "DBMS_TSDP_MANAGE.ADD_SENSITIVE_TYPE";
	String SENSITIVE_TYPE = "sensitive_type";
	String USER_COMMENT = "user_comment";
	String DBMS_TSDP_MANAGE_ADD_SENSITIVE_COLUMN = "DBMS_TSDP_MANAGE.ADD_SENSITIVE_COLUMN";
	String SCHEMA_NAME = "schema_name";
	String TABLE_NAME = "table_name";

	String DBMS_TSDP_PROTECT_ENABLE_PROTECTION_TYPE = "DBMS_TSDP_PROTECT.ENABLE_PROTECTION_TYPE";
	/**
	 * DECLARE begins a block, and the value holds only the keyword; any spacing or line break
	 * after it must be added by the caller.
	 */
	String DECLARE = "DECLARE";
	
	String REDACT_FEATURE_OPTIONS = "redact_feature_options";
	String DBMS_TSDP_PROTECT_FEATURE_OPTIONS = "DBMS_TSDP_PROTECT.FEATURE_OPTIONS";
	
	String POLICY_CONDITIONS = "policy_conditions";
	String DBMS_TSDP_PROTECT_POLICY_CONDITIONS = "DBMS_TSDP_PROTECT.POLICY_CONDITIONS";
	
	/**
	 * The two-character assignment operator as a String; it is distinct from EQUAL, a single char,
	 * and from ASSIGN_SIGN above.
	 */
	String COLUMN_EQUAL_SIGN=":=";
	
	String DBMS_TSDP_PROTECT_DATATYPE = "DBMS_TSDP_PROTECT.DATATYPE";
	String DBMS_TSDP_PROTECT_LENGTH = "DBMS_TSDP_PROTECT.LENGTH";
	String DBMS_TSDP_PROTECT_PARENT_SCHEMA = "DBMS_TSDP_PROTECT.PARENT_SCHEMA";
	
	String DBMS_TSDP_PROTECT_PARENT_TABLE = "DBMS_TSDP_PROTECT.PARENT_TABLE";
	String DBMS_TSDP_PROTECT_ADD_POLICY = "DBMS_TSDP_PROTECT.ADD_POLICY";
	String DBMS_TSDP_PROTECT_ALTER_POLICY = "DBMS_TSDP_PROTECT.ALTER_POLICY";
	String DBMS_TSDP_PROTECT_REDACT = "DBMS_TSDP_PROTECT.REDACT";
	String DBMS_TSDP_PROTECT_ASSOCIATE_POLICY = "DBMS_TSDP_PROTECT.ASSOCIATE_POLICY";
	String ASSOCIATE = "associate";
	
	/**
	 * One value joining two words with a space, while the underscore between the last two words
	 * stays part of the keyword.
	 */
	String PRAGMA_AUTONOMOUS_TRANSACTION = "PRAGMA AUTONOMOUS_TRANSACTION";
	
	/**
	 * Dotted names like the other procedure calls; the p_ constants below are lowercase keys that,
	 * followed by ASSIGN_SIGN, produce text of the form p_schema => 'HR'.
	 */
	String ORDS_ENABLE_SCHEMA = "ORDS.ENABLE_SCHEMA";
	String ORDS_ENABLE_OBJECT = "ORDS.ENABLE_OBJECT";
	String P_ENABLED = "p_enabled";
	String P_SCHEMA = "p_schema";
	String P_OBJECT = "p_object";

	String P_OBJECT_TYPE = "p_object_type";
	String P_OBJECT_ALIAS = "p_object_alias";
	String P_AUTO_REST_AUTH = "p_auto_rest_auth";
	String P_URL_MAPPING_TYPE = "p_url_mapping_type";
	String P_URL_MAPPING_PATTERN = "p_url_mapping_pattern";
	
	/**
	 * Uppercase, with its underscore kept, unlike the lowercase p_ keys just above.
	 */
	String BASE_PATH="BASE_PATH";
	String ORDS_DROP_REST_FOR_SCHEMA = "ORDS.DROP_REST_FOR_SCHEMA";
	
	/**
	 * The values here are camel-case, unlike the rest of the interface, so String.equals matches
	 * them only against text with the same capitals, e.g. hiveName but not HIVENAME.
	 */
	String HIVE_NAME= "hiveName";
	String HIVE_SCHEMA= "hiveSchema";
	String HIVE_PART_COLS= "hivePartCols";
	String HIVE_PART_COLS_ID= "hivePartColsID";
	/**
	 * Two words separated by a space despite the underscore in the field name; COMMIT_SCN below
	 * follows the same pattern.
	 */
	String OBJECT_ID= "OBJECT ID";
	String COMMIT_SCN= "COMMIT SCN";
}
