/*
 * Binds integer and string arrays to callable-statement parameters, choosing the mechanism from
 * the database major version. Below 12, values go in as PL/SQL index tables through
 * setPlsqlIndexTable, and nothing needs releasing. From 12 on, values are put into maps keyed
 * 1..n, turned into Oracle arrays with createOracleArray, and recorded so that close can free
 * them. The static arrays factory makes this choice, and each setter returns the helper so calls
 * can be chained. A caller should keep the helper open until the statement has run, then close it,
 * for example with try-with-resources.
 */
package oracle.dbtools.common.jdbc;

import com.google.common.collect.Iterables;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

/**
 * Utility class for setting JDBC arrays. Databases before version 12 are
 * handled with PL/SQL index tables.
 *
 */
public abstract class JDBCArrays implements AutoCloseable {
	/**
	 * Shared by both subclasses, which cast it to CallableStatement or OracleCallableStatement, so
	 * every getter and setter needs a callable Oracle statement or fails with ClassCastException.
	 */
	protected final Statement stmt;
	
	/**
	 * Collection type that the 12+ path uses for every number array.
	 */
	private static final String DBMS_NUMBER_ARRAY_TYPE = "SYS.DBMS_SQL.NUMBER_TABLE";
	
	/**
	 * Threshold checked in arrays: major version 11 gives index tables, while 12 and above give
	 * JDBC arrays.
	 */
	private static final int JDBC_ARRAY_SUPPORTED_VERSION = 12;

	protected JDBCArrays(Statement stmt) {
		this.stmt = stmt;
	}

	/**
	 * Reads an OUT array parameter from the callable statement and wraps it with its element
	 * class, so it works the same in both subclasses.
	 */
	public <T> JDBCArray<T> getArray(int parameterIndex, Class<T> elementType) throws SQLException {
		Array array = ((CallableStatement)stmt).getArray(parameterIndex);
		return new JDBCArray<T>(array, elementType);
	}
	
	@Override
	public abstract void close() throws SQLException;
	
	public abstract JDBCArrays setNumberArray(int parameterIndex, int... values) throws SQLException;
	
	public abstract JDBCArrays setStringArray(int parameterIndex, Iterable<String> values) throws SQLException;
	
	public abstract JDBCArrays setStringArray(int parameterIndex, Iterable<String> values, String dbmsType) throws SQLException;
	
	public abstract JDBCArrays setStringArray(int parameterIndex, String... values) throws SQLException;
	
	/**
	 * Map keys are 1-based element positions, and dbmsType selects the collection type through
	 * ArrayType.of.
	 */
	protected abstract JDBCArrays setStringArray(int parameterIndex, Map<Integer, String> values, String dbmsType) throws SQLException;
	
	// static methods
	/**
     * Return a JDBC array from the given callable statement at the given
     * index.
     *
     * @param <T> the JDBC array element type.
     * @param stmt the callable statement.
     * @param parameterIndex the parameter index.
     * @param elementType the array element type.
     * @return a JDBC array containing elements of type T.
     * @throws SQLException if anything goes wrong.
     */
    public static <T> JDBCArray<T> getArray(CallableStatement stmt, int parameterIndex, Class<T> elementType) throws SQLException {
        // Builds a new helper on each call, which costs one metadata lookup. Reading creates no
        // arrays, so the helper is not closed here.
        return arrays(stmt).getArray(parameterIndex, elementType);
    }
	
	/**
	 * Makes one metadata call on the statement's connection to read the database major version
	 * before choosing an implementation.
	 */
	public static JDBCArrays arrays(Statement stmt) throws SQLException {
	    // Check to see if arrays are supported.
	    int majorVersion = stmt.getConnection().getMetaData().getDatabaseMajorVersion();

		if (majorVersion < JDBC_ARRAY_SUPPORTED_VERSION) {
			return new PLSQLIndexTableSupport(stmt);
		}
		return new JDBCArraySupport(stmt);	
	}
	
	/**
	 * Restricts the collection type for string arrays to one of two type names that can be passed
	 * to createOracleArray.
	 */
	private enum ArrayType {
	    OWA_VARCHAR      ("SYS.OWA.VC_ARR"),
        OWA_TEXT_VARCHAR ("OWA_TEXT.VC_ARR");
	    
	    private String arrayType;
	    
        private ArrayType(String arrayType) {
            this.arrayType = arrayType;
	    }
	    
	    public String getType() {
	        return arrayType;
	    }
	    
	    /**
	     * Null or any unrecognised name falls back to OWA_VARCHAR. The match is case-insensitive,
	     * so "owa_text.vc_arr" gives OWA_TEXT_VARCHAR.
	     */
	    static ArrayType of(String arrayType) {
			if (arrayType == null) {
				return OWA_VARCHAR;
			}
	        if (arrayType.equalsIgnoreCase(OWA_TEXT_VARCHAR.arrayType)) {
	            return OWA_TEXT_VARCHAR;
	        }
	        return OWA_VARCHAR;
	    }
	}
	
	/**
	 * Path for databases before 12, which binds plain Java arrays as PL/SQL index tables and
	 * allocates nothing that needs freeing.
	 */
	static class PLSQLIndexTableSupport extends JDBCArrays {

		public PLSQLIndexTableSupport(Statement stmt) {
			super(stmt);
		}

		@Override
		public PLSQLIndexTableSupport setNumberArray(int parameterIndex, int... values) throws SQLException {
			OracleCallableStatement ocs = (OracleCallableStatement)stmt;
			
			// The maximum and current lengths both equal values.length, so the table holds exactly
			// the given values. The element max length is 0 because integers are not a character
			// type.
			ocs.setPlsqlIndexTable(parameterIndex, values, values.length, values.length, OracleTypes.INTEGER, 0);
			return this;
		}

		@Override
		public PLSQLIndexTableSupport setStringArray(int parameterIndex, Iterable<String> values)
				throws SQLException {
		    // Guava's Iterables.size walks the iterable once to size the array, and the copy walks
		    // it again, so values must be iterable more than once.
		    String [] asArray = oracle.dbtools.common.util.Iterables.asArray(values, new String[Iterables.size(values)]);
			return setStringArray(parameterIndex, asArray);
		}

		@Override
		public PLSQLIndexTableSupport setStringArray(int parameterIndex, String... values) throws SQLException {
		    // Bound in place of an empty input so the parameter gets one null element instead of a
		    // null or empty table.
		    String [] EMPTY = { null };

            OracleCallableStatement ocs = (OracleCallableStatement)stmt;
			if (values == null || values.length == 0) {
			    // We don't want the array to be null, but rather a length 1 array with a null in it.
				ocs.setPlsqlIndexTable(parameterIndex, EMPTY, EMPTY.length, EMPTY.length, OracleTypes.VARCHAR, 0);
			} else {
				// The element max length is the longest value, counted in Java chars. For example,
				// {"ab","xyz"} gives 3, while all-null or all-empty input gives 0, which becomes
				// 255.
				int longestString = longestString(values);
				ocs.setPlsqlIndexTable(parameterIndex, values, values.length, values.length, OracleTypes.VARCHAR,
						longestString==0? 255 : longestString);
			}
			return this;
		}

		@Override
		protected PLSQLIndexTableSupport setStringArray(int parameterIndex, Map<Integer, String> values, String dbmsType)
				throws SQLException {
		    // Index tables are bound only from arrays here, so the map-based form is rejected.
		    throw new UnsupportedOperationException();
		}

		private int longestString(String[] values) {
			int maxLength = 0;
			for (String value:values) {
				// Null elements count as length 0.
				int length = value==null? 0 : value.length();
				if (length > maxLength) {
					maxLength = length;
				}
			}
			return maxLength;
		}
		
		@Override
		public void close() {
			// no op
		}

        /**
         * dbmsType is ignored, and the values are always bound as a VARCHAR index table.
         */
        @Override
        public JDBCArrays setStringArray(int parameterIndex, Iterable<String> values, String dbmsType)
                throws SQLException {
            return this.setStringArray(parameterIndex, values);
        }
	}

	/**
	 * Path for version 12 and above, which creates Oracle arrays from position-keyed maps.
	 */
	private static class JDBCArraySupport extends JDBCArrays {
		/**
		 * Every Array this helper has created, kept so close can free them after the statement has
		 * used them.
		 */
		private final List<Array> created = new ArrayList<Array>();
		
		JDBCArraySupport(Statement stmt) {
			super(stmt);
		}
		
		@Override
		public JDBCArraySupport setNumberArray(int parameterIndex, int... values) throws SQLException {
			OracleCallableStatement ocs = (OracleCallableStatement)stmt;
			// Keys carry the positions, so the map's iteration order has no effect. For example,
			// values {7, 9} become {1=7, 2=9}.
			Map<Integer, Integer> vals = new HashMap<Integer, Integer>();

			int c = 1;
			for (int value:values) {
				vals.put(c++, value);
			}
			Array arr = ((OracleConnection)ocs.getConnection()).createOracleArray(DBMS_NUMBER_ARRAY_TYPE, vals);
			created.add(arr);
			// The array is recorded before binding, so it is still freed at close if setArray
			// throws.
			ocs.setArray(parameterIndex, arr);
			return this;
		}

		@Override
		public JDBCArraySupport setStringArray(int parameterIndex, Iterable<String> values)
				throws SQLException {
			int c = 1;
			Map<Integer, String> vals = new HashMap<Integer, String>();

			for (String value:values) {
				vals.put(c++, value);
			}
            // A null dbmsType resolves to OWA_VARCHAR.
            return setStringArray(parameterIndex, vals, null);
		}
		
		@Override
		public JDBCArraySupport setStringArray(int parameterIndex, String... values)
				throws SQLException {       
			// Unlike the pre-12 path, an empty input here binds an empty collection and not a
			// single null element.
			Map<Integer, String> vals = new LinkedHashMap<Integer, String>();

			int c = 1;
            for (String val : values) {
                vals.put(c++, val);
            }
            return setStringArray(parameterIndex, vals, null);
		}
        
        @Override
        protected JDBCArraySupport setStringArray(int parameterIndex, Map<Integer, String> values, String dbmsType)
                throws SQLException {
            OracleCallableStatement ocs = (OracleCallableStatement)stmt;
            // For example, "OWA_TEXT.VC_ARR" selects OWA_TEXT_VARCHAR, and anything else selects
            // SYS.OWA.VC_ARR.
            ArrayType type = ArrayType.of(dbmsType);
            Array arr = ((OracleConnection)ocs.getConnection()).createOracleArray(type.getType(), values);
            created.add(arr);
            ocs.setArray(parameterIndex, arr);
            return this;
        }

		@Override
		public void close() throws SQLException {
			// Frees each created array, skipping null entries.
			for (Array array:created) {
				if (array != null) {
					array.free();
				}
			}
		}

        @Override
        public JDBCArrays setStringArray(int parameterIndex, Iterable<String> values, String dbmsType)
                throws SQLException {
            Map<Integer, String> vals = new LinkedHashMap<Integer, String>();
            
            int c = 1;
            for (String val:values) {
                vals.put(c++,  val);
            }
            // dbmsType is passed through, so this is the only public string setter on this path
            // that can pick the collection type.
            return this.setStringArray(parameterIndex, vals, dbmsType);
        }
	}
}
