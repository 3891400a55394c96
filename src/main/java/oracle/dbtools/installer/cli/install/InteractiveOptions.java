/*
 * Holds the single-letter answers that the interactive install prompts accept, and the string keys
 * under which pool, script, connection and password choices are stored in the result maps.
 */
package oracle.dbtools.installer.cli.install;

/**
 * Interactive options/choices keys and values
 */
public class InteractiveOptions {
	// pool name options
	public static final String OPTION_ACCEPT = "A";
	public static final String OPTION_CANCEL = "C";
	public static final String OPTION_CREATE_POOL = "C";
	public static final String OPTION_GENERATE = "G";
	public static final String OPTION_POOL_NAME = "P";
	public static final String OPTION_SPECIFY = "S";
	public static final String OPTION_QUIT = "Q";
	// accept choices
	public static final String CHOICE_ACCEPT = "A";
	public static final String CHOICE_CANCEL = "C";
	public static final String CHOICE_GENERATE = "G";
	public static final String CHOICE_SPECIFY = "S";
	public static final String CHOICE_QUIT = "Q";
	// keys for config
	public static final String CREATE_POOL = "create.pool";
	public static final String GENERATE_SCRIPT = "generate.script";
	public static final String SPECIFY_CONNECTION = "specify.connection";
	public static final String SELECT_POOL_NAME = "select.pool";
	public static final String SCRIPT_FOLDER = "script.folder";
	public static final String SPECIFY_POOL_NAME = "specify.pool";
	public static final String GENERATE_PASSWORD = "generate.password";
	public static final String SPECIFY_PASSWORD = "specify.password";
	public static final String EXIST_PASSWORD = "exist.password";
}
