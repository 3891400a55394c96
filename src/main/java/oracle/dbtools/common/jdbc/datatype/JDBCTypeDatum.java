/*
 * Represents a column type from a non-Oracle JDBC driver, built by GenericJDBCDataTypeFactory from
 * type metadata whose DATA_TYPE string drives the behaviour here. Binding goes through a new
 * GenericJDBCDataBind, and GEOMETRY and JSON columns are encoded as JSON. customStringValue picks
 * a private converter by the Java class of the internal value and, for byte arrays, by the column
 * type name.
 */
package oracle.dbtools.common.jdbc.datatype;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataTypeImpl;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.dbtools.util.encoding.BASE64Encoding;
import oracle.dbtools.util.encoding.EncodingException;
import oracle.dbtools.util.encoding.EncodingFactory;
import oracle.dbtools.util.encoding.EncodingType;
import oracle.dbtools.util.encoding.MimeType;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.spatial.util.WKB;

import org.xml.sax.SAXException;

public class JDBCTypeDatum extends DataTypeImpl {

    /**
     * The constructor is protected, so instances come from GenericJDBCDataTypeFactory.getDataType
     * in this package or from subclasses.
     */
    protected JDBCTypeDatum(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    public <P extends DataBinding> BindingStrategy<?, P> getBind(BindContext context, P param) {
        // A fresh binding strategy is made on each call, tied to the given context and parameter.
        return new GenericJDBCDataBind<>(context, param);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EncodeAs getEncodeAs() {
        // All other type names keep whatever encoding DataTypeImpl chooses.
        if (("GEOMETRY".equals(getDataTypeString())) || ("JSON".equals(getDataTypeString()))) {
            return EncodeAs.JSON;
        } else {
            return super.getEncodeAs();

        }
    }

    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
                                            StringType stringType, int maxLen) {
        /*
            byte[] values are rendered as GeoJSON for GEOMETRY, as a number for BIT
            and as base64 otherwise; LocalDateTime values as ISO instants;
            anything else through toString().
         */

        Object internalValue = value.getInternalValue();
        if (internalValue instanceof byte[]) {
            if ("GEOMETRY".equals(getDataTypeString())) {
                return geoJson((byte[]) internalValue);
            } else if ("BIT".equals(getDataTypeString())) {
              // BIT values arrive as big-endian bytes and print as a decimal number.
              return new StringValue(mySQLByteArray((byte[]) internalValue).toString());
            } else {
                return base64((byte[]) internalValue);
            }
        } else if (internalValue instanceof LocalDateTime) {
            return localDateTime((LocalDateTime) internalValue);
        } else {
            return new StringValue(internalValue.toString());
        }
    }

    private StringValue localDateTime(LocalDateTime ldt) {
        // The local time is read in the JVM's default zone and printed in UTC, so 12:00 in a UTC+2
        // zone becomes a string ending in T10:00:00Z.
        return new StringValue(ldt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_INSTANT));
    }

    private Long mySQLByteArray(final byte[] value) {
        // Starting from 0, each byte shifts the total left by 8 and is added unsigned, so {0x01,
        // 0x02} gives 258 and {0xFF} gives 255 rather than -1. Beyond eight bytes, the leading
        // ones are shifted out of the long.
        Long byteConversion = 0L;
        for (byte b : value) {
            // Bitwise shift left between adjacent bytes to reconstruct the integer with the bit
            // value at its original location.
            byteConversion = (byteConversion << 8) + (b & 0xFF);
        }
        return byteConversion;
    }

    private StringValue base64(byte[] valueAsByteArray) {
        BASE64Encoding b64Enc = (BASE64Encoding) (Object) EncodingFactory.getEncoder(EncodingType.ENCODING_BASE64, MimeType.MIME_TEXT);
        try {
            return new StringValue(b64Enc.encodeToString(valueAsByteArray));
        } catch (EncodingException e) {
            throw new DataTypeMarshallingException(null, this, e);
        } catch (IOException e) {
            // When the IOException wraps a SAXException, that cause is reported instead of the
            // wrapper.
            throw new DataTypeMarshallingException(null, this, (e.getCause() instanceof SAXException) ?
                    e.getCause() : e);
        }
    }

    private StringValue geoJson(byte[] geometryAsBytes) {
        // At least one byte must follow the 4-byte prefix; anything shorter yields an empty JSON
        // object.
        if (geometryAsBytes.length < 5) {
            return new StringValue("{}");
        }
        // Skip the 4-byte SRID prefix ahead of the WKB
        byte[] wkb = new byte[geometryAsBytes.length - 4];
        // Copies from offset 4 to the end, so a 25-byte value yields a 21-byte WKB array.
        System.arraycopy(geometryAsBytes, 4, wkb, 0, wkb.length);
        WKB wkbObject = new WKB();
        JGeometry geo;
        try {
            // A WKB parse failure is rethrown as a marshalling error for this type.
            geo = wkbObject.toJGeometry(wkb);
            return new StringValue(geo.toGeoJson());
        } catch (GeometryExceptionWithContext e) {
            throw new DataTypeMarshallingException(null, this, e);
        }
    }
}
