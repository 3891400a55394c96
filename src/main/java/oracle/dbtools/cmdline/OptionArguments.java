/*
 * Holds shared argument descriptors for typed option values, plus the names those descriptors
 * carry. Each descriptor is built once, when the class loads.
 */
package oracle.dbtools.cmdline;

import oracle.dbtools.cmdline.CommandLineInterface.Argument;
import oracle.dbtools.cmdline.CommandLineInterface.Argument.Type;

public abstract class OptionArguments {
	public static final String BOOLEAN_ARGUMENT = "boolean";
	public static final String INT_ARGUMENT = "int";
	public static final String FILE_ARGUMENT = "file";
	public static final String FOLDER_ARGUMENT = "folder";
	public static final String LIST_ARGUMENT = "list";
	public static final String PATH_ARGUMENT = "path";
	public static final String STRING_ARGUMENT = "string";
	public static final String URI_ARGUMENT = "uri";
	public static final String URL_ARGUMENT = "url";

	/**
	 * A private constructor on an abstract class means no instance can be made and no outside
	 * class can extend it.
	 */
	private OptionArguments() {
		
	}
	
	public static final Argument	BOOLEAN		= Argument.builder(BOOLEAN_ARGUMENT).type(Type.BOOLEAN).build();
	public static final Argument	INT			= Argument.builder(INT_ARGUMENT).type(Type.INTEGER).build();
	public static final Argument	FILE		= Argument.builder(FILE_ARGUMENT).type(Type.FILE).build();
	public static final Argument	FOLDER		= Argument.builder(FOLDER_ARGUMENT).type(Type.DIRECTORY).build();
	/**
	 * LIST carries the string name rather than list, and only its array flag sets it apart from
	 * STRING.
	 */
	public static final Argument	LIST		= Argument.builder(STRING_ARGUMENT).isArray(true).build();
	public static final Argument	PATH		= Argument.builder(PATH_ARGUMENT).type(Type.CONTEXT_PATH).build();
	public static final Argument	STRING		= Argument.builder(STRING_ARGUMENT).build();
	public static final Argument	URI			= Argument.builder(URI_ARGUMENT).type(Type.URI).build();
	public static final Argument	URL			= Argument.builder(URL_ARGUMENT).type(Type.URL).build();
	/**
	 * DB_URL shares the url name with URL, and GATEWAY_MODE and DB_POOL share string; only the
	 * Type sets each apart. PID is built exactly as INT, so not even the type tells those two
	 * apart.
	 */
	public static final Argument	DB_URL		= Argument.builder(URL_ARGUMENT).type(Type.DB_URL).build();
	public static final Argument	GATEWAY_MODE = Argument.builder(STRING_ARGUMENT).type(Type.GATEWAY_MODE).build();
	public static final Argument	DB_POOL 	= Argument.builder(STRING_ARGUMENT).type(Type.DB_POOL).build();
	public static final Argument	PID 		= Argument.builder(INT_ARGUMENT).type(Type.INTEGER).build();
}
