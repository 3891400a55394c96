/*
 * Converts a duality-view JSON schema into an OpenAPI-style schema, streaming output through a
 * JSONWriter instead of building a tree. The input is parsed with Jakarta JSON, then
 * processSqlProperties walks its properties: entries with extendedType go to handleScalar, which
 * hands each database type to DVTypes; a _metadata entry is copied as virtual columns; object,
 * array or untyped entries go to handleComplex, which recurses into processSqlProperties or
 * processSqlItems. Callers of the append methods own the writer and must have it positioned where
 * the next value or property name is allowed.
 */
package oracle.dbtools.rest.metadata.catalog.swagger.processors;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Set;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.metadata.catalog.swagger.OpenAPIException;
import oracle.dbtools.rest.metadata.catalog.swagger.types.DVTypes;

/***
 * 
 *    Processes a raw DV JSON Schema 
 *      e.g 
 *      {
 * 			"title": "TABLEA1242",
 * 			"description": "description for table a from jsonSchema",
 * 			"type": "object",
 * 			"dbObject": {
 * 			    "type": "table",
 * 			    "name": "TABLE_A",
 * 			    "schema": "TEST"
 * 			},
 * 			"properties": {
 * 			    "USER": {
 * 			        "type": "string",
 * 			        "title": "USER",
 * 			        "description": "description for user",
 * 			        "maxLength": 64
 * 			    },
 * 			    "STATUS": {
 * 			        "title": "STATUS",
 * 			        "description": "description for STATUS",
 * 			        "enum": [
 * 			            "Y",
 * 			            "N"
 * 			        ],
 * 			        "X-ORDS-TRANSLATE-VALUE": true
 * 			    },
 * 			    "ID": {
 * 			        "title": "ID",
 * 			        "description": "description for ID",
 * 			        "type": "integer"
 * 			    }
 * 			},
 * 			"required": [
 * 			    "USER",
 * 			    "ID"
 * 			],
 * 			"primary_keys": [
 * 			    "ID"
 * 			]
 * 		}
 * 
 *    Utilises JSON stream writers to generate more appropriate Swagger definitions.
 * 
 *  
 */
public class DualityViewsSchemaProcessor {
	
	
	/**
	 * Only used by transform to open a writer over its buffer.
	 */
	private final JSONStreams jsonStreams;
	/**
	 * Receives every scalar type written by writeValue.
	 */
	private final DVTypes dvTypes;
	/**
	 * Key for the object name at the root; when it is absent or empty the legacy sqlObjectName key
	 * is read instead.
	 */
	static final String SQL_OBJECT_IDENTIFIER = "title";
	/**
	 * @deprecated Renamed {@link #SQL_OBJECT_IDENTIFIER SQL_OBJECT_IDENTIFIER}
	 */
	static final String LEGACY_SQL_OBJECT_IDENTIFIER = "sqlObjectName";
	static final String PROPERTIES_NAME = "properties";
	static final String PROPERTY_TYPE = "type";
	static final String PROPERTY_EXTENDED_TYPE = "extendedType";
	static final String ITEMS_IDENTIFIER = "items";
	static final String ANYOF_IDENTIFIER = "anyOf";
	static final String OBJECT_IDENTIFIER = "object";
	static final String ARRAY_IDENTIFIER = "array";


	/***
	 * Constructor for CDI managed instances.
	 * @param jsonStreams - JSONStreams impl.
	 */
	@Inject 
	public DualityViewsSchemaProcessor(JSONStreams jsonStreams) {
		this.jsonStreams = jsonStreams;
		this.dvTypes = new DVTypes();
	}

	/***
	 * Generic constructor.
	 */
	public DualityViewsSchemaProcessor() {
		this.jsonStreams = new JSONStreamsProvider();
		this.dvTypes = new DVTypes();
	}

	public String transform(String inputRawJSON) throws IOException {
		return transform(inputRawJSON, false, null);
	}

	public String transform(String inputRawJSON, boolean includeVirtualColumns) throws IOException {
		return transform(inputRawJSON, includeVirtualColumns, null);
	}

	/**
	 * Writes into an in-memory buffer and flushes before reading it, since the writer may hold
	 * output back; ByteArrayOutputStream.toString decodes with the platform default charset. Null
	 * or empty input writes nothing to the buffer.
	 */
	public String transform(String inputRawJSON, boolean includeVirtualColumns, List<String> primaryKeys) throws IOException{
		String transformedJSON = "";
		OutputStream os = new ByteArrayOutputStream();
		JSONWriter json = jsonStreams.jsonWriter(os);
		append(inputRawJSON, json, includeVirtualColumns, primaryKeys);
		json.flush();
		transformedJSON = os.toString();
		return transformedJSON;
	}
	
	/**
	 * Writes a complete object { "<title>": { "properties": { ... } } }, opening and closing both
	 * levels itself; null or empty input writes nothing.
	 */
	public void append(String inputRawJSON, JSONWriter json, boolean includeVirtualColumns, List<String> primaryKeys){
		if (inputRawJSON != null && !"".equals(inputRawJSON)) {
			JsonReader reader = toJSON(inputRawJSON);
			JsonObject rootObject = reader.readObject();
			json.startObject();
			processSqlIdentifiers(rootObject, json);
			json.startObject();
			processSqlProperties(rootObject, json, includeVirtualColumns, primaryKeys);
			json.endObject();
			json.endObject();
		}
		else {
			return;
		}
	}
	
	public String append(String identifier, String inputRawJSON, JSONWriter json){
		return append(identifier, inputRawJSON, json, false, null);
	}
	
	public String append(String identifier, String inputRawJSON, JSONWriter json, boolean includeVirtualColumns){
		return append(identifier, inputRawJSON, json, includeVirtualColumns, null);
	}
	
	/**
	 * Writes "<identifier>": { "properties": { ... } } into an object the caller has already
	 * opened and returns the identifier, or returns "" with nothing written when the input is null
	 * or empty. The title in the input is not read here.
	 */
	public String append(String identifier, String inputRawJSON, JSONWriter json, boolean includeVirtualColumns, List<String> primaryKeys){
		if (inputRawJSON != null && !"".equals(inputRawJSON)) {
			JsonReader reader = toJSON(inputRawJSON);
			JsonObject rootObject = reader.readObject();
			json.propertyName(identifier);
			json.startObject();
			processSqlProperties(rootObject, json, includeVirtualColumns, primaryKeys);
			json.endObject();
			return identifier;
		}
		else {
			return "";
		}
	}

	private void processSqlIdentifiers(JsonObject root, JSONWriter json) {
		String identifier = getStringProperty(root, SQL_OBJECT_IDENTIFIER);
		// getStringProperty returns "" for an absent key or an empty title, so the legacy key is
		// consulted only then.
		identifier = "".equals(identifier) ? getStringProperty(root, LEGACY_SQL_OBJECT_IDENTIFIER) : identifier;
		// Both keys missing or empty ends generation with an OpenAPIException; the outer
		// startObject has already been written by then.
		boolean valid = areParamsValid(identifier);
		if (!valid) {
			throw OpenAPIException.invalidJSONSchemaSQLObjectName();
		}
		json.propertyName(identifier);
	}

	/**
	 * Writes "properties": { ... } for one object level; a level without a properties object
	 * throws. The same primaryKeys list is passed to every nested level, so a nested property
	 * whose name is in it is flagged too.
	 */
	private void processSqlProperties(JsonObject root, JSONWriter json, boolean includeVirtualColumns, List<String> primaryKeys) {
		JsonObject propertiesObject = root.getJsonObject(PROPERTIES_NAME);
		if (propertiesObject == null) {
			throw OpenAPIException.invalidJSONSchemaPropertiesProperty();
		}
        
		Set<String> propertyKeys = propertiesObject.keySet();
		Boolean hasDBProvidedVirtualColumns = false;
		json.propertyName(PROPERTIES_NAME);
		json.startObject();
		for (String property: propertyKeys) {
			Boolean isdbProvidedVC = false;
            // A _metadata entry means the database supplies virtual columns, which also stops the
            // synthetic ones below from being added.
            if ("_metadata".equalsIgnoreCase(property)) {
                isdbProvidedVC = true;
                hasDBProvidedVirtualColumns = true;
            }
            // dbPrimaryKey is left out of the generated schema.
            if ("dbPrimaryKey".equalsIgnoreCase(property)) {
                continue;
            }
			JsonObject jsonObject = propertiesObject.getJsonObject(property);
			// The scalar check comes first, so a _metadata entry that itself has extendedType is
			// written as a scalar.
			if (isScalarProperty(jsonObject)) {
				handleScalar(property, jsonObject, json, primaryKeys);
			}
            else if (isdbProvidedVC) {
                processDBVirtualColumns(property, jsonObject, json);
            }
			else {
				// Nested levels are always given false, so synthetic virtual columns can only
				// appear in the top-level properties.
				handleComplex(property, jsonObject, json, false, primaryKeys);
			}
		}
        // Adding them only when none came from the database avoids a second _metadata key in the
        // same object.
        if (!hasDBProvidedVirtualColumns && includeVirtualColumns) {
		 	processVirtualColumns(json);
        }
		json.endObject();
	}

    /**
     * Copies the _metadata children as scalar properties under "_metadata": { "properties": { ...
     * } }; no child is marked as a primary key because null is passed for the key list.
     */
    private void processDBVirtualColumns(String propertyName, JsonObject root, JSONWriter json) {
        json.propertyName(propertyName);
        json.startObject();
        json.propertyName(PROPERTIES_NAME);
        json.startObject();
        Set<String> propertyColumns = root.keySet();
        for(String propertyColumn: propertyColumns) {
            JsonObject jsonObject = root.getJsonObject(propertyColumn);
            handleScalar(propertyColumn, jsonObject, json, null);
        }
        json.endObject();
        json.endObject();
    }

	/**
	 * Writes "_metadata": { "properties": { "etag": {"type":"string"}, "asof": {"type":"string"} }
	 * }.
	 */
	private void processVirtualColumns(JSONWriter json) {
        json.propertyName("_metadata");
        json.startObject();
        json.propertyName(PROPERTIES_NAME);
		json.startObject();
		json.propertyName("etag");
		json.startObject();
        json.property(PROPERTY_TYPE, "string");
		json.endObject();
		json.propertyName("asof");
		json.startObject();
		json.property(PROPERTY_TYPE, "string");
		json.endObject();
		json.endObject();
        json.endObject();
	}

	/**
	 * Missing items leaves the array schema with only its type. The items object is opened here,
	 * so the handlers get a null name and add no property name of their own.
	 */
	private void processSqlItems(JsonObject root, JSONWriter json, boolean includeVirtualColumns, List<String> primaryKeys) {
		JsonObject itemsObject = root.getJsonObject(ITEMS_IDENTIFIER);
		if (itemsObject == null) {
			return;
		}
		json.propertyName(ITEMS_IDENTIFIER);
		json.startObject();
		if (isScalarProperty(itemsObject)) {
			handleScalar(null, itemsObject, json, primaryKeys);
		}
		else {
			handleComplex(null, itemsObject, json, includeVirtualColumns, primaryKeys);
		}
		json.endObject();
	}

	
	/**
	 * True as soon as one string entry equals "null" ignoring case; non-string entries are
	 * skipped.
	 */
	private boolean isNullable(JsonArray dbTypes) {
		boolean nullable = false;
		for (int i = 0; i < dbTypes.size(); i++){
			if (JsonValue.ValueType.STRING.equals(dbTypes.get(i).getValueType())) {
				JsonString stringValue = (JsonString) dbTypes.get(i);
				String candidateValue = stringValue.getString();
				if ("null".equalsIgnoreCase(candidateValue)) {
					nullable = true;
					break;
				}
			}
		}
		return nullable;
	}
	
	/**
	 * A type list of exactly this many entries with one being "null" is written as a single
	 * nullable type rather than an anyOf.
	 */
	static final Integer MIN_ITEMS_WITH_NULL = 2;

	/**
	 * A single type name is written once with the key flag and isNullable false. For an array,
	 * ["number","null"] is flattened: no wrapper, one writeValue for number with isNullable true
	 * and the key flag passed on. ["string","number","null"] instead becomes { optional
	 * "x-ords-primary-key": "true", "anyOf": [string, number] } with isNullable true and the key
	 * flag false for each; ["number","string"] does the same with isNullable false. Any other
	 * extendedType value throws.
	 */
	private void handleScalar(String propertyName, JsonObject jsonObject, JSONWriter json, List<String> primaryKeys) {
		JsonValue extendedValue = jsonObject.get(PROPERTY_EXTENDED_TYPE);
		Boolean isPrimaryKey = (primaryKeys != null && primaryKeys.contains(propertyName));
		if (JsonValue.ValueType.STRING.equals(extendedValue.getValueType())){
			JsonString singleScalarValue = (JsonString) extendedValue;
			String rawType = singleScalarValue.getString();
			writePropertyIfExists(propertyName, json);
			writeValue(rawType, json, jsonObject, isPrimaryKey, false);
		}
		else if (JsonValue.ValueType.ARRAY.equals(extendedValue.getValueType())) {
			JsonArray dbTypes = (JsonArray) extendedValue;
			boolean isNullable = isNullable(dbTypes);
			boolean flattenNulls = (isNullable && dbTypes.size() == MIN_ITEMS_WITH_NULL);
			writePropertyIfExists(propertyName, json);
			if(!flattenNulls) json.startObject();
			if (isPrimaryKey && !flattenNulls) {
				json.property("x-ords-primary-key", "true");
			}
			if(!flattenNulls) {
				json.propertyName(ANYOF_IDENTIFIER);
				json.startArray();
			}
			for (int i = 0; i < dbTypes.size(); i++){
				JsonValue item = dbTypes.get(i);
				if (JsonValue.ValueType.STRING.equals(item.getValueType())) {
					JsonString stringValue = (JsonString) item;
					String candidateValue = stringValue.getString();
					// Write every type except "null".
					if (!"null".equalsIgnoreCase(candidateValue)){
						writeValue(candidateValue, json, jsonObject, flattenNulls && isPrimaryKey, isNullable);
					}
				}
			}
			if(!flattenNulls){
				json.endArray();
				json.endObject();
			}
 		}
        else {
            throw OpenAPIException.invalidJSONSchemaExtendedType();
        }
	}
	
	/**
	 * Skips the name when writing into an already opened items object, where the caller passes
	 * null.
	 */
	private void writePropertyIfExists(String propertyName, JSONWriter json){
		if (propertyName != null && !"".equals(propertyName)) {
			json.propertyName(propertyName);
		}
	}
	
	/**
	 * Hands the type name, the full property object and both flags to DVTypes together with the
	 * writer.
	 */
	private void writeValue(String rawType, JSONWriter json, JsonObject extendedPropertiesObject, Boolean isPrimaryKey, Boolean isNullable) {
		dvTypes.handleComplexOutType(json, rawType, extendedPropertiesObject, isPrimaryKey, isNullable);
	}

	/**
	 * Dispatches on the type key: object recurses, array goes through processSqlItems, and a
	 * missing or empty type is written as free JSON with description "JSON". Any other type value
	 * writes nothing, not even the property name.
	 */
	private void handleComplex(String propertyName, JsonObject jsonObject, JSONWriter json, boolean includeVirtualColumns, List<String> primaryKeys) {
		String rawType = "";
		if (jsonObject.containsKey(PROPERTY_TYPE)){
			rawType = jsonObject.getString(PROPERTY_TYPE);
		}
		boolean isObject = OBJECT_IDENTIFIER.equalsIgnoreCase(rawType);
		boolean isArray = ARRAY_IDENTIFIER.equalsIgnoreCase(rawType);
		boolean isCustomJSON = "".equals(rawType);
		if (isObject) {
			//Not a nested table, but an actual object e.g  "{
			//			    "bonus": {
			//					    "type": "object",
			//					    "properties": {
			//					        "comm": {
			//					            "type": "number"
			//					        },
			//					        "sal": {
			//					            "type": "number"
			//					    		}
			//							}
			//					}
			//		",
			if (propertyName != null) {
				writePropertyIfExists(propertyName, json);
				json.startObject();
				json.property(PROPERTY_TYPE, OBJECT_IDENTIFIER);
			}
			processSqlProperties(jsonObject, json, includeVirtualColumns, primaryKeys);
			if (propertyName != null) {
				json.endObject();
			}
		}
		else if (isArray) {
			// An array e.g  "{
			//			    "multiple_values": {
			//					    "type": "array",
			//					    "items": {
			//					        "type": "number"
			//					    }
			//					}
			//			},
			writePropertyIfExists(propertyName, json);
			json.startObject();
			json.property(PROPERTY_TYPE, ARRAY_IDENTIFIER);
			processSqlItems(jsonObject, json, includeVirtualColumns, primaryKeys); //items property name only exists for arrays
			json.endObject();
		}
		else if (isCustomJSON){
			//			    "bonus2": {
			//					    "type": "",
			//						"x-ords-primary-key" : "true" - iff its a primary key
			//					}
			writePropertyIfExists(propertyName, json);
			json.startObject();
			// Matched by name as for scalars, so a JSON column listed in primaryKeys gets the same
			// string flag.
			if (primaryKeys != null && primaryKeys.contains(propertyName)) {
				json.property("x-ords-primary-key", "true");
			}
			json.property("description", "JSON");
			json.endObject();

		}
	}

	/**
	 * The presence of extendedType alone decides, whatever its value.
	 */
	private boolean isScalarProperty(JsonObject jsonObject) {
		boolean isScalar = false;
		if (jsonObject.containsKey(PROPERTY_EXTENDED_TYPE)) {
			isScalar = true;
		}
		return isScalar;
	}

	/**
	 * Absent keys give ""; a present key must hold a string value.
	 */
	private String getStringProperty(JsonObject object, String propertyName) {
		if (object.containsKey(propertyName)) {
			return object.getJsonString(propertyName).getString();
		}
		return "";
	}

	private JsonReader toJSON(String json) {
		JsonReader reader = Json.createReader(new StringReader(json));
		return reader;
	}
	
	private boolean areParamsValid(String identifier){
		boolean result = true;
		if (identifier == null || "".contentEquals(identifier)){
			result = false;
		}
		return result;
	}

}
