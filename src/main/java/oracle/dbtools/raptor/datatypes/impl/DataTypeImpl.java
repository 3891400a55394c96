package oracle.dbtools.raptor.datatypes.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataTypeSQLException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;

/**
 * A data type whose values are single values held in their JDBC form: text, numbers, dates and
 * timestamps, binary data, LOBs. Text given for a value of a date, timestamp or binary type is
 * read in the {@link StringType#REST} form: ISO 8601, Base64. Subclasses change how values are
 * held, written and bound.
 */
public class DataTypeImpl implements DataType {

    protected DataTypeImpl(DataTypeContext context, TypeMetadata typeMetadata) {
        this.context = context;
        this.typeMetadata = typeMetadata;
    }

    @Override
    public DataValue getDataValue(Object value) {
        // The null value is never passed to internalValue, so internalValue and fromString may
        // assume their input is not null.
        return new DataValueInternal(this, value == null ? null : internalValue(value));
    }

    @Override
    public String getBaseDataTypeString() {
        final Object baseType = typeMetadata.get(TypeMetadata.Attribute.BASE_TYPE);
        // This falls back to getDataTypeString, so DATA_TYPE is used when BASE_TYPE is not set.
        return baseType != null ? baseType.toString() : getDataTypeString();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public <P extends DataBinding> BindingStrategy<?, P> getBind(BindContext context, P param) {
        // The context here is the bind context argument, which hides the field of the same name.
        @SuppressWarnings("unchecked")
        final BindingStrategy<?, P> bind = new BindingStrategy<>(context, param);
        return bind;
    }

    @Override
    public Iterable<String> getComponentNames() {
        return Collections.emptyList();
    }

    /**
     * @return what this type was made in
     */
    public DataTypeContext getDataTypeContext() {
        return context;
    }

    @Override
    public String getDataTypeString() {
        return typeMetadata.get_data_type();
    }

    @Override
    public EncodeAs getEncodeAs() {
        // Either the type name or the type code alone is enough to make the type encode as JSON.
        return JSON.equals(getDataTypeString()) || typeCode() == OracleTypes.JSON ? EncodeAs.JSON : EncodeAs.DEFAULT;
    }

    @Override
    public int getSqlDataType(ValueType valueType) {
        // The code is the same whatever value form is asked.
        return typeCode();
    }

    @Override
    public StructureType getStructureType() {
        return StructureType.PRIMITIVE;
    }

    @Override
    public TypeMetadata getTypeMetadata() {
        return typeMetadata;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean requiresConnection() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // The classes must match exactly. A subclass with equal metadata is not equal, which keeps
        // equals symmetric across subclasses.
        return obj != null && obj.getClass() == getClass() && typeMetadata.equals(((DataTypeImpl) obj).typeMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), typeMetadata);
    }

    @Override
    public String toString() {
        return getDataTypeString();
    }

    /**
     * The text of a value that is not null, in the given form; by default numbers in plain
     * notation, dates and timestamps in ISO 8601 in UTC, binary data and BLOBs in Base64, CLOBs
     * read whole.
     *
     * @param connectionProvider the connection at hand, may be null
     * @param value the value
     * @param stringType the form
     * @param maxLen the most characters wanted, less than 0 for all
     * @return the text
     */
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
                                            StringType stringType, int maxLen) {
        final Object internalValue = value.getInternalValue();
        final String text;
        try {
            // Time must be tested before Date because it is a subclass of Date. Otherwise a time
            // would be written as a full timestamp. Timestamp and java.sql.Date go on to the
            // branch below.
            if (internalValue instanceof Time) {
                text = internalValue.toString();
            } else if (internalValue instanceof Date) {
                final Timestamp timestamp = internalValue instanceof Timestamp ? (Timestamp) internalValue
                        : new Timestamp(((Date) internalValue).getTime());
                text = Timestamps.toString(timestamp);
            } else if (internalValue instanceof BigDecimal) {
                text = ((BigDecimal) internalValue).toPlainString();
            } else if (internalValue instanceof byte[]) {
                text = Base64.getEncoder().encodeToString((byte[]) internalValue);
            } else if (internalValue instanceof Blob) {
                final Blob blob = (Blob) internalValue;
                // The whole BLOB is read, with JDBC positions starting at 1, before maxLen is
                // applied.
                text = Base64.getEncoder().encodeToString(blob.getBytes(1, (int) blob.length()));
            } else if (internalValue instanceof Clob) {
                // CLOBs and readers return directly because read applies maxLen while reading, so
                // it stops early instead of reading the whole text.
                return read(((Clob) internalValue).getCharacterStream(), maxLen);
            } else if (internalValue instanceof Reader) {
                return read((Reader) internalValue, maxLen);
            } else if (internalValue instanceof SQLXML) {
                text = ((SQLXML) internalValue).getString();
            } else {
                text = internalValue.toString();
            }
        } catch (SQLException e) {
            throw new DataTypeSQLException(e);
        }
        // For example, maxLen 3 and "abcdef" give "abc", marked as truncated. A maxLen of -1 keeps
        // everything.
        if (maxLen >= 0 && text.length() > maxLen) {
            return new StringValue(text.substring(0, maxLen), true);
        }
        return new StringValue(text);
    }

    /**
     * Turns the text of a value into a value: text given for a value of a date, timestamp or
     * binary type is read in the {@link StringType#REST} form; other text is the value.
     *
     * @param text the text
     * @return the value
     * @throws DataTypeIllegalArgumentException if the text is not a value of this type
     */
    protected Object fromString(String text) {
        // When TYPE_CODE is missing the code is OTHER, so the text is kept as it is.
        switch (typeCode()) {
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case OracleTypes.TIMESTAMPTZ:
        case TIMESTAMPLTZ:
            return timestamp(text);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            try {
                // The text is trimmed first because the basic Base64 decoder rejects whitespace.
                // Bad Base64 becomes a DataTypeIllegalArgumentException that keeps the cause.
                return Base64.getDecoder().decode(text.trim());
            } catch (IllegalArgumentException e) {
                throw illegal(text, e);
            }
        default:
            return text;
        }
    }

    /**
     * Turns a value that is not null into the form values are held in: the driver's own values
     * become their JDBC form, text is read by {@link #fromString(String)}.
     *
     * @param value the value
     * @return the value held
     */
    protected Object internalValue(Object value) {
        // A DataValue is unwrapped to its default form and returned as it is. Text held by another
        // value is not read again by fromString.
        if (value instanceof DataValue) {
            return ((DataValue) value).getTypedValue(ValueType.DEFAULT);
        }
        // The Datum is converted first so that a driver value that becomes a String still goes
        // through fromString below.
        if (value instanceof Datum) {
            try {
                value = ((Datum) value).toJdbc();
            } catch (SQLException e) {
                throw new DataTypeSQLException(e);
            }
        }
        if (value instanceof CharSequence) {
            return fromString(value.toString());
        }
        return value;
    }

    /**
     * Writes a value: its start, its body when it is not null, and its end.
     *
     * @param handler receives the value
     * @param value the value
     * @param name the name of the value, may be null
     */
    protected void marshal(DataValueMarshalHandler handler, DataValueInternal value, String name) {
        // The handler gets a start and an end even for a null value. Only the body is left out.
        final boolean isNull = value.isNull();
        handler.startDataValue(this, name, isNull);
        if (!isNull) {
            marshalBody(handler, value, name);
        }
        handler.endDataValue(this, name, isNull);
    }

    /**
     * Writes the body of a value that is not null: CLOBs and readers as characters, BLOBs and
     * streams as bytes, anything else as its text.
     *
     * @param handler receives the body
     * @param value the value
     * @param name the name of the value, may be null
     */
    protected void marshalBody(DataValueMarshalHandler handler, DataValueInternal value, String name) {
        final Object internalValue = value.getInternalValue();
        try {
            if (internalValue instanceof Clob) {
                handler.bodyDataValue(this, name, ((Clob) internalValue).getCharacterStream());
            } else if (internalValue instanceof Reader) {
                handler.bodyDataValue(this, name, (Reader) internalValue);
            } else if (internalValue instanceof Blob) {
                handler.bodyDataValue(this, name, ((Blob) internalValue).getBinaryStream());
            } else if (internalValue instanceof InputStream) {
                handler.bodyDataValue(this, name, (InputStream) internalValue);
            } else {
                // The text form comes from the handler, not always REST.
                handler.bodyDataValue(this, name, stringValue(value, handler.getStringType()).toString());
            }
        } catch (SQLException e) {
            // The value's name and type go into the exception so the failing part of a record or
            // table can be told.
            throw new DataTypeMarshallingException(name, this, e);
        }
    }

    /**
     * The text of a value that is not null.
     *
     * @param value the value
     * @param stringType the form
     * @return the text
     */
    protected StringValue stringValue(DataValueInternal value, StringType stringType) {
        // There is no connection and no limit: -1 keeps the whole text.
        return customStringValue(null, value, stringType, -1);
    }

    /**
     * @param text text that is not a value of this type
     * @param cause why not
     * @return the exception to throw
     */
    protected DataTypeIllegalArgumentException illegal(String text, Throwable cause) {
        return new DataTypeIllegalArgumentException("Not a value of " + getDataTypeString() + ": " + text, cause);
    }

    /**
     * @return the {@link java.sql.Types} code of the type, {@link Types#OTHER} when not known
     */
    protected final int typeCode() {
        final Object code = typeMetadata.get(TypeMetadata.Attribute.TYPE_CODE);
        // A code that is not a Number, such as text, counts as OTHER.
        return code instanceof Number ? ((Number) code).intValue() : Types.OTHER;
    }

    private static StringValue read(Reader reader, int maxLen) {
        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[BUFFER_SIZE];
        try {
            // The length is checked after each chunk. With maxLen 10, the first chunk of up to
            // 8192 characters already ends the read, giving 10 characters marked as truncated. The
            // reader is not closed here.
            for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
                text.append(buffer, 0, read);
                if (maxLen >= 0 && text.length() > maxLen) {
                    return new StringValue(text.substring(0, maxLen), true);
                }
            }
        } catch (IOException e) {
            // The IOException is wrapped in a SQLException so callers get the same exception type
            // as for other LOB read failures.
            throw new DataTypeSQLException(new SQLException(e.getMessage(), e));
        }
        return new StringValue(text.toString());
    }

    private Timestamp timestamp(String text) {
        final String trimmed = text.trim();
        try {
            // ISO 8601 is tried first. The JDBC escape forms are only a fallback.
            return Timestamps.toTimestamp(trimmed);
        } catch (IllegalArgumentException e) {
            // also the JDBC escape forms: yyyy-mm-dd hh:mm:ss[.f...] and yyyy-mm-dd
            try {
                // Only the date-only escape form is exactly 10 characters long, so the length
                // picks the parser.
                return trimmed.length() == DATE_LENGTH ? new Timestamp(java.sql.Date.valueOf(trimmed).getTime())
                        : Timestamp.valueOf(trimmed);
            } catch (IllegalArgumentException notEscaped) {
                // The exception thrown carries the ISO 8601 failure as its cause, not the escape
                // one.
                throw illegal(text, e);
            }
        }
    }

    private final DataTypeContext context;
    private final TypeMetadata typeMetadata;

    /**
     * 8 << 10 = 8192 characters per read.
     */
    private static final int BUFFER_SIZE = 8 << 10;
    /**
     * 10 characters.
     */
    private static final int DATE_LENGTH = "yyyy-mm-dd".length();
    private static final String JSON = "JSON";
    /**
     * The driver's code for TIMESTAMP WITH LOCAL TIME ZONE.
     */
    private static final int TIMESTAMPLTZ = -102;
}
