/*
 * Reports a JSON schema of a duality view that can't be described in OpenAPI. Each static factory
 * builds one fixed message from the property, type or value kind it is given. Extending
 * IllegalArgumentException keeps the exception unchecked.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

/**
 * The JSON schema of a duality view can not be described in OpenAPI.
 */
public class OpenAPIException extends IllegalArgumentException {

    /**
     * The constructor is private, so instances come only from the named factories.
     */
    private OpenAPIException(String message) {
        super(message);
    }

    /**
     * Used when an extended property is given for a type it does not apply to.
     */
    public static OpenAPIException invalidExtendedPropertyForType(String propertyName, String type) {
        return new OpenAPIException("The extended property " + propertyName + " is not valid for the type " + type);
    }

    public static OpenAPIException invalidJSONSchemaExtendedType() {
        return new OpenAPIException("The JSON schema has an extended type that is not valid");
    }

    public static OpenAPIException invalidJSONSchemaPropertiesProperty() {
        return new OpenAPIException("The JSON schema has a properties property that is not an object");
    }

    public static OpenAPIException invalidJSONSchemaSQLObjectName() {
        return new OpenAPIException("The JSON schema has no valid SQL object name");
    }

    /**
     * valueType names the kind of JSON value that was found where a number was required.
     */
    public static OpenAPIException invalidNumericExtendedPropertyValue(String propertyName, String valueType) {
        return new OpenAPIException("The extended property " + propertyName + " must be a number, not " + valueType);
    }

    /**
     * This is the string counterpart of the numeric check above.
     */
    public static OpenAPIException invalidStringExtendedPropertyValue(String propertyName, String valueType) {
        return new OpenAPIException("The extended property " + propertyName + " must be a string, not " + valueType);
    }

    private static final long serialVersionUID = -2371066214337006561L;
}
