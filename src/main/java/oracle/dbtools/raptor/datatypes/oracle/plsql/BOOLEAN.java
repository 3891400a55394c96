/*
 * Converts BOOLEAN values to and from their internal and text forms. Text parses as true from
 * "true" in any case or "1", and as false from "false" in any case or "0". A number is true when
 * it is not 0, and any other value goes to the base class. The text of a value is the held
 * object's toString.
 */
package oracle.dbtools.raptor.datatypes.oracle.plsql;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * The BOOLEAN type. Values are {@link Boolean}s; a number is true when it is not 0; the text is
 * {@code true} or {@code false}.
 */
public class BOOLEAN extends DataTypeImpl {

    public BOOLEAN(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
                                            StringType stringType, int maxLen) {
        // The held object's toString is the text, so a Boolean gives "true" or "false", which
        // fromString reads back.
        return new StringValue(value.getInternalValue().toString());
    }

    @Override
    protected Object fromString(String text) {
        // Trimming lets " TRUE " parse as true. "yes" or "2" match neither test and end in the
        // exception from illegal.
        final String trimmed = text.trim();
        if ("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed) || "0".equals(trimmed)) {
            return Boolean.FALSE;
        }
        throw illegal(text, null);
    }

    @Override
    protected Object internalValue(Object value) {
        if (value instanceof Number) {
            // intValue truncates first, so 0.5 becomes 0 and gives false, while 2 or -1 give true.
            return Boolean.valueOf(((Number) value).intValue() != 0);
        }
        return super.internalValue(value);
    }
}
