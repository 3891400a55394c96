package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;

/**
 * Mappings from JDBC column types to Java classes
 * 
 */
public enum JDBCType {

  /**
   * Return a number using {@link java.math.BigDecimal} to preserve precision.
   */
	BINARY_DOUBLE("BINARY_DOUBLE", BigDecimal.class),
	
  /**
   * @see #BINARY_DOUBLE
   */
  BINARY_FLOAT("BINARY_FLOAT", BigDecimal.class),
	/**
	 * Lookups match on the databaseType string, not on the constant name; e.g. LONGNVARCHAR is
	 * found by "LONG NVARCHAR".
	 */
	BLOB("BLOB", InputStream.class),
	BOOLEAN("BOOLEAN", Boolean.class),
	CHAR("CHAR", String.class),
	CLOB("CLOB", Reader.class),
	DATE("DATE", Timestamp.class),
	
  /**
   * @see #BINARY_DOUBLE
   */
	DECIMAL("DECIMAL", BigDecimal.class),

  /**
   * @see #BINARY_DOUBLE
   */
	DOUBLE("DOUBLE", BigDecimal.class),
	
  /**
   * @see #BINARY_DOUBLE
   */
  FLOAT("FLOAT", BigDecimal.class),
  
  /**
   * INTEGER maps to BigInteger, unlike the other numeric types, which map to BigDecimal.
   */
  INTEGER("INTEGER", BigInteger.class),
	LONGNVARCHAR("LONG NVARCHAR", String.class),
	LONGVARCHAR("LONG VARCHAR", String.class),
	NCHAR("NCHAR", String.class),
	NCLOB("NCLOB", Reader.class),
	NUMBER("NUMBER", BigDecimal.class),

  /**
   * @see #BINARY_DOUBLE
   */
  NUMERIC("NUMERIC", BigDecimal.class),
	NVARCHAR("NVARCHAR", String.class),
	NVARCHAR2("NVARCHAR2", String.class),
	RAW("RAW", byte[].class),
	REF("REF CURSOR", ResultSet.class),
	ROWID("ROWID", RowId.class),
	TIME("TIME", Timestamp.class),
	TIMESTAMP("TIMESTAMP", Timestamp.class),
	TIMESTAMPLTZ("TIMESTAMP WITH LOCAL TIME ZONE", Timestamp.class),
	TIMESTAMPTZ("TIMESTAMP WITH TIME ZONE", Timestamp.class),
	VARCHAR("VARCHAR", String.class),
	VARCHAR2("VARCHAR2", String.class),
	INTERVALDS("INTERVAL DAY TO SECOND", INTERVALDS.class),
	INTERVALYM("INTERVAL YEAR TO MONTH", INTERVALYM.class),
	;
	private final String databaseType;
	private final Class<?> javaType;
	
	private JDBCType(String databaseType, Class<?> javaType) {
		this.databaseType = databaseType;
		this.javaType = javaType;
	}

	/**
	 * Keyed by databaseType. Each key must be upper-case with single spaces, because javaType
	 * normalises its input to that form before the lookup.
	 */
	private static final Map<String, Class<?>> TYPE_MAPPINGS;

	static {
		final ImmutableMap.Builder<String, Class<?>> typeMappings = Immutables.maps().builder();
		for (final JDBCType type : values()) {
			typeMappings.add(type.databaseType, type.javaType);
		}
		TYPE_MAPPINGS = typeMappings.build();
	}

	/**
	 * The Java type for the Oracle database type
	 * 
	 * @param databaseType
	 *            The name of the Oracle database type, possibly with
	 *            attributes (e.g. size) in parentheses
	 * @return The Java type, or null if not known
	 */
	public static Class<?> javaType(String databaseType) {
		// clean up data base type, e.g. VARCHAR2 (1, CHAR) should be VARCHAR2;
		databaseType = databaseType.replaceAll("[(][^(]*[)]", " ");
		// Collapses the spaces left after removing the parentheses, e.g. "timestamp(6) with time
		// zone" becomes "timestamp with time zone". A null argument throws NullPointerException.
		databaseType = databaseType.replaceAll("\\s+", " ").trim();

		// Unknown types return null, e.g. "XMLTYPE".
		return TYPE_MAPPINGS.get(databaseType.toUpperCase());
	}

}
