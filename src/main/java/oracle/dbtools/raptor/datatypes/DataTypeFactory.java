package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.datatypes.impl.DataTypeContextImpl;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.oracle.plsql.BOOLEAN;
import oracle.dbtools.raptor.datatypes.oracle.sql.BLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.oracle.sql.NumericDatum;
import oracle.dbtools.raptor.datatypes.oracle.sql.XMLTYPE;
import oracle.jdbc.OracleTypes;

/**
 * Makes the {@link DataType}s of database types, from what the database says of them: the
 * metadata of a result set column, the name of a type, or the attributes of a type. The data types
 * made for a connection are kept until the connection is {@link #release(Connection) released}.
 */
public class DataTypeFactory {

    /**
     * The context hands this factory to every data type made through it.
     */
    protected DataTypeFactory() {
        this.context = DataTypeContextImpl.builder(this).build();
    }

    /**
     * @return the factory
     */
    public static DataTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the factory of this process, the same as {@link #getInstance()}
     */
    public static DataTypeFactory getLocalInstance() {
        // Both getters return the one instance made in the static initialiser.
        return INSTANCE;
    }

    /**
     * @param <S> the type of statement
     * @param statementClass the class of the statement
     * @param connectionProvider the connection values are made on
     * @return what the bindings of one statement share
     */
    @SuppressWarnings("rawtypes")
    public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> statementClass,
                                                             DataTypeConnectionProvider connectionProvider) {
        return new BindContext<S>(statementClass, connectionProvider);
    }

    /**
     * @param name the bind token, for example {@code :3}
     * @param dataType the data type of the values bound
     * @param mode the direction
     * @return the parameter
     */
    public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
        return new DataParameter(name, dataType, mode);
    }

    /**
     * The data type that metadata describes.
     *
     * @param connection the connection the type is of, may be null
     * @param typeMetadata the metadata
     * @return the data type
     */
    public DataType getDataType(Connection connection, TypeMetadata typeMetadata) {
        // Without a connection nothing is cached, and each call makes a new data type.
        if (connection == null) {
            return newDataType(typeMetadata);
        }
        // One lock guards both the outer WeakHashMap and every inner HashMap; neither is
        // thread-safe on its own.
        synchronized (dataTypes) {
            Map<TypeMetadata, DataType> types = dataTypes.get(connection);
            if (types == null) {
                types = new HashMap<>();
                dataTypes.put(connection, types);
            }
            // This only finds a cached type when TypeMetadata equals and hashCode agree for the
            // same description.
            DataType dataType = types.get(typeMetadata);
            if (dataType == null) {
                dataType = newDataType(typeMetadata);
                types.put(typeMetadata, dataType);
            }
            return dataType;
        }
    }

    /**
     * @param connection the connection
     * @return what gives the connection to values that need one
     */
    public DataTypeConnectionProvider<Connection> getDataTypeConnectionProvider(final Connection connection) {
        // The connection is captured as given; a null connection gives a provider that has none at
        // hand.
        return new DataTypeConnectionProvider<Connection>() {
            @Override
            public Connection getDataTypeConnection() {
                return connection;
            }
        };
    }

    /**
     * @param connectionClass the class of connection
     * @return the names of the built-in types that data types are made for
     */
    public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
        // The connection class is not consulted; every caller gets the same unmodifiable set.
        return SUPPORTED_TYPES;
    }

    /**
     * Metadata from its attributes. The base type is taken from the data type name when not given,
     * and the {@link java.sql.Types} code from the base type.
     *
     * @param attributeMap the attributes
     * @return the metadata
     */
    public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributeMap) {
        // Copied into an EnumMap so the caller's map is left as it was.
        final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        attributes.putAll(attributeMap);
        // A given BASE_TYPE wins. Otherwise it is DATA_TYPE without its size, upper-cased:
        // "varchar2(20 char)" gives "VARCHAR2".
        if (attributes.get(TypeMetadata.Attribute.BASE_TYPE) == null && attributes.get(TypeMetadata.Attribute.DATA_TYPE) != null) {
            attributes.put(TypeMetadata.Attribute.BASE_TYPE, baseType(attributes.get(TypeMetadata.Attribute.DATA_TYPE).toString()));
        }
        // The code is derived after the base type is filled in, because typeCode looks it up by
        // base type.
        if (attributes.get(TypeMetadata.Attribute.TYPE_CODE) == null) {
            attributes.put(TypeMetadata.Attribute.TYPE_CODE, typeCode(attributes));
        }
        return new TypeMetadata(attributes);
    }

    /**
     * The metadata of a type given by its name, as in a declaration: {@code NUMBER(10,2)},
     * {@code VARCHAR2(20 CHAR)}, {@code TIMESTAMP(6) WITH TIME ZONE}, {@code OWNER.TYPE}.
     *
     * @param connection the connection the type is of
     * @param dataType the name
     * @return the metadata
     */
    public TypeMetadata getTypeMetadata(Connection connection, String dataType) {
        final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        final String name = dataType.trim();
        // Only the first size group is read. "NUMBER(10,2)" gives precision 10 and scale 2.
        // "VARCHAR2(20 CHAR)" gives precision 20, CHAR_LENGTH 20 and CHAR_USED "C". "TIMESTAMP(6)
        // WITH TIME ZONE" gives precision 6.
        final Matcher size = SIZE.matcher(name);
        if (size.find()) {
            // A size too large for an int throws NumberFormatException.
            attributes.put(TypeMetadata.Attribute.DATA_PRECISION, Integer.valueOf(size.group(1)));
            if (size.group(2) != null) {
                // The scale may be negative: "NUMBER(5,-2)" gives scale -2.
                attributes.put(TypeMetadata.Attribute.DATA_SCALE, Integer.valueOf(size.group(2)));
            }
            if (size.group(3) != null) {
                attributes.put(TypeMetadata.Attribute.CHAR_LENGTH, Integer.valueOf(size.group(1)));
                // Only the first letter is kept, upper-cased: "byte" gives "B".
                attributes.put(TypeMetadata.Attribute.CHAR_USED, size.group(3).substring(0, 1).toUpperCase(Locale.ROOT));
            }
        }
        final String baseType = baseType(name);
        // The check dot > 0 skips a leading dot. "hr.address_t" gives owner "HR" and name
        // "ADDRESS_T"; "A.B.C" gives owner "A" and name "B.C".
        final int dot = baseType.indexOf('.');
        if (dot > 0) {
            attributes.put(TypeMetadata.Attribute.TYPE_OWNER, baseType.substring(0, dot));
            attributes.put(TypeMetadata.Attribute.TYPE_NAME, baseType.substring(dot + 1));
        }
        // DATA_TYPE keeps the trimmed name, with its size and case. BASE_TYPE is set here so the
        // overload below does not derive it again.
        attributes.put(TypeMetadata.Attribute.DATA_TYPE, name);
        attributes.put(TypeMetadata.Attribute.BASE_TYPE, baseType);
        return getTypeMetadata(attributes);
    }

    /**
     * The metadata of a result set column.
     *
     * @param metadata the metadata of the result set
     * @param column the column, from 1
     * @return the metadata
     * @throws DataTypeSQLException if the result set metadata can't be read
     */
    public TypeMetadata getTypeMetadata(ResultSetMetaData metadata, int column) {
        try {
            final Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
            // A null type name leaves out the owner, the type name and the base type; the driver's
            // code still decides the data type.
            final String typeName = metadata.getColumnTypeName(column);
            attributes.put(TypeMetadata.Attribute.DATA_TYPE, typeName);
            // The driver's code is stored, so typeCode is never consulted for a column.
            attributes.put(TypeMetadata.Attribute.TYPE_CODE, Integer.valueOf(metadata.getColumnType(column)));
            // Precision and scale are stored as the driver reports them, zero included.
            attributes.put(TypeMetadata.Attribute.DATA_PRECISION, Integer.valueOf(metadata.getPrecision(column)));
            attributes.put(TypeMetadata.Attribute.DATA_SCALE, Integer.valueOf(metadata.getScale(column)));
            attributes.put(TypeMetadata.Attribute.IMPL_CLASS, metadata.getColumnClassName(column));
            // Computed only to split out the owner. BASE_TYPE itself is left to the overload
            // below, which derives it from the same name.
            final String baseType = typeName == null ? null : baseType(typeName);
            if (baseType != null && baseType.indexOf('.') > 0) {
                attributes.put(TypeMetadata.Attribute.TYPE_OWNER, baseType.substring(0, baseType.indexOf('.')));
                attributes.put(TypeMetadata.Attribute.TYPE_NAME, baseType.substring(baseType.indexOf('.') + 1));
            }
            return getTypeMetadata(attributes);
        } catch (SQLException e) {
            // Rethrown unchecked, with the SQLException kept as the cause.
            throw new DataTypeSQLException(e);
        }
    }

    /**
     * Lets go of the data types made for a connection.
     *
     * @param connection the connection
     */
    public void release(Connection connection) {
        synchronized (dataTypes) {
            // Types asked for on this connection later are made and cached again. Releasing a
            // connection with nothing cached does nothing.
            dataTypes.remove(connection);
        }
    }

    private DataType newDataType(TypeMetadata typeMetadata) {
        // A missing BASE_TYPE becomes the text "NULL" here, which matches no check below.
        final String baseType = String.valueOf(typeMetadata.get(TypeMetadata.Attribute.BASE_TYPE)).toUpperCase(Locale.ROOT);
        final String typeName = typeMetadata.get_type_name();
        // XMLTYPE is tested before the type code, so "SYS.XMLTYPE" is made an XMLTYPE whatever
        // code it carries.
        if (XMLTYPE_NAME.equals(typeName) || baseType.endsWith(XMLTYPE_NAME)) {
            return new XMLTYPE(context, typeMetadata);
        }
        final Object code = typeMetadata.get(TypeMetadata.Attribute.TYPE_CODE);
        // The code must be a Number. Metadata from getTypeMetadata always has one, since typeCode
        // never returns null.
        switch (((Number) code).intValue()) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case OracleTypes.BINARY_FLOAT:
        case OracleTypes.BINARY_DOUBLE:
            return new NumericDatum(context, typeMetadata);
        case Types.BOOLEAN:
        case Types.BIT:
        case PLSQL_BOOLEAN:
            return new BOOLEAN(context, typeMetadata);
        case Types.CLOB:
        case Types.NCLOB:
            return new CLOB(context, typeMetadata);
        case Types.BLOB:
            return new BLOB(context, typeMetadata);
        case OracleTypes.CURSOR:
        case Types.REF_CURSOR:
            return new CURSOR(context, typeMetadata);
        case Types.SQLXML:
            return new XMLTYPE(context, typeMetadata);
        // Object types are held as the driver's STRUCT; see StructDataType.
        case Types.STRUCT:
            return new StructDataType(context, typeMetadata);
        // These are still made, but they answer isSupported with false.
        case Types.ARRAY:
        case Types.REF:
        case Types.DISTINCT:
        case Types.JAVA_OBJECT:
            return new UnsupportedDataType(context, typeMetadata);
        default:
            // a user-defined type of no known code is an object or collection type
            if (typeMetadata.get_type_owner() != null && ((Number) code).intValue() == Types.OTHER) {
                return new UnsupportedDataType(context, typeMetadata);
            }
            // Text, dates, RAW, ROWID, intervals, JSON, BFILE and unknown codes all land here and
            // are held as read.
            return new ScalarDataType(context, typeMetadata);
        }
    }

    /**
     * The name of a type without its size, in upper case: {@code TIMESTAMP(6) WITH TIME ZONE}
     * gives {@code TIMESTAMP WITH TIME ZONE}.
     */
    private static String baseType(String dataType) {
        // Every size group is removed and runs of spaces collapse to one. "interval day(2) to
        // second(6)" gives "INTERVAL DAY TO SECOND", the key the code table uses.
        return SIZE.matcher(dataType).replaceAll("").trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /**
     * The {@link java.sql.Types} code of a type from its name; the driver's own code for types
     * JDBC lacks; {@link Types#STRUCT} for user-defined types; {@link Types#OTHER} when not known.
     */
    private static Integer typeCode(Map<TypeMetadata.Attribute, Object> attributes) {
        final Object baseType = attributes.get(TypeMetadata.Attribute.BASE_TYPE);
        // The lookup is on the exact base name, so an owner-qualified name such as "HR.T" finds
        // nothing here.
        final Integer code = baseType == null ? null : TYPE_CODES.get(baseType.toString().toUpperCase(Locale.ROOT));
        if (code != null) {
            return code;
        }
        // Checked after the table, so a qualified name such as "SYS.XMLTYPE" still maps to SQLXML.
        if (baseType != null && baseType.toString().toUpperCase(Locale.ROOT).endsWith(XMLTYPE_NAME)) {
            return Integer.valueOf(Types.SQLXML);
        }
        // Any owner marks a user-defined type; it is coded STRUCT, which newDataType makes a
        // StructDataType.
        if (attributes.get(TypeMetadata.Attribute.TYPE_OWNER) != null) {
            return Integer.valueOf(Types.STRUCT);
        }
        return Integer.valueOf(Types.OTHER);
    }

    private static Map<String, Integer> typeCodes() {
        final Map<String, Integer> codes = new HashMap<>();
        // Keys are upper case with single spaces, the form baseType produces.
        for (String name : Arrays.asList("NUMBER", "NUMERIC", "DEC", "BINARY_INTEGER", "PLS_INTEGER", "NATURAL", "NATURALN",
                "POSITIVE", "POSITIVEN", "SIGNTYPE", "SIMPLE_INTEGER")) {
            codes.put(name, Types.NUMERIC);
        }
        codes.put("DECIMAL", Types.DECIMAL);
        codes.put("INTEGER", Types.INTEGER);
        codes.put("INT", Types.INTEGER);
        codes.put("SMALLINT", Types.SMALLINT);
        codes.put("BIGINT", Types.BIGINT);
        codes.put("FLOAT", Types.FLOAT);
        codes.put("REAL", Types.REAL);
        codes.put("DOUBLE", Types.DOUBLE);
        codes.put("DOUBLE PRECISION", Types.DOUBLE);
        codes.put("BINARY_FLOAT", OracleTypes.BINARY_FLOAT);
        codes.put("BINARY_DOUBLE", OracleTypes.BINARY_DOUBLE);
        // Intervals are coded VARCHAR, so newDataType holds them as ScalarDataType.
        for (String name : Arrays.asList("VARCHAR2", "VARCHAR", "NVARCHAR2", "NVARCHAR", "CHARACTER VARYING", "CHAR VARYING",
                "STRING", "INTERVAL DAY TO SECOND", "INTERVAL YEAR TO MONTH")) {
            codes.put(name, Types.VARCHAR);
        }
        codes.put("CHAR", Types.CHAR);
        codes.put("CHARACTER", Types.CHAR);
        codes.put("NCHAR", Types.NCHAR);
        codes.put("LONG", Types.LONGVARCHAR);
        codes.put("LONG VARCHAR", Types.LONGVARCHAR);
        codes.put("CLOB", Types.CLOB);
        codes.put("NCLOB", Types.NCLOB);
        codes.put("BLOB", Types.BLOB);
        codes.put("RAW", Types.VARBINARY);
        codes.put("LONG RAW", Types.LONGVARBINARY);
        codes.put("BFILE", OracleTypes.BFILE);
        // the database's DATE holds a time of day too
        codes.put("DATE", Types.TIMESTAMP);
        codes.put("TIMESTAMP", Types.TIMESTAMP);
        codes.put("TIMESTAMP WITH TIME ZONE", OracleTypes.TIMESTAMPTZ);
        codes.put("TIMESTAMP WITH LOCAL TIME ZONE", Types.TIMESTAMP);
        codes.put("TIME", Types.TIME);
        codes.put("BOOLEAN", Types.BOOLEAN);
        // The driver's own boolean code; newDataType makes it a BOOLEAN alongside Types.BOOLEAN.
        codes.put("PL/SQL BOOLEAN", PLSQL_BOOLEAN);
        codes.put("ROWID", Types.ROWID);
        codes.put("UROWID", Types.ROWID);
        codes.put("REF CURSOR", OracleTypes.CURSOR);
        codes.put("SYS_REFCURSOR", OracleTypes.CURSOR);
        codes.put("CURSOR", OracleTypes.CURSOR);
        codes.put("JSON", OracleTypes.JSON);
        // Names coded STRUCT, ARRAY or REF are left out of SUPPORTED_TYPES.
        for (String name : Arrays.asList("STRUCT", "OBJECT", "PL/SQL RECORD")) {
            codes.put(name, Types.STRUCT);
        }
        for (String name : Arrays.asList("VARRAY", "TABLE", "ARRAY", "PL/SQL TABLE", "PL/SQL COLLECTION")) {
            codes.put(name, Types.ARRAY);
        }
        codes.put("REF", Types.REF);
        return Collections.unmodifiableMap(codes);
    }

    /**
     * The types whose values are held as they are read: text, dates and timestamps, binary data.
     */
    private static final class ScalarDataType extends DataTypeImpl {
        ScalarDataType(DataTypeContext context, TypeMetadata typeMetadata) {
            super(context, typeMetadata);
        }
    }

    /**
     * User-defined object types: records whose values are held as the driver gives them, its
     * {@link oracle.sql.STRUCT}, which is also their {@link ValueType#DATUM} form. A value's
     * attributes are not named in it, so a handler that knows the type by its owner and name
     * writes it (the spatial types); others write an empty record.
     */
    private static final class StructDataType extends DataTypeImpl {
        StructDataType(DataTypeContext context, TypeMetadata typeMetadata) {
            super(context, typeMetadata);
        }

        @Override
        public StructureType getStructureType() {
            return StructureType.RECORD;
        }

        @Override
        protected Object internalValue(Object value) {
            // A DataValue is unwrapped to its DATUM form, so the STRUCT itself is held; anything
            // else is held as given.
            return value instanceof DataValue ? ((DataValue) value).getTypedValue(ValueType.DATUM) : value;
        }

        @Override
        protected void marshalBody(DataValueMarshalHandler handler, DataValueInternal value, String name) {
            // no named components
        }
    }

    /**
     * User-defined collection types and other types, whose values are not bound or written.
     */
    private static final class UnsupportedDataType extends DataTypeImpl {
        UnsupportedDataType(DataTypeContext context, TypeMetadata typeMetadata) {
            super(context, typeMetadata);
        }

        @Override
        public boolean isSupported() {
            return false;
        }
    }

    private final DataTypeContext context;
    /**
     * Keys are held weakly, so a connection no longer referenced elsewhere can drop out even
     * without release().
     */
    private final Map<Connection, Map<TypeMetadata, DataType>> dataTypes = new WeakHashMap<>();

    /**
     * The driver's code for the PL/SQL BOOLEAN.
     */
    private static final int PLSQL_BOOLEAN = 252;
    /**
     * The size of a type: (precision[, scale]) or (length CHAR|BYTE).
     */
    private static final Pattern SIZE = Pattern.compile("\\(\\s*(\\d+)\\s*(?:,\\s*(-?\\d+)\\s*)?(CHAR|BYTE)?\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Must come before the static block and INSTANCE, which read it; static fields initialise in
     * the order written.
     */
    private static final Map<String, Integer> TYPE_CODES = typeCodes();
    private static final String XMLTYPE_NAME = "XMLTYPE";
    private static final Set<String> SUPPORTED_TYPES;
    static {
        final Set<String> supported = new TreeSet<>();
        for (Map.Entry<String, Integer> code : TYPE_CODES.entrySet()) {
            // The Integer codes unbox here, so they compare by value.
            if (code.getValue() != Types.STRUCT && code.getValue() != Types.ARRAY && code.getValue() != Types.REF) {
                supported.add(code.getKey());
            }
        }
        // XMLTYPE has no entry in the code table, so it is added by hand.
        supported.add(XMLTYPE_NAME);
        SUPPORTED_TYPES = Collections.unmodifiableSet(supported);
    }
    /**
     * Declared last, so every static table above is set before the instance is made.
     */
    private static final DataTypeFactory INSTANCE = new DataTypeFactory();
}
