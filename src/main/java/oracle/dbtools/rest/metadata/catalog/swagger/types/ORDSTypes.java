/*
 * Maps ORDS and database type names onto OpenAPI schema fragments written through a JSONWriter,
 * and serves as the base that DVTypes extends. Classification helpers decide whether a parameter
 * is simple, a cursor or excluded. Simple types go through getOpenAPIType and
 * getSimpleTypePattern; other types are normalised by normalizeComplexType and then written by
 * handleComplexOutType. A cursor becomes an array of objects whose column schemas come from
 * calling back into handleComplexOutType, so a subclass override also governs cursor columns.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.types;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;

@Provides
public class ORDSTypes {

    /**
     * An exact, case-insensitive match on just two names; a null type is not excluded.
     */
    public boolean isExcludedComplexType(String type) {
        return "BFILE".equalsIgnoreCase(type) || "NBLOB".equalsIgnoreCase(type);
    }

    public boolean isExcludedComplexType(Parameter parameter) {
        return isExcludedComplexType(parameter.paramType);
    }

    /**
     * A null paramType counts as simple, so a parameter without a type is written as a simple
     * type. The parameter itself must not be null.
     */
    public boolean isSimpleType(Parameter parameter) {
        return "INT".equalsIgnoreCase(parameter.paramType) || "DOUBLE".equalsIgnoreCase(parameter.paramType) || "STRING".equalsIgnoreCase(parameter.paramType) || "BOOLEAN".equalsIgnoreCase(parameter.paramType) || parameter.paramType == null;
    }

    public boolean isCursorType(Parameter parameter) {
        return "CURSOR".equalsIgnoreCase(parameter.paramType);
    }

    public String getSimpleTypePattern(String ordsType) {
        if (ordsType == null) {
            return null;
        }
        // Only timestamp-family and date names get a pattern. It requires a full date and time
        // with seconds, an optional fractional part, and either Z or an hour:minute offset. Every
        // other type returns null.
        if (ordsType.toUpperCase().startsWith("TIMESTAMP") || "date".equalsIgnoreCase(ordsType)) {
            return "^\\d{4}-[01]\\d-[0123]\\dT[012]\\d:[0-5]\\d:[0-5]\\d(.\\d+)?(Z|([-+][012]\\d:[0-5]\\d))$";
        }
        return null;
    }

    /**
     * type must not be null: the equality tests tolerate null, but the first startsWith call would
     * throw. Prefix and suffix tests are case-sensitive, so callers pass upper-case names such as
     * those returned by normalizeComplexType.
     */
    public void handleComplexOutType(JSONWriter json, String type, Parameter originalParameter) {
        // Interval types become objects that list their integer components under properties, with
        // no type key of their own.
        if ("INTERVALDS".equalsIgnoreCase(type) || "DSINTERVAL".equalsIgnoreCase(type)) {
            json.startObject();
                json.propertyName("properties");
                    json.startObject();
                        json.propertyName("HOURS");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                        json.propertyName("MINUTES");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                        json.propertyName("SECONDS");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                        json.propertyName("NANOS");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                    json.endObject();
            json.endObject();
        } else if ("INTERVALYM".equalsIgnoreCase(type) || "YMINTERVAL".equalsIgnoreCase(type)) {
            json.startObject();
                json.propertyName("properties");
                    json.startObject();
                        json.propertyName("YEARS");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                        json.propertyName("MONTHS");
                        json.startObject();
                            json.property("type", "integer");
                        json.endObject();
                json.endObject();
            json.endObject();
        } else if ("NUMBER".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "number");
            json.endObject();
        } else if ("LONG".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "integer");
            json.property("format", "int64");
            json.endObject();
        } else if ("DATE".equalsIgnoreCase(type) || type.startsWith("TIMESTAMP")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "date-time");
            json.property("pattern", getSimpleTypePattern(type));
            getSimpleTypePattern(type);
            json.endObject();
        } else if ("VARCHAR2".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if ("VARCHAR".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if (type.startsWith("ANY")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if (type.endsWith("BLOB")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
            json.endObject();
        } else if (type.endsWith("CLOB")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if (type.endsWith("LOB")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if (type.endsWith("BFILE")) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if (type.endsWith("RAW")) {
            json.startObject();
            json.property("type", "string");
            json.property("format", "byte");
            json.endObject();
        } else if (type.endsWith("DOUBLE") || type.endsWith("FLOAT")) {
            json.startObject();
            json.property("type", "number");
            json.endObject();
        } else if ("CHAR".equalsIgnoreCase(type)) {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        } else if ("JSON".equalsIgnoreCase(type)) {
            json.startObject();
            json.endObject();
        } else if ("CURSOR".equalsIgnoreCase(type)) {
            writeCursorInJSON(json, type, originalParameter);
        } else {
            json.startObject();
            json.property("type", "string");
            json.endObject();
        }
    }

    /**
     * Without a parameter, or with no cursor columns, the schema is an array of untyped objects. A
     * non-null parameter must have a non-null cursorColumns list.
     */
    private void writeCursorInJSON(JSONWriter json, String type, Parameter originalParameter) {
        if (originalParameter == null || originalParameter.cursorColumns.size() < 1) {
            json.startObject();
            json.property("type", "array");
            json.propertyName("items");
            json.startObject();
            json.property("type", "object");
            json.endObject();
            json.endObject();
        } else {
            json.startObject();
            json.property("type", "array");
            json.propertyName("items");
            json.startObject();
            json.property("type", "object");

            json.propertyName("properties");
            json.startObject();

            // Each column becomes a named property. Simple columns get a type and an optional
            // pattern; other columns recurse through handleComplexOutType, so a nested CURSOR
            // column produces a nested array.
            for (Parameter param : originalParameter.cursorColumns) {
                json.propertyName(param.name);
                if (isSimpleType(param)) {
                    json.startObject();
                    JSONUtilities.includeIfExists(json, "type", getOpenAPIType(param.paramType));
                    JSONUtilities.includeIfExists(json, "pattern", getSimpleTypePattern(param.paramType));
                    json.endObject();
                } else {
                    handleComplexOutType(json, normalizeComplexType(param.paramType), param);
                }
            }
            // Closes, in order, the properties map, the items object and the outer array schema.
            json.endObject();
            json.endObject();
            json.endObject();
        }
    }

    /**
     * Collapses parameterised names: INTERVAL YEAR TO MONTH gives INTERVALYM, INTERVAL DAY TO
     * SECOND gives INTERVALDS, and TIMESTAMP WITH TIME ZONE gives TIMESTAMP. Matching is
     * case-sensitive and YEAR is checked before DAY. Other names pass through unchanged.
     */
    public String normalizeComplexType(String type) {
        if (type == null) {
            return null;
        }
        if (type.startsWith("INTERVAL") && type.contains("YEAR")) {
            return "INTERVALYM";
        }

        if (type.startsWith("INTERVAL") && type.contains("DAY")) {
            return "INTERVALDS";
        }
        if (type.startsWith("TIMESTAMP")) {
            return "TIMESTAMP";
        }
        return type;
    }

    /**
     * Maps the five simple names case-insensitively, for example int to integer and double to
     * number. Null returns null, and any other name becomes object.
     */
    public String getOpenAPIType(String ordsType) {
        if (ordsType == null) {
            return null;
        }
        String converted = ordsType.toLowerCase();
        if ("timestamp".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("double".equalsIgnoreCase(ordsType)) {
            converted = "number";
        } else if ("int".equalsIgnoreCase(ordsType)) {
            converted = "integer";
        } else if ("string".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("boolean".equalsIgnoreCase(ordsType)) {
            converted = "boolean";
        } else {
            converted = "object";
        }
        return converted;
    }
}
