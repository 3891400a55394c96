/*
 * Single shared facade over two data type factories. For each lookup it asks the generic JDBC
 * factory first and uses it when it supports the connection, or the connection and type. Otherwise
 * it falls back to the local DataTypeFactory. Lookups by type name, type metadata and bind
 * contexts always go to the local factory. applyColumnDataType turns a dictionary-style column
 * description into either a resolved DataType or a plain Java class, and records the result on a
 * DataIdentifier builder.
 */
package oracle.dbtools.common.jdbc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.jdbc.datatype.GenericJDBCDataTypeFactory;
import oracle.dbtools.common.stmt.DataIdentifier;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Wraps the DataTypeFactory in order to provide a JDBC StructImpl/ArrayImpl generic implementation where possible.
 */
public class JDBCDataTypeFactory {
    private static final Log LOG = Log.get(JDBCDataTypeFactory.class);
    private final DataTypeFactory datatypeFactory = DataTypeFactory.getLocalInstance();
    private final GenericJDBCDataTypeFactory genericDatatypeFactory = GenericJDBCDataTypeFactory.getInstance();
    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialisation keeps that creation to a single thread.
     */
    private static class JDBCDataTypeFactoryInit {
        public static final JDBCDataTypeFactory instance =
                new JDBCDataTypeFactory();
    }

    private JDBCDataTypeFactory readResolve() {
        return JDBCDataTypeFactoryInit.instance;
    }

    private JDBCDataTypeFactory() {

    }

    public static JDBCDataTypeFactory getInstance() {
        return JDBCDataTypeFactoryInit.instance;
    }

    /**
     * Releases what the underlying data type factory holds for the given
     * connection.
     *
     * @param conn the connection
     */
    public void release(Connection conn) {
        datatypeFactory.release(conn);
    }

    /**
     * Resolves the DataType for the given type metadata, using the generic
     * factory where it supports the connection and type.
     *
     * @param connection the connection
     * @param typeMetaData the type metadata
     * @return the resolved data type
     */
    public DataType getDataType(Connection connection, TypeMetadata typeMetaData) {
        // The support check here uses both the connection and the type metadata, so the generic
        // factory can decline individual types.
        if (genericDatatypeFactory.isSupported(connection, typeMetaData)) {
                return genericDatatypeFactory.getDataType(connection, typeMetaData);
        } else {
            return datatypeFactory.getDataType(connection, typeMetaData);
        }
    }

    public DataType getDataType(Connection connection, ResultSetMetaData metadata, int column) {
        // The support check here uses the connection only. The fallback first builds type metadata
        // from the result-set column and then resolves it.
        if (genericDatatypeFactory.isSupported(connection)) {
            return genericDatatypeFactory.getDataType(connection, metadata, column);
        } else {
            return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(metadata, column));
        }
    }

    public DataType getDataType(Connection connection, String dataType) {
        // Always uses the local factory, whatever the generic factory supports.
        return datatypeFactory.getDataType(connection, datatypeFactory.getTypeMetadata(connection, dataType));
    }

    public DataType getDataTypeOverride(Connection connection, ResultSetMetaData metadata, int column) {
        if (genericDatatypeFactory.isSupported(connection)) {
            return genericDatatypeFactory.getDataTypeOverride(connection, metadata, column);
        } else {
            // A null result means no override is available for this column.
            return null;
        }
    }

    public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributeMap) {
        return datatypeFactory.getTypeMetadata(attributeMap);
    }

    public TypeMetadata getTypeMetadata(Connection connection, String typeName) {
        return datatypeFactory.getTypeMetadata(connection, typeName);
    }

    public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, DataTypeConnectionProvider connectionProvider) {
        return datatypeFactory.getBindContext(stmtclass, connectionProvider);
    }

    public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> stmtclass, S stmt) {
        Connection connection;
        try {
            connection = stmt.getConnection();
        } catch (SQLException e) {
            LOG.finer(String.format("Cannot get connection from statement: %s", e.toString()));
            // Returns null, logging at finer level only, when the statement cannot supply its
            // connection, so callers must handle a null context.
            return null;
        }
        BindContext<S> bindContext = getBindContext(stmtclass, this.datatypeFactory.getDataTypeConnectionProvider(connection));
        // Ties the new context to this statement, which the other overload leaves unset.
        bindContext.setStatement(stmt);
        return bindContext;
    }

    public DataParameter getDataParameter(String name, DataType dataType, BindingMode bindingMode) {
        return datatypeFactory.getDataParameter(name, dataType, bindingMode);
    }

    /**
     * Resolve the DataType for a column based on the DataBase Data Type
     * information.
     *
     * @param conn the connection
     * @param identifierBuilder the builder receiving the resolved type
     * @param datatype the data type name
     * @param dataTypeOwner the data type owner, or null
     * @param dataTypeCode the type code, e.g. COLLECTION or OBJECT
     * @param dataPrecision the precision
     * @param dataScale the scale
     * @param dataCharLength the character length
     * @param dataCharUsed the character length semantics
     */
    public void applyColumnDataType(Connection conn, DataIdentifier.Builder identifierBuilder, String datatype,
                                    String dataTypeOwner, String dataTypeCode, Integer dataPrecision,
                                    Integer dataScale, Integer dataCharLength, String dataCharUsed) {
        Class<?> type = null;
        DataType dt = null;
        // A non-null owner marks a user-defined type, which starts out as String. Otherwise the
        // built-in name is mapped to a Java class, which may be null for unknown names.
        type = dataTypeOwner == null ? JDBCType.javaType(datatype) : String.class;
        // The type-metadata path runs when the type is user-defined, unknown, or mapped to a class
        // that BindableBase cannot give an SQL type for.
        if (dataTypeOwner != null || type == null || !isBindableType(type)) {
            try {
                String _data_type;
                // For example, code COLLECTION with datatype MY_TAB and owner HR gives base type
                // VARRAY, TYPE_NAME MY_TAB and TYPE_OWNER HR.
                if ("COLLECTION".equals(dataTypeCode)) {
                    _data_type = "VARRAY";
                } else if ("OBJECT".equals(dataTypeCode)) {
                    _data_type = "STRUCT";
                } else {
                    _data_type = datatype;
                }

                HashMap<TypeMetadata.Attribute, Object> attributes = new HashMap<TypeMetadata.Attribute, Object>();
                addAttribute(attributes, TypeMetadata.Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(_data_type));
                addAttribute(attributes, TypeMetadata.Attribute.DATA_PRECISION, dataPrecision);
                addAttribute(attributes, TypeMetadata.Attribute.DATA_SCALE, dataScale);
                // only add type name and type owner if we changed the data type
                if (_data_type != datatype) {
                    addAttribute(attributes, TypeMetadata.Attribute.TYPE_OWNER, dataTypeOwner);
                    addAttribute(attributes, TypeMetadata.Attribute.TYPE_NAME, datatype);
                }
                // ora-dt char handling
                if (!(dataCharLength == null || dataCharLength == 0)) {
                    addAttribute(attributes, TypeMetadata.Attribute.CHAR_LENGTH, dataCharLength);
                    addAttribute(attributes, TypeMetadata.Attribute.CHAR_USED, dataCharUsed);
                }

                TypeMetadata typeMetadata = getTypeMetadata(attributes);

                if (typeMetadata != null) {
                    dt = getDataType(conn, typeMetadata);
                }

            } catch (Exception ex) {
            }
        } else {
            // Bindable built-in types keep their Java class, except InputStream-mapped types,
            // which are resolved by name into a DataType.
            if (type != null && type == InputStream.class) {
                dt = getDataType(conn, datatype);
            }
        }
        // if we determined data type dt then we don't need class type
        if (dt != null) {
            type = null;
        }
        // Any exception on the metadata path leaves dt null. So an unknown type with no class ends
        // here, and the exception carries the type name.
        if (null == type && null == dt) {
            throw new IllegalArgumentException(datatype);
        } else if(dt != null) {
            identifierBuilder.type(dt);
        } else {
            identifierBuilder.type(type);
        }

    }

    public NamedValue<TypeMetadata> extractTypeMetadata(ArgMetadata argMetadata) {
        return argMetadata.extractTypeMetadata(datatypeFactory);
    }

    public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
        return datatypeFactory.getSupportedTypes(connectionClass);
    }

    private static void addAttribute(HashMap<TypeMetadata.Attribute, Object> attributes, TypeMetadata.Attribute object_name, Object obj) {
        // Null arguments are skipped, so the metadata map holds only the attributes that were
        // actually supplied.
        if (obj != null) {
            attributes.put(object_name, obj);
        }
    }

    private boolean isBindableType(Class<?> type) {
        try {
            // Probes bindability by attempting the SQL type lookup: an IllegalArgumentException
            // means the class has no SQL type.
            BindableBase.sqlType(type);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static Integer getIntegerResult(ResultSet rset, String name) throws SQLException {
        // Gives null for SQL NULL instead of the 0 that getInt would return.
        return rset.getObject(name) != null ? rset.getInt(name) : null;
    }
}
