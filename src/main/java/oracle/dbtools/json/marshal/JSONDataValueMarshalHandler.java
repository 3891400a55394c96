/*
 * Writes a DataValue tree as JSON through a JSONWriter. DataValue.marshal calls back into
 * startDataValue, bodyDataValue and endDataValue: records become objects, tables become arrays and
 * scalar bodies become typed JSON values. startDataValue pushes a map of aliases for the
 * datatype's component names and endDataValue pops it, so the top map supplies each child's
 * property name. JSON-encoded values and Spatial geometries and georasters skip that path. They
 * are turned into JSON text, parsed with JSONReaderImpl and replayed token by token into the
 * writer.
 */
package oracle.dbtools.json.marshal;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.CharBuffer;
import java.util.Map;
import java.util.Stack;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.json.JSONReaderImpl;
import oracle.dbtools.json.JSONTokenImpl;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.StructureType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.oracle.plsql.BOOLEAN;
import oracle.dbtools.raptor.datatypes.oracle.sql.NumericDatum;
import oracle.dbtools.util.encoding.BASE64Encoding;
import oracle.dbtools.util.encoding.EncodingException;
import oracle.dbtools.util.encoding.EncodingFactory;
import oracle.dbtools.util.encoding.EncodingType;
import oracle.dbtools.util.encoding.MimeType;
import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.rest.SdoGeorJSON;
import oracle.sql.STRUCT;
import oracle.sql.json.OracleJsonValue;

import org.xml.sax.SAXException;

/**
 * JSON implementation of the DataValueMarshalHandler.
 *
 */
public class JSONDataValueMarshalHandler
    implements DataValueMarshalHandler {
    /**
     * sdoToGeoJSON selects GeoJSON instead of the SDO geometry JSON form for SDO_GEOMETRY values;
     * georasters are not affected.
     */
    public JSONDataValueMarshalHandler(JSONWriter json,
                                       boolean sdoToGeoJSON) {
        super();
        this.json        = json;
        this.aliasingStack = new Stack<Map<String, String>>();
        this.sdoToGeoJSON = sdoToGeoJSON;
    }

    public void marshal(DataValue value, String name) {
        // The property name is written first, so the value output that follows becomes its value.
        // filterName runs before the alias lookup, and if no alias is found, no property name is
        // written. getAlias peeks the aliasing stack, so a named marshal needs an enclosing
        // startDataValue, or Stack.peek throws EmptyStackException.
        if(name != null) {
            String propName          = filterName(name);
            String aliasing          = getAlias(propName);
            if (aliasing != null) {
                json.propertyName(aliasing);
            }
        }

        // customMarshal returns false for null values and for types it does not handle, leaving
        // them to the value's own marshalling.
        if(!customMarshal(value, name)) {
            value.marshal(this, name);                // default marshalling
        }
    }

    public final void marshal(DataValue value) {
        value.marshal(this);
    }

    public StringType getStringType() {
        return StringType.REST;
    }

    protected String filterName(String name) {
        // hook for subclasses to adjust property names
        return name;
    }

    public void startDataValue(DataType datatype,
                               String name,
                               boolean isNull) {
        this.startDataValue(datatype, name, isNull, null);
    }

    public void startDataValue(DataType datatype,
                               String name,
                               boolean isNull,
                               Map<String, Object> propertyMap) {
        // Only TABLE and RECORD open a container; other structure types write nothing here and get
        // their content from bodyDataValue. The alias map below is pushed for null values as well,
        // which keeps the pop in endDataValue balanced.
        if(!isNull) {
            switch (this.getStructureType(datatype)) {
            case TABLE:
                json.startArray();
                break;
            case RECORD:
                json.startObject();
                break;
            default:
            }
        }
        else {
            json.nullValue();
        }
        // Aliasings for the names of the children
        this.aliasingStack.push(AliasingGenerator.ALIASINGGENERATOR.generateNameAliasings(AliasingGenerator.NAME2ALIASING, datatype.getComponentNames()));
    }

    public void bodyDataValue(DataType datatype,
                              String name,
                              String s) {
        // Numeric types print as bare numbers; text that is not a valid decimal makes the
        // BigDecimal constructor throw NumberFormatException. Boolean.valueOf yields true only for
        // "true" in any letter case. Other types are written as quoted, escaped strings.
        if(datatype instanceof NumericDatum) {
            json.value(new BigDecimal(s));
        }
        else if(datatype instanceof BOOLEAN) {
            json.value(Boolean.valueOf(s));
        }
        else {
            json.value(s);
        }
    }

    public void bodyDataValue(DataType datatype,
                              String name,
                              Readable r) {
        this.json.value(r);
    }

    public void bodyDataValue(DataType datatype,
                              String name,
                              InputStream bytes) {
        // Binary content is written as one Base64 text string; the cast expects the factory to
        // return a BASE64Encoding for ENCODING_BASE64.
        BASE64Encoding b64Enc = (BASE64Encoding)EncodingFactory.getEncoder(EncodingType.ENCODING_BASE64, MimeType.MIME_TEXT);
        StringWriter text      = new StringWriter();
        BufferedWriter writer  = new BufferedWriter(text, 2400);
        try {
            b64Enc.encode(bytes, writer);
        } catch (EncodingException e) {
            throw new DataTypeMarshallingException(name, datatype, e);
        } catch (IOException e) {
            // When the IOException wraps a SAXException, that cause is reported instead of the
            // wrapper.
            throw new DataTypeMarshallingException(name, datatype, e.getCause() instanceof SAXException ? e.getCause() : e);
        }
        try {
            // The BufferedWriter can still hold encoded text, so it must be flushed before the
            // StringWriter is read.
            writer.flush();
        } catch (IOException e) {
            throw new DataTypeMarshallingException(name, datatype, e);
        }

        this.json.value(text.toString());
    }

    @Deprecated
    public void bodyDataValue(DataType datatype,
                              String name,
                              char[] ch,
                              int start,
                              int length) {
        // CharBuffer is a Readable, so this reaches the Readable overload and the slice is written
        // as an escaped string.
        this.bodyDataValue(datatype, name, CharBuffer.wrap(ch, start, length));
    }

    public void endDataValue(DataType datatype,
                             String name,
                             boolean isNull) {
        // Mirrors startDataValue: it closes only what was opened, and pops the alias map for every
        // value, null or not.
        if(!isNull) {
            switch (this.getStructureType(datatype)) {
            case TABLE:
                json.endArray();
                break;
            case RECORD:
                json.endObject();
                break;
            default:
            }
        }
        this.aliasingStack.pop();
    }

    /**
     * Returns true when it has already written the value. Any failure, including a writer error
     * while replaying tokens, is wrapped in DataTypeMarshallingException with the name and
     * datatype.
     */
    private boolean customMarshal(DataValue value, String name) {
        boolean result = false;

        if(value    != null &&
            !value.isNull()) {
            DataType datatype = value.getDataType();
            if(datatype.getStructureType() != StructureType.PRIMITIVE) {
                TypeMetadata  metadata   = datatype.getTypeMetadata();
                String        type_owner = metadata.get_type_owner();
                String        type_name  = metadata.get_type_name();

                if(datatype.getEncodeAs() == EncodeAs.JSON) {
                    try {
                        // A typed value that is not an OracleJsonValue fails the cast, and the
                        // ClassCastException is wrapped like any other failure.
                        OracleJsonValue jsonValue = (OracleJsonValue)value.getTypedValue(ValueType.DEFAULT);
                        customMarshal(jsonValue, name);
                        result = true;
                    } catch (Exception e) {
                        throw new DataTypeMarshallingException(name, datatype, e);
                    }
                }
                else if(SPATIAL_OWNER.equals(type_owner)) {
                    if(GEOMETRY_TYPE.equals(type_name)) {
                        try {
                            STRUCT struct = (STRUCT)value.getTypedValue(ValueType.DATUM);
                            JGeometry geometry = JGeometry.load(struct);
                            // The geometry is rendered to text and parsed again, so it is written
                            // as a nested value under the writer's comma tracking rather than as
                            // raw text.
                            String snippet = this.sdoToGeoJSON ?
                                geometry.toGeoJson() :
                                SdoGeomJSON.toSdoGeomJson(geometry, new Rsid(geometry.getSRID()));
                            JSONReader jr = new JSONReaderImpl(new StringReader(snippet));
                            while(jr.hasNext()) {
                                JSONToken token = jr.next();
                                json.append(token);
                            }
                            result = true;
                       } catch (Exception e) {
                            throw new DataTypeMarshallingException(name, datatype, e);
                        }
                    }
                    else if(GEORASTER_TYPE.equals(type_name)) {
                        try {
                            STRUCT struct = (STRUCT)value.getTypedValue(ValueType.DATUM);
                            JGeoRaster georaster = new JGeoRaster(struct);
                            String snippet = SdoGeorJSON.toGeorJson(georaster);
                            JSONReader jr = new JSONReaderImpl(new StringReader(snippet));
                            while(jr.hasNext()) {
                                JSONToken token = jr.next();
                                json.append(token);
                            }
                            result = true;
                        } catch (Exception e) {
                            throw new DataTypeMarshallingException(name, datatype, e);
                        }
                    }
                }
            }
            else if(datatype.getEncodeAs() == EncodeAs.JSON) {
                // For a primitive type encoded as JSON, its string value is taken to be JSON text.
                try {
                    customMarshalJSONString(value, name);
                    result = true;
                }
                catch(Exception e) {
                       throw new DataTypeMarshallingException(name, datatype, e);
                }

            }
        }
        return result;
    }

    private void customMarshalJSONString(DataValue value, String name) {
        String snippet = value.getStringValue().toString();

        // Parsing and replaying the text makes it a nested JSON value rather than a quoted string.
        JSONReader jr = new JSONReaderImpl(new StringReader(snippet));
        while(jr.hasNext()) {
            JSONToken token = jr.next();
            json.append(token);
        }
    }

    private void customMarshal(OracleJsonValue jsonValue, String name) {
        // Containers are serialized with toString and re-parsed; scalars map to single tokens.
        // Binary, date, interval and timestamp values have no JSON type, so their getString text
        // is written as a string. Decimals keep full precision as BigDecimal. A type outside these
        // cases writes nothing.
        switch (jsonValue.getOracleJsonType()) {
        case ARRAY:
        case OBJECT:
            {
                String snippet = jsonValue.toString();

                JSONReader jr = new JSONReaderImpl(new StringReader(snippet));
                while(jr.hasNext()) {
                    JSONToken token = jr.next();
                    json.append(token);
                }
            }
            break;
        case STRING:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonString().getString()));
            break;
        case TRUE:
            json.append(JSONTokenImpl.trueValue());
            break;
        case FALSE:
            json.append(JSONTokenImpl.falseValue());
            break;
        case NULL:
            json.append(JSONTokenImpl.nullValue());
            break;
        case DECIMAL:
            json.append(JSONTokenImpl.numericValue(jsonValue.asJsonDecimal().bigDecimalValue()));
            break;
        case DOUBLE:
            json.append(JSONTokenImpl.numericValue(jsonValue.asJsonDouble().doubleValue()));
            break;
        case FLOAT:
            json.append(JSONTokenImpl.numericValue(jsonValue.asJsonFloat().floatValue()));
            break;
        case BINARY:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonBinary().getString()));
            break;
        case DATE:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonDate().getString()));
            break;
        case INTERVALDS:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonIntervalDS().getString()));
            break;
        case INTERVALYM:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonIntervalYM().getString()));
            break;
        case TIMESTAMP:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonTimestamp().getString()));
            break;
        case TIMESTAMPTZ:
            json.append(JSONTokenImpl.stringValue(jsonValue.asJsonTimestampTZ().getString()));
            break;
        default:
        }
    }

    /**
     * A null datatype yields null.
     */
    public StructureType getStructureType(DataType datatype) {
        StructureType structureType = null;

        if(datatype != null) {
            structureType = datatype.getStructureType();
        }
        return structureType;
    }

    /**
     * Looks up a child's name in the alias map of the innermost open value.
     */
    private String getAlias(String name) {
        Map<String, String> aliasings = this.aliasingStack.peek();
        return AliasingGenerator.getAlias(aliasings, name);
    }

    private final Stack<Map<String, String>> aliasingStack;
    private final JSONWriter json;
    private final boolean sdoToGeoJSON;

    /**
     * Values owned by any other schema are not treated as spatial.
     */
    private static final String SPATIAL_OWNER = "MDSYS";
    private static final String GEOMETRY_TYPE = "SDO_GEOMETRY";
    private static final String GEORASTER_TYPE = "SDO_GEORASTER";

}
