/*
 * Turns a type name into an OpenAPI schema object. It extends the base ORDSTypes mapping with
 * formats for doubles, floats and binaries, a duration pattern for intervals, and optional
 * extended properties. handleComplexOutType upper-cases the type, opens an object and writes the
 * type and format from the first branch that matches. writeExtendedProperties then adds validated
 * constraints, and the primary-key and nullable flags follow before the object is closed. Extended
 * properties come from a caller-supplied JSON object. Each key is checked against both its value's
 * JSON type and the schema type, and OpenAPIException is thrown when either does not fit.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * Overrides the three-argument entry point of ORDSTypes, so calls made through the base class use
 * this mapping, including cursor columns written by writeCursorInJSON.
 */
public class DVTypes extends ORDSTypes {
    // ISO-8601 duration pattern used for interval types
    public static final String INVTERVAL_PATTERN = "^P(((\\d+((\\.|\\,)\\d)?)(Y|M|D|W){0,1})*)?(T{1})?(((\\d+((\\.|\\,)\\d)?)(H|M|S){1})*)?$|^P\\d{4}-\\d{2}-\\d{2}T(\\d{2}:\\d{2}:\\d{2})$";

    /**
     * Ignores originalParameter, so a CURSOR type gets no array schema here and falls to the
     * default string branch. It passes null properties and false flags, so only the base type and
     * format are written.
     */
    @Override
    public void handleComplexOutType(JSONWriter json, String type, Parameter originalParameter) {
        handleComplexOutType(json, type, null, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * isPrimaryKey and isNullable are unboxed, so they must not be null. A null type writes
     * nothing at all, not even an empty object.
     */
    public void handleComplexOutType(JSONWriter json, String type, JsonObject properties, Boolean isPrimaryKey, Boolean isNullable) {
        if (type == null) {
            return;
        }
        // Upper-casing lets the startsWith and endsWith tests below match lower or mixed case, and
        // writeExtendedProperties receives this same upper-cased name to compare against.
        String uppperType = type.toUpperCase();
        if ("STRING".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("BOOLEAN".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "boolean");
        } else if ("NULL".equalsIgnoreCase(uppperType)) {
            // A NULL type becomes a nullable string, and writeExtendedProperties returns at once
            // for it.
            json.startObject();
            json.property("type", "string");
            json.propertyName("nullable");
            json.value(Boolean.TRUE);
        } else if ("NUMBER".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
        } else if ("INTEGER".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "integer");

        } else if ("LONG".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "integer");
            json.property("format", "int64");

        } else if ("DOUBLE".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
        } else if ("FLOAT".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        } else if ("INTERVALDS".equalsIgnoreCase(uppperType) || "DSINTERVAL".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        } else if ("INTERVALYM".equalsIgnoreCase(uppperType) || "YMINTERVAL".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("pattern", INVTERVAL_PATTERN);
        } else if ("DATE".equalsIgnoreCase(uppperType) || uppperType.startsWith("TIMESTAMP")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "date-time");
        } else if ("VARCHAR2".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("VARCHAR".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        } else if (uppperType.startsWith("ANY")) {
            json.startObject();
            json.property("type", "string");
        } else if ("BINARY".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if ("BINARYDOUBLE".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "double");
        } else if ("BINARYFLOAT".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "number");
            json.property("format", "float");
        } else if ("BFILE".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if (uppperType.endsWith("BLOB")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if (uppperType.endsWith("CLOB")) {
            json.startObject();
            json.property("type", "string");
        } else if (uppperType.endsWith("LOB")) {
            json.startObject();
            json.property("type", "string");
        } else if (uppperType.endsWith("BFILE")) {
            json.startObject();
            json.property("type", "string");
        } else if (uppperType.endsWith("RAW")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
        } else if ("CHAR".equalsIgnoreCase(uppperType)) {
            json.startObject();
            json.property("type", "string");
        } else if ("JSON".equalsIgnoreCase(uppperType)) {
            // JSON opens an object with no type, leaving the value unconstrained, though extended
            // properties and flags may still be added.
            json.startObject();
        } else {
            // Names that match no branch, CURSOR among them, default to a plain string.
            json.startObject();
            json.property("type", "string");
        }
        // Must run between startObject and endObject, because it writes bare property pairs into
        // the object that is still open.
        writeExtendedProperties(json, uppperType, properties);
        if (isPrimaryKey) {
            // This flag is written as the string "true", not as a JSON boolean like nullable
            // below.
            json.property("x-ords-primary-key", "true");
        }
        if (isNullable) {
            json.propertyName("nullable");
            json.value(Boolean.TRUE);
        }

        json.endObject();
    }

    /**
     * Writes the supported extended properties into the currently open object, validating each value
     * against the type. Properties that do not apply to the type are skipped.
     * @param json
     * @param type
     * @param properties
     */
    private void writeExtendedProperties(JSONWriter json, String type, JsonObject properties) {
        // NULL types and absent properties carry nothing to write.
        if ("NULL".equalsIgnoreCase(type) || properties == null) {
            return;
        }
        // Keys are matched case-insensitively but written with their original spelling. Keys
        // outside the recognised set are skipped silently.
        for (Iterator<Map.Entry<String, JsonValue>> iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, JsonValue> entry = iter.next();
            String key = entry.getKey();
            JsonValue value = entry.getValue();
            
            // minimum and maximum count as numeric properties and also as range limits, which lets
            // date types drop them while keeping minLength, maxLength and multipleOf.
            boolean isSimpleRanged ="minimum".equalsIgnoreCase(key) || "maximum".equalsIgnoreCase(key);
            boolean isNumericalProperty = "minLength".equalsIgnoreCase(key) || "maxLength".equalsIgnoreCase(key) 
                                          || "multipleOf".equalsIgnoreCase(key) || isSimpleRanged;
            
            boolean isExclusiveProperty ="exclusiveMinimum".equalsIgnoreCase(key) || "exclusiveMaximum".equalsIgnoreCase(key);
            boolean isStringProperty="pattern".equalsIgnoreCase(key) || "format".equalsIgnoreCase(key);

            // Range limits are not written for date and interval types.
            boolean isDateType=type.contains("INTERVAL") || "DATE".equals(type) || type.contains("TIMESTAMP");
            
            // For a DATE type, {"minimum": 1, "minLength": 2} writes only minLength 2; for NUMBER
            // both are written.
            if (isNumericalProperty) {
                if(isDateType && isSimpleRanged){
                    continue;
                }
                validateNumericExtendedProperty(key, value);
                // The cast cannot fail once validation has confirmed a NUMBER value.
                JsonNumber numericValue= (JsonNumber)value;
                json.propertyName(key);
                json.value(numericValue.numberValue());
            } else if (isExclusiveProperty) {
                // Date and interval types skip exclusive bounds entirely, matching the rule for
                // minimum and maximum.
                if(isDateType){
                    continue;
                }
                // Example: {"exclusiveMaximum": 10} is written as "maximum": 10 followed by
                // "exclusiveMaximum": true.
                validateExclusiveExtendedProperty(key, value);
                JsonNumber numericValue= (JsonNumber)value;
                // An exclusive bound is written as the bound itself plus a boolean flag.
                if ("exclusiveMinimum".equalsIgnoreCase(key)) {
                    json.propertyName("minimum");
                    json.value(numericValue.numberValue());
                } else {
                    json.propertyName("maximum");
                    json.value(numericValue.numberValue());
                }
                json.propertyName(key);
                json.value(Boolean.TRUE);
            } else if (isStringProperty) {
                // pattern and format are written only for STRING, CLOB, VARCHAR or VARCHAR2. On
                // other types they are skipped here rather than reported, so the type check in
                // validateStringExtendedProperty does not fire from this call.
                boolean isStringFamilyType = "STRING".equalsIgnoreCase(type) ||
                                             "CLOB".equalsIgnoreCase(type) ||
                                             "VARCHAR".equalsIgnoreCase(type) ||
                                             "VARCHAR2".equalsIgnoreCase(type);
                if(!isStringFamilyType){
                    continue;
                }
                validateStringExtendedProperty(type, key, value);
                JsonString stringValue=(JsonString)value;
                // getChars yields the string contents, which are passed straight to the writer.
                json.property(key,stringValue.getChars());
            }
        }
    }

    /**
     * Exclusive bounds follow the same rule as the other numeric properties: the value must be a
     * JSON number.
     */
    private void validateExclusiveExtendedProperty(String propertyName, JsonValue propertyValue) {
        validateNumericExtendedProperty(propertyName, propertyValue);
    }

    /**
     * Throws OpenAPIException naming the property and the actual value type, for example STRING
     * for {"minLength": "5"}.
     */
    private void validateNumericExtendedProperty(String propertyName, JsonValue propertyValue) {
        if(!JsonValue.ValueType.NUMBER.equals(propertyValue.getValueType())){
            throw OpenAPIException.invalidNumericExtendedPropertyValue(propertyName,propertyValue.getValueType().name());
        }
    }

    private void validateStringExtendedProperty(String type, String propertyName, JsonValue propertyValue) {
        // The type is checked before the value, so only string-family types pass. A failing type is reported
        // even when the value is a valid string.
        if(!"STRING".equalsIgnoreCase(type) && !"CLOB".equalsIgnoreCase(type)
           && !"VARCHAR".equalsIgnoreCase(type) && !"VARCHAR2".equalsIgnoreCase(type)){
            throw OpenAPIException.invalidExtendedPropertyForType(propertyName, type);
        }
        if(!JsonValue.ValueType.STRING.equals(propertyValue.getValueType())){
            throw OpenAPIException.invalidStringExtendedPropertyValue(propertyName, propertyValue.getValueType().name());
        }
    }
}
