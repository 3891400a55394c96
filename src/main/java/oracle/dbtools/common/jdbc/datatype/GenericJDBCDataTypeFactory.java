package oracle.dbtools.common.jdbc.datatype;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.DataTypeSQLException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeContextImpl;

/**
 * 
 * <ul>
 * <li>Data type handling for non-Oracle JDBC drivers (MySQL and PostgreSQL).<p></li> 
 * 
 * <li>Set of supported datatypes is matched case sensitively against the
 * DATA_TYPE of the type metadata.<p></li>
 * 
 * <li>Data types are represented by JDBCTypeDatum.</li>
 * 
 * </ul>
 * 
 *
 */

public class GenericJDBCDataTypeFactory {

	   /**
     * Get the binder for the specific databases data types
     *
     * @param stmtclass
     * @param connectionProvider used to lookup datatype information related to the prepared statement
     */
    public BindContext<?> getBindContext(Class<? extends PreparedStatement> stmtclass, DataTypeConnectionProvider<?> connectionProvider) {
    	// Unchecked cast, so any PreparedStatement subclass is bound as a plain PreparedStatement.
    	return new JDBCBindContext<PreparedStatement>((Class<PreparedStatement>) stmtclass, connectionProvider);
    }
	    
    /**
     * The factory holds no state, so one shared instance serves all callers through getInstance().
     */
    private static final GenericJDBCDataTypeFactory SINGLETON_INSTANCE = new GenericJDBCDataTypeFactory();
    /**
     * Matched exactly and case-sensitively after trimming.
     */
    private static final List<String> SUPPORTED_DATA_TYPES = Arrays.asList("VARCHAR");

	    public DataType getDataType(Connection connection, ResultSetMetaData resultSetMetadata, int column) {
	        try {
	        	int typeCode = resultSetMetadata.getColumnType(column);
	            String dataType = resultSetMetadata.getColumnTypeName(column);
	            int precision = resultSetMetadata.getPrecision(column);
	            // Returning null leaves BIT(1) columns to the caller's default type handling.
	            if ("BIT".equals(dataType) && precision == 1) {
	                // BIT(1) is left to the default handling
	                return null;
	            } else {
	                Map<TypeMetadata.Attribute, Object> attributes = new HashMap<TypeMetadata.Attribute, Object>();
	                attributes.put(TypeMetadata.Attribute.TYPE_CODE, Integer.valueOf(typeCode));
	                attributes.put(TypeMetadata.Attribute.DATA_TYPE, dataType);
	                // "[B" is the JVM class name of byte[]; the BIT value is later rendered from
	                // those bytes.
	                if ("JSON".equals(dataType) || "GEOMETRY".equals(dataType)) {
	                    // JSON and GEOMETRY columns are handled as JSON values
	                    attributes.put(TypeMetadata.Attribute.IMPL_CLASS, "jakarta.json.JsonValue");
	                } else if ("BIT".equals(dataType) && precision > 1) {
	                    // bit columns of precision > 1 are handled as byte arrays
	                    attributes.put(TypeMetadata.Attribute.IMPL_CLASS, "[B");
	                }
	                // Metadata is built from the type code, the type name and an optional
	                // implementation class.
	                TypeMetadata typeMetaData = DataTypeFactory.getInstance().getTypeMetadata(attributes);
	                return this.getDataType(connection, typeMetaData);
	            }
	        } catch (SQLException e) {
	            // SQLException is rethrown unchecked as DataTypeSQLException.
	            throw new DataTypeSQLException(e);
	        }
	    }


	    /**
	     * Returns a data type only for JSON, GEOMETRY and BIT columns, otherwise {@code null}.
	     */
	    public DataType getDataTypeOverride(Connection connection, ResultSetMetaData metaData, int column) {
	        try {
	        	String dataType = metaData.getColumnTypeName(column);
	            // Only these three names get an override. BIT(1) still yields null through
	            // getDataType.
	            if ("JSON".equals(dataType) || "GEOMETRY".equals(dataType) || "BIT".equals(dataType)) {
	                return this.getDataType(connection, metaData, column);
	            } else {
	                return null;
	            }
	        } catch (SQLException e) {
	            throw new DataTypeSQLException(e);
	        }
	    }


	    /**
	     * Get the data type for the given type metadata.
	     *
	     * @param connection
	     * @param typeMetaData the basic type metadata
	     * @return the new data type
	     */
	    public DataType getDataType(Connection connection, TypeMetadata typeMetaData) {
	        // Each call builds a new context; no state is shared between data types.
	        return new JDBCTypeDatum(DataTypeContextImpl.builder(null).build().getDataTypeContext(), typeMetaData);
	    }

	    public boolean isSupported(Connection conn, TypeMetadata typeMetaData) {
			// Both the unwrapped connection's driver and the type itself must qualify.
			return isSupported(JDBCTypes.unwrap(conn, Connection.class))
					&& isSupported(typeMetaData);
		}
	    
	    public boolean isSupported(Connection conn) {
	    	boolean handlesExplicity = false;

			// Only connections classified as OTHER are inspected. Driver names starting with
			// "MySQL" or "PostgreSQL" qualify. A metadata failure yields false.
			if (ConnectionType.type(conn) == ConnectionType.OTHER) {
				try {
					DatabaseMetaData metadata = conn.getMetaData();
					String driverName = metadata.getDriverName();
					if (driverName != null &&
					// For MySQL
						(driverName.startsWith("MySQL")
						// For Postgres
							|| driverName.startsWith("PostgreSQL"))
							) {
						handlesExplicity = true;
					}
				} catch (SQLException e) {
					// NOOP
				}
			}
			return handlesExplicity;
		}

		/**
		 * Determine whether this data type is supported or not. Will return true indicating
		 * supported if the type is one of the specified data types.
		 * 
		 * @param typeMetaData the type metadata
		 * @return {@code true} if the type is supported; {@code false} if not
		 */
		protected boolean isSupported(TypeMetadata typeMetaData) {
			// Null metadata or a null type name counts as unsupported.
			if (typeMetaData != null && typeMetaData.get_data_type() != null) {
				String dataType = typeMetaData.get_data_type().trim(); 
				return SUPPORTED_DATA_TYPES.contains(dataType);
			} else {
				return false;
			}
		}
	    
	    public static GenericJDBCDataTypeFactory getInstance() {
	        return SINGLETON_INSTANCE;
	    }
}
