/*
 * Looks up localized text for the standalone server in one ResourceBundle, loaded once for the
 * JVM's default locale when the class initializes, and builds TranslatableMessage objects that
 * carry a key for later rendering. The static entry points getString, get, format and getInteger
 * all forward to the single INSTANCE, whose methods read m_bundle. A missing key yields the key
 * wrapped in exclamation marks instead of an exception, except in getInteger, which then fails to
 * parse that marker. The settings classes use the from methods to attach descriptions without
 * reading the bundle themselves.
 */
package oracle.dbtools.standalone;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

public class StandaloneMessages {
	/**
	 * Each constant's value is its own name and serves as the key in the bundle; changing a value
	 * without the matching bundle entry makes lookups return the !KEY! marker.
	 */
	public static final String ERR_HOST_PORT_IN_USE = "ERR_HOST_PORT_IN_USE";//$NON-NLS-1$
	public static final String APEX_IMAGES_FOLDER = "APEX_IMAGES_FOLDER"; //$NON-NLS-1$
	public static final String ERR_PATH_NOT_DIR = "ERR_PATH_NOT_DIR"; //$NON-NLS-1$
	public static final String OPTION_MONGO = "OPTION_MONGO"; //$NON-NLS-1$
	public static final String STANDALONE_TITLE = "STANDALONE_TITLE"; //$NON-NLS-1$

	public static final String HTTPS_PORT="HTTPS_PORT";//$NON-NLS-1$
	/**
	 * Used by StandaloneSettings as the description of standalone.https.cert, while
	 * SSL_CERT_KEY_PATH describes standalone.https.cert.key and HTTPS_HOSTNAME describes
	 * standalone.https.host.
	 */
	public static final String SSL_CERT_PATH="SSL_CERT_PATH";//$NON-NLS-1$
	public static final String ERR_READING_CERTIFICATE="ERR_READING_CERTIFICATE";//$NON-NLS-1$
	public static final String ENTERUSERNAME="ENTERUSERNAME";//$NON-NLS-1$
	
	public static final String ERR_APEX_IMAGES_FLDR_NOT_VALID = "ERR_APEX_IMAGES_FLDR_NOT_VALID"; //$NON-NLS-1$
	public static final String APEX_IMAGES = "APEX_IMAGES"; //$NON-NLS-1$
	/**
	 * Describes mongo.access.log in MongoSettings; MONGO_ENABLED, MONGO_HOST, MONGO_PORT,
	 * MONGO_IDLE_TIMEOUT and MONGO_OP_TIMEOUT describe the other Mongo settings.
	 */
	public static final String MONGO_ACCESS_LOG="MONGO_ACCESS_LOG";  //$NON-NLS-1$
	public static final String ERR_MULTI_PORTS = "ERR_MULTI_PORTS"; //$NON-NLS-1$
	public static final String STANDALONE="STANDALONE"; //$NON-NLS-1$

	public static final String ERR_PORT_NUMBER = "ERR_PORT_NUMBER"; //$NON-NLS-1$
	
	public static final String IMAGES_CONTEXT_PATH = "IMAGES_CONTEXT_PATH"; //$NON-NLS-1$
	//Exit Option
	public static final String OPTION_EXIT="OPTION_EXIT";  //$NON-NLS-1$
	public static final String ERR_COULD_NOT_START = "ERR_COULD_NOT_START"; //$NON-NLS-1$
	// SSL
	public static final String SSL_HOSTNAME = "SSL_HOSTNAME"; //$NON-NLS-1$
	
	//Enable cdn
	public static final String OPTION_CDN="OPTION_CDN"; 
	public static final String OPTION_HTTP = "OPTION_HTTP"; //$NON-NLS-1$
	/**
	 * Describes standalone.access.log; APEX_IMAGES and IMAGES_CONTEXT_PATH likewise describe the
	 * static path settings.
	 */
	public static final String ACCESS_LOG="ACCESS_LOG";  //$NON-NLS-1$
	public static final String ERR_PATH_INVALID_NOT_EXIST = "ERR_PATH_INVALID_NOT_EXIST"; //$NON-NLS-1$
	public static final String PROMPT_HTTP_PORT = "PROMPT_HTTP_PORT"; //$NON-NLS-1$
	
	public static final String PROMPT_DOC_ROOT = "PROMPT_DOC_ROOT"; //$NON-NLS-1$
	//error creating in memory key store
	public static final String ERR_CREATING_INMEM_JKS="ERR_CREATING_INMEM_JKS";//$NON-NLS-1$
	public static final String SSL_CERT="SSL_CERT";//$NON-NLS-1$
	public static final String CONTEXT_PATH="CONTEXT_PATH";//$NON-NLS-1$
	public static final String MODIFYUSER="MODIFYUSER";//$NON-NLS-1$
	public static final String PASSWORDCONFIRM="PASSWORDCONFIRM";//$NON-NLS-1$
	public static final String PROMPT_APEX_IMAGES = "PROMPT_APEX_IMAGES"; //$NON-NLS-1$
	public static final String PARAMETERFILE="PARAMETERFILE";  //$NON-NLS-1$
	public static final String ERR_PORT_IN_USE = "ERR_PORT_IN_USE"; //$NON-NLS-1$
	//password
	public static final String PASSWORDMAKEUP="PASSWORDMAKEUP";//$NON-NLS-1$
	//password do not match
	public static final String PASSWORDDONOTMATCH="PASSWORDDONOTMATCH"; //$NON-NLS-1$
	
	public static final String SSL_CERT_KEY = "SSL_CERT_KEY"; //$NON-NLS-1$
	public static final String ENTERPASSWORD="ENTERPASSWORD"; //$NON-NLS-1$
	public static final String PROMPT_STANDALONE_MODE = "PROMPT_STANDALONE_MODE"; //$NON-NLS-1$
	//Skip
	public static final String OPTION_SKIP="OPTION_SKIP";//$NON-NLS-1$
	public static final String PROMPT_SSL_CERT = "PROMPT_SSL_CERT"; //$NON-NLS-1$
	public static final String PROMPT_PROTOCOL = "PROMPT_PROTOCOL"; //$NON-NLS-1$
	public static final String SECURE_PORT="SECURE_PORT"; //$NON-NLS-1$
	
	//Roles
	public static final String ROLES="ROLES"; //$NON-NLS-1$
	
	
	public static final String PROMPT_SSL_HOST = "PROMPT_SSL_HOST"; //$NON-NLS-1$
	public static final String PROMPT_SSL_CERT_TYPE = "PROMPT_SSL_CERT_TYPE"; //$NON-NLS-1$
	public static final String ERR_CERT_KEY_NOT_EXIST = "ERR_CERT_KEY_NOT_EXIST";//$NON-NLS-1$
	public static final String HTTPS_HOSTNAME="HTTPS_HOSTNAME";//$NON-NLS-1$
	
	public static final String OPTION_MY_SSL_CERT="OPTION_MY_SSL_CERT";  //$NON-NLS-1$
	public static final String DOC_ROOT="DOC_ROOT";//$NON-NLS-1$
	public static final String MONGO_IDLE_TIMEOUT="MONGO_IDLE_TIMEOUT";//$NON-NLS-1$
	public static final String CREATEDUSER="CREATEDUSER";  //$NON-NLS-1$
	//location
	public static final String CONFIG_FOLDER="CONFIG_FOLDER"; //$NON-NLS-1$
	
	
	public static final String ERR_HOST_UNKNOWN="ERR_HOST_UNKNOWN";//$NON-NLS-1$
	public static final String PROMPT_APEX_IMAGES_TRANSMIT = "PROMPT_APEX_IMAGES_TRANSMIT"; //$NON-NLS-1$
	public static final String STOP_TIMEOUT = "STOP_TIMEOUT"; //$NON-NLS-1$
	public static final String OPTION_HTTPS = "OPTION_HTTPS"; //$NON-NLS-1$
	public static final String ERR_APEX_FLDR_NOT_EXIST = "ERR_APEX_FLDR_NOT_EXIST"; //$NON-NLS-1$
	//Hosts
	public static final String BIND_HOSTS="BIND_HOSTS"; //$NON-NLS-1$
	public static final String ERR_GENERATING_SELF_SIGNED_CERTIFICATE="ERR_GENERATING_SELF_SIGNED_CERTIFICATE";//$NON-NLS-1$
	public static final String HTTP_PORT="HTTP_PORT";//$NON-NLS-1$
	public static final String ERR_CERT_NOT_EXIST="ERR_CERT_NOT_EXIST";//$NON-NLS-1$
	public static final String ERR_CERT_OR_KEY_NOT_PROVIDED="ERR_CERT_OR_KEY_NOT_PROVIDED";//$NON-NLS-1$
	public static final String ERR_READING_PRIVATE_KEY="ERR_READING_PRIVATE_KEY";//$NON-NLS-1$
	public static final String SSL_CERT_KEY_PATH="SSL_CERT_KEY_PATH";//$NON-NLS-1$
	
	public static final String ERR_BAD_JETTY_CONFIG = "ERR_BAD_JETTY_CONFIG"; //$NON-NLS-1$
	public static final String PROMPT_SCHEME_TYPE = "PROMPT_SCHEME_TYPE"; //$NON-NLS-1$
	public static final String MONGO_PORT = "MONGO_PORT"; //$NON-NLS-1$
	public static final String INFO_CONFIG_NOT_EXIST="INFO_CONFIG_NOT_EXIST"; //$NON-NLS-1$
	public static final String OPTION_SELF_SIGNED_CERT="OPTION_SELF_SIGNED_CERT";  //$NON-NLS-1$
	public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE"; //$NON-NLS-1$
	public static final String NEEDCONSOLE="NEEDCONSOLE";//$NON-NLS-1$
	public static final String ERR_FILE_NOT_READABLE = "ERR_FILE_NOT_READABLE"; //$NON-NLS-1$
	// The location/folder to place the mongo access log
	public static final String MONGO_ACCESS_LOG_LOCATION = "MONGO_ACCESS_LOG_LOCATION"; //$NON-NLS-1$
	public static final String MONGO_HOST = "MONGO_HOST"; //$NON-NLS-1$
	public static final String OPTION_APEX_IMAGES = "OPTION_APEX_IMAGES"; //$NON-NLS-1$
	public static final String MONGO_ENABLED=	 "MONGO_ENABLED";  //$NON-NLS-1$
	public static final String ERR_REQUIRED_VALUE = "ERR_REQUIRED_VALUE"; //$NON-NLS-1$
	// SSL
	public static final String PROMPT_CERTIFICATE_TYPE = "PROMPT_CERTIFICATE_TYPE"; //$NON-NLS-1$
	public static final String ERR_ACCESS_LOG_FOLDER_INVALID = "ERR_ACCESS_LOG_FOLDER_INVALID";  //$NON-NLS-1$
	public static final String PROMPT_MONGO_PORT = "PROMPT_MONGO_PORT"; //$NON-NLS-1$
	public static final String MONGO_OP_TIMEOUT="MONGO_OP_TIMEOUT";//$NON-NLS-1$
	//username
	public static final String USER="USER";//$NON-NLS-1$
	public static final String OPTION_CONFIGURE_STANDALONE = "OPTION_CONFIGURE_STANDALONE"; //$NON-NLS-1$
	public static final String ERR_ENCRYPTED_KEY="ERR_ENCRYPTED_KEY";//$NON-NLS-1$
	//SSL
	public static final String PROMPT_SSL_CERT_KEY = "PROMPT_SSL_CERT_KEY"; //$NON-NLS-1$
	public static final String PARAMETERFILE_2="PARAMETERFILE_2";//$NON-NLS-1$
	public static final String IP_ADDRESSES = "IP_ADDRESSES";  //$NON-NLS-1$
	// The key file is not in valid format.
	public static final String ERR_INVALID_KEY="ERR_INVALID_KEY";//$NON-NLS-1$
	public static final String PROMPT_HTTPS_PORT = "PROMPT_HTTPS_PORT"; //$NON-NLS-1$
	public static final String PROMPT_STANDALONE_CONFIG_ONLY="PROMPT_STANDALONE_CONFIG_ONLY";//$NON-NLS-1$
	public static final String ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE="ERR_ACCESS_LOG_FOLDER_NOT_WRITABLE";//$NON-NLS-1$
	public static final String OPTION_START_STANDALONE = "OPTION_START_STANDALONE"; //$NON-NLS-1$
	/**
	 * Base name for ResourceBundle.getBundle, which tries this name plus locale suffixes such as
	 * _fr before falling back to the base bundle.
	 */
	private final static String BUNDLE_NAME = "oracle.dbtools.standalone.StandaloneMessages"; //$NON-NLS-1$
	/**
	 * Created during class initialization; if no bundle for the base name can be found,
	 * ResourceBundle.getBundle throws MissingResourceException and the class fails to initialize.
	 */
	private final static StandaloneMessages INSTANCE = new StandaloneMessages();
	/**
	 * Fixed at construction, so a later Locale.setDefault does not change which texts getString,
	 * format and getInteger return.
	 */
	private final ResourceBundle m_bundle;

	private StandaloneMessages(){
		m_bundle = getBundle(Locale.getDefault());
	}
	/**
	 * Same as the varargs form with an empty argument array.
	 */
	public static TranslatableMessage from(String messageId){
		return from(messageId,new Object[0]);
	}
	/**
	 * Does not read m_bundle; it only packages this class, the key and the arguments into a
	 * TranslatableMessage, so an unknown key is not detected here.
	 */
	public static TranslatableMessage from(String messageId,Object... arguments){
		return new TranslatableMessage(StandaloneMessages.class,messageId,"",arguments);
	}	
	/**
	 * Falls back to '!' + key + '!' so a missing entry shows up in output, e.g. key FOO gives
	 * "!FOO!"; the char operand joins the String as text, not as a number.
	 */
	protected String getStringImpl(String key){
		try{
			return m_bundle.getString(key);
		}
		catch(MissingResourceException e){
			return '!' + key + '!';
		}
	}
	public static String getString(String key){
		return INSTANCE.getStringImpl(key);
	}
	public static String get(String key){
		return StandaloneMessages.getString(key);
	}
	/**
	 * MessageFormat fills {0}, {1} placeholders, e.g. a text "Port {0} in use" with argument 8080
	 * gives "Port 8,080 in use" in an English locale; single quotes in bundle text must be doubled
	 * or they start a quoted section.
	 */
	protected String formatImpl(String key,Object... arguments){
		try{
			return MessageFormat.format(m_bundle.getString(key),arguments);
		}
		catch(MissingResourceException e){
			// A missing key returns the marker and drops the arguments; a malformed pattern is not
			// caught here, and MessageFormat's IllegalArgumentException reaches the caller.
			return '!' + key + '!';
		}
	}
	public static String format(String key,Object... arguments){
		return INSTANCE.formatImpl(key,arguments);
	}
	/**
	 * Reads the text through getStringImpl, so it shares the missing-key marker, and turns it into
	 * a number in one of two ways.
	 */
	public final Integer getIntegerImpl(String key){
		String s=getStringImpl(key);
		// A single letter is returned as its char code, e.g. "Y" gives 89; Character.isLetter also
		// accepts non-ASCII letters.
		if(s.length() == 1 && Character.isLetter(s.charAt(0))){
        	return Integer.valueOf(s.charAt(0));
        }
		// Otherwise the text must be a decimal integer: "27017" gives 27017, while the "!KEY!"
		// marker or any other text throws NumberFormatException.
		return Integer.valueOf(s);
	}
	public static Integer getInteger(String key){
		return INSTANCE.getIntegerImpl(key);
	}
	/**
	 * A null locale falls back to the JVM default, and loading through StandaloneMessages' class
	 * loader limits lookup to bundles visible to it; ResourceBundle caches loaded bundles, so
	 * repeated calls are cheap.
	 */
	public static ResourceBundle getBundle(Locale locale){
		return ResourceBundle.getBundle(BUNDLE_NAME,locale == null ? Locale.getDefault() : locale,StandaloneMessages.class.getClassLoader());
	}
	/**
	 * Returns the default-locale bundle chosen at class initialization rather than loading one for
	 * the current default.
	 */
	public static ResourceBundle getBundle(){
		return INSTANCE.m_bundle;
	}
}
