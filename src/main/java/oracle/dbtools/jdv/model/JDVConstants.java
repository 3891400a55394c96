/*
 * Holds string constants whose values each equal their own field names, gathered in an interface
 * so that classes can share them by implementing it or by static import.
 */
package oracle.dbtools.jdv.model;

/**
 * The values are compile-time constant strings, so the compiler inlines them into code that reads
 * them; changing a value means recompiling every class that uses it.
 */
public interface JDVConstants {

	/**
	 * Fields of an interface are implicitly public, static and final, so the modifiers written on
	 * each field add nothing.
	 */
	public static final String VIEW_OWNER = "VIEW_OWNER";
	public static final String VIEW_NAME = "VIEW_NAME";
	public static final String JSON_COLUMN_NAME = "JSON_COLUMN_NAME";
	public static final String ROOT_TABLE_NAME = "ROOT_TABLE_NAME";
	public static final String ROOT_TABLE_OWNER = "ROOT_TABLE_OWNER";
	public static final String ALLOW_INSERT = "ALLOW_INSERT"; 
	public static final String ALLOW_UPDATE = "ALLOW_UPDATE";
	public static final String ALLOW_DELETE = "ALLOW_DELETE";
	public static final String READ_ONLY = "READ_ONLY";
	public static final String JSON_SCHEMA = "JSON_SCHEMA";
	public static final String STATUS = "STATUS";	
	public static final String TABLE_OWNER = "TABLE_OWNER";
	public static final String TABLE_NAME = "TABLE_NAME";
	public static final String HAS_FLEX_COL = "HAS_FLEX_COL";
	/**
	 * ROOT_TABLE and ROOT_TABLE_NAME are separate keys with different values, so one cannot stand
	 * in for the other.
	 */
	public static final String ROOT_TABLE  = "ROOT_TABLE";
	public static final String TABLE_NUMBER = "TABLE_NUMBER";
	public static final String PARENT_TABLE_NUMBER = "PARENT_TABLE_NUMBER";
	public static final String RELATIONSHIP = "RELATIONSHIP";
	public static final String COLUMN_NAME = "COLUMN_NAME";
	public static final String DATA_TYPE = "DATA_TYPE";
	public static final String LENGTH = "LENGTH";
	public static final String JSON_KEY_NAME = "JSON_KEY_NAME";
	public static final String IS_FLEX_COL = "IS_FLEX_COL";
	public static final String PRIMARY_KEY_POS = "PRIMARY_KEY_POS";
	public static final String ETAG_POS = "ETAG_POS";
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	/**
	 * Being constant expressions, these values can also serve as case labels in a switch on a
	 * String.
	 */
	public static final String LINKTYPE = "LINKTYPE";
	public static final String PKCOLUMNS = "PKCOLUMNS";
	public static final String PKNAME = "PKNAME";
	public static final String FKCOLUMNS = "FKCOLUMNS";
	public static final String FKNAME = "FKNAME";
	public static final String OTHER_FKCOLUMNS = "OTHER_FKCOLUMNS";
	public static final String OTHER_FKNAME = "OTHER_FKNAME";
	public static final String NESTED = "NESTED";
	public static final String NESTEDKEY = "NESTEDKEY";
	public static final String UNNESTED = "UNNESTED";
	public static final String DEFINITION = "DEFINITION";
	public static final String PARENT_TABLE_OWNER = "PARENT_TABLE_OWNER";
	public static final String PARENT_TABLE_NAME = "PARENT_TABLE_NAME";
	public static final String CHILD_TABLE_OWNER = "CHILD_TABLE_OWNER";
	public static final String CHILD_TABLE_NAME = "CHILD_TABLE_NAME";
	public static final String FROM_COLUMN = "FROM_COLUMN";
	public static final String TO_COLUMN = "TO_COLUMN";
	public static final String JOIN_TYPE = "JOIN_TYPE";
	public static final String KEY_NAME = "KEY_NAME";
	public static final String EDITIONABLE = "EDITIONABLE";
	public static final String CHECK = "CHECK";
}
