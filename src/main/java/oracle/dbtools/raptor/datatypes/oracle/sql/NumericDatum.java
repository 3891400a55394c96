/*
 * Converts numeric values to their internal and text forms. BigInteger and Boolean values become
 * BigDecimal, and any other value goes to the base class. Text is trimmed and parsed as a
 * BigDecimal. A BigDecimal is written in plain notation and any other number by its toString.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * The numeric types: NUMBER, FLOAT, BINARY_FLOAT, BINARY_DOUBLE, INTEGER and their kin. Values
 * are numbers; their text is the number in plain notation.
 */
public class NumericDatum extends DataTypeImpl {

    public NumericDatum(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
                                            StringType stringType, int maxLen) {
        final Object number = value.getInternalValue();
        if (number instanceof BigDecimal) {
            // toPlainString avoids exponent notation: a BigDecimal of 1E+3 is written "1000", not
            // "1E+3".
            return new StringValue(((BigDecimal) number).toPlainString());
        }
        // Other numbers use toString, which can give exponent form. A Double of 1e10 is written
        // "1.0E10".
        return new StringValue(number.toString());
    }

    @Override
    protected Object fromString(String text) {
        try {
            // Trimming lets " 12.5 " parse. BigDecimal also accepts exponent text such as "1e3",
            // and it is the NumberFormatException for any other text that is passed on as the
            // cause.
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            throw illegal(text, e);
        }
    }

    @Override
    protected Object internalValue(Object value) {
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Boolean) {
            // true becomes 1 and false becomes 0, the same rule BOOLEAN uses when it reads
            // numbers.
            return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return super.internalValue(value);
    }
}
