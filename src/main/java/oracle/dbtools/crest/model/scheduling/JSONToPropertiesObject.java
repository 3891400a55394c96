/*
 * Copies a JSON object into a PropertiesObject. Each member's key is mapped to the object's
 * internal property name. JSON null sets the property to null, and arrays become child objects or
 * raw values in a named collection. Members whose declared data type is PropertiesObject recurse
 * into the child object, and other values are decoded with StringUtilities before setProperty.
 * Once all members are set, the object is validated and, if it supports it, synchronised through
 * propsToVars. The static helpers unwrap JSON values to plain text and flatten arrays of objects
 * into lists of sorted string maps.
 */
package oracle.dbtools.crest.model.scheduling;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.util.string.StringUtilities;

public class JSONToPropertiesObject {

	public static final String EMPTY_STR = "";
	public static final String DATA_TYPE_JSON_OBJECT = "JsonObject";

	public static void main(String[] args) {
		String json1 = "{\r\n" + 
				"\"owner\":\"SCHED_DEMO_USER\",\r\n" + 
				"\"job_name\":\"RAND_EXEC_HOUR0_20_40\",\r\n" + 
				"\"job_style\":\"REGULAR\",\r\n" + 
				"\"program_owner\":\"SCHED_DEMO_USER\",\r\n" + 
				"\"program_name\":\"RANDOM_EXEC_TIME\",\r\n" + 
				"\"schedule_type\":\"CALENDAR\",\r\n" + 
				"\"start_date\":\"2021-09-09T09:32:05Z\",\r\n" + 
				"\"repeat_interval\":\"freq=hourly;byminute=0,20,40\",\r\n" + 
				"\"job_class\":\"DEFAULT_JOB_CLASS\",\r\n" + 
				"\"enabled\":\"TRUE\",\r\n" + 
				"\"auto_drop\":\"FALSE\",\r\n" + 
				"\"job_priority\":\"3\",\r\n" + 
				"\"store_output\":\"TRUE\",\r\n" + 
				"\"stop_on_window_close\":\"FALSE\",\r\n" + 
				"\"instance_stickiness\":\"TRUE\",\r\n" + 
				"\"nls_env\":\"NLS_LANGUAGE=&apos;AMERICAN&apos; NLS_TERRITORY=&apos;AMERICA&apos; NLS_CURRENCY=&apos;$&apos; NLS_ISO_CURRENCY=&apos;AMERICA&apos; NLS_NUMERIC_CHARACTERS=&apos;.,&apos; NLS_CALENDAR=&apos;GREGORIAN&apos; NLS_DATE_FORMAT=&apos;DD-MON-RR&apos; NLS_DATE_LANGUAGE=&apos;AMERICAN&apos; NLS_SORT=&apos;BINARY&apos; NLS_TIME_FORMAT=&apos;HH.MI.SSXFF AM&apos; NLS_TIMESTAMP_FORMAT=&apos;DD-MON-RR HH.MI.SSXFF AM&apos; NLS_TIME_TZ_FORMAT=&apos;HH.MI.SSXFF AM TZR&apos; NLS_TIMESTAMP_TZ_FORMAT=&apos;DD-MON-RR HH.MI.SSXFF AM TZR&apos; NLS_DUAL_CURRENCY=&apos;$&apos; NLS_COMP=&apos;BINARY&apos; NLS_LENGTH_SEMANTICS=&apos;BYTE&apos; NLS_NCHAR_CONV_EXCP=&apos;FALSE&apos;\",\r\n" + 
				"\"allow_runs_in_restricted_mode\":\"FALSE\",\r\n" + 
				"\"comments\":\"starting hourly on minute 0,20,40\",\r\n" + 
				"\"restartable\":\"FALSE\",\r\n" + 
				"\"has_constraints\":\"FALSE\",\r\n" + 
				"\"fail_on_script_error\":\"FALSE\",\r\n" + 
				"\"parallel_instances\":\"FALSE\"\r\n" +
				"}";
		String nls = "NLS_LANGUAGE='AMERICAN' NLS_TERRITORY='AMERICA' NLS_CURRENCY='$' NLS_ISO_CURRENCY='AMERICA' NLS_NUMERIC_CHARACTERS='.,' NLS_CALENDAR='GREGORIAN' NLS_DATE_FORMAT='DD-MON-RR' NLS_DATE_LANGUAGE='AMERICAN' NLS_SORT='BINARY' NLS_TIME_FORMAT='HH.MI.SSXFF AM' NLS_TIMESTAMP_FORMAT='DD-MON-RR HH.MI.SSXFF AM' NLS_TIME_TZ_FORMAT='HH.MI.SSXFF AM TZR' NLS_TIMESTAMP_TZ_FORMAT='DD-MON-RR HH.MI.SSXFF AM TZR' NLS_DUAL_CURRENCY='$' NLS_COMP='BINARY' NLS_LENGTH_SEMANTICS='BYTE' NLS_NCHAR_CONV_EXCP='FALSE'";
		String enc = StringUtilities.encodeAttributeValueJSON(nls);
		System.out.println(enc);
		System.out.println(StringUtilities.decodeAttributeValueJSON(enc));
	}

	/**
	 * Reading or parsing failures, such as malformed JSON or a non-object root, are swallowed
	 * without output, leaving the object unchanged.
	 */
	public void transformToObject(PropertiesObject object, InputStream stream) {
		JsonObject jdoc = null;

		try {
			jdoc = Json.createReader(stream).readObject();
			processProperties(object, jdoc);
		} catch (Exception e) {
		}
	}
	
	public void transformToObject(PropertiesObject object, String json) {
		JsonObject jdoc = null;

		try {
			// The text is encoded as UTF-8 before parsing; a null string throws inside the try and
			// is printed.
			InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
			jdoc = Json.createReader(stream).readObject();
			processProperties(object, jdoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void processProperties(PropertiesObject obj, JsonObject pmElement) {
		try {
			if (pmElement != null) {
				for (Map.Entry<String, JsonValue> entry : pmElement.entrySet()) {
					String key = entry.getKey();
					// Keys with no internal mapping are used as they appear in the JSON.
					String name = obj.getInternalPropertyName(key);
					if (name == null) {
						name = key;
					}
					JsonValue val = entry.getValue();
					JsonValue.ValueType type = val.getValueType();
					String datatype = obj.getPropertyDataType(name);
					// Passes a real null rather than the text "null" that getString would return
					// for JsonValue.NULL.
					if (JsonValue.NULL.equals(val)) {
						obj.setProperty(StringUtilities.decodeAttributeValueJSON(name), null);
						continue;
					}
					if (type.equals(JsonValue.ValueType.ARRAY) && val instanceof JsonArray) {
						processArray(obj, name, (JsonArray)val);
						continue;
					}
					// Scalars come through as their literal JSON text, e.g. 3 becomes "3" and true
					// becomes "true"; objects become their serialized text.
					String evalue = getString(val);
					if (name != null && evalue != null && !"".equals(name)) {
						// The serialized object text, e.g. {"a":1}, is stored as is.
						if (datatype != null && DATA_TYPE_JSON_OBJECT.equals(datatype)) {
							// JsonObject values are stored without decoding
						} else if ("PropertiesObject".equalsIgnoreCase(datatype)){
							PropertiesObject po = obj.getObjectForProperty(name);
							if (po != null) {
								// A value that is not a JSON object makes this cast throw, and the
								// outer catch then ends processing of the whole object, skipping
								// validate. If getObjectForProperty returns null, the serialized
								// text is set as an undecoded property instead.
								processProperties(po, (JsonObject)val);
								continue;
							}
						} else {
							evalue = StringUtilities.decodeAttributeValueJSON(evalue);
						}
						obj.setProperty(StringUtilities.decodeAttributeValueJSON(name), evalue);
					}
				}

				// Runs once, after every member is set, so validate sees the complete property
				// set; it is only reached if the loop finishes without throwing.
				obj.validate();
				if (obj instanceof PropertiesObject.PropsVarsSynch) {
					PropertiesObject.PropsVarsSynch pvs = (PropertiesObject.PropsVarsSynch) obj;
					pvs.propsToVars();
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each object element gets a new child from createObjectForCollection(name), which is filled
	 * and validated before being added. The element is dropped if no child is created. Non-object
	 * elements, such as strings, numbers or nested arrays, go unchanged to addJSONValue.
	 */
	public void processArray(PropertiesObject obj, String name, JsonArray jarr) {
		JsonArray array = jarr;
		array.forEach((arrval) -> {
			if (arrval instanceof JsonObject) {
				PropertiesObject so = obj.createObjectForCollection(name);
				if (so != null) {
					processProperties(so, (JsonObject)arrval);
					obj.addObject(name, so);
				}
			} else {
				obj.addJSONValue(name, arrval);
			}
		});
	}

	/**
	 * Null when the key is absent; the string is unwrapped but not decoded.
	 */
	public static String getString(JsonObject object, String key) {
		JsonString js = object.getJsonString(key);
		if (js != null) {
			return getString(js);
		}
		return null;
	}

	/**
	 * Returns the value for the key; string values are passed through
	 * StringUtilities.decodeAttributeValueJSON.
	 */
	public static String getDecodedString(JsonObject object, String key) {
		// JSON objects and missing keys give null. Other non-string values, including JSON null,
		// come back as their literal text (e.g. "null") without decoding. Empty strings are
		// returned without decoding.
		JsonValue js = object.get(key);
		if (js != null && js instanceof JsonString) {
			String value = getString(js);
			if (value != null && !value.isEmpty()) {
				value = StringUtilities.decodeAttributeValueJSON(value);
			}
			return value;
		} else if (js == null || js instanceof JsonObject) {
			return null;
		} else {
			return getString(js);
		}
	}
	
	/**
	 * Strips one pair of surrounding quotes from the value's JSON text, so escape sequences stay
	 * as written: the string a"b gives a\"b. A null value throws.
	 */
	public static String getString(JsonValue value) {
		String res = EMPTY_STR;
		res = value.toString();
		if (res.equals("\"\"")) {
			res = EMPTY_STR;
		} else if (res.startsWith("\"") && res.endsWith("\"")) {
			res = res.substring(1, res.length() - 1);
		}
		return res;
	}

	/**
	 * Non-object elements are skipped, and an empty array gives an empty list. Keys and values are
	 * both decoded, and each TreeMap orders its entries by decoded key.
	 */
	public static List<Map<String, String>> getArrayAsListOfMaps(JsonArray array) {
		List<Map<String, String>> list = new ArrayList();
		if (array.size() > 0) {
			for (JsonValue value : array) {
				if (value instanceof JsonObject) {
					Map<String, String> map = new TreeMap();
					for (Map.Entry<String, JsonValue> entry : ((JsonObject) value).entrySet()) {
						String name = entry.getKey();
						String evalue = getString(entry.getValue());
						map.put(StringUtilities.decodeAttributeValueJSON(name), StringUtilities.decodeAttributeValueJSON(evalue));
					}
					list.add(map);
				}
			}
		}
		return list;
	}

	/**
	 * Same flattening as getArrayAsListOfMaps, but appends to the caller's list instead of
	 * creating one.
	 */
	public static void processArrayToListOfMaps(JsonArray array, List<Map<String, String>> list) {
		if (array.size() > 0) {
			for (JsonValue value : array) {
				if (value instanceof JsonObject) {
					Map<String, String> map = new TreeMap();
					for (Map.Entry<String, JsonValue> entry : ((JsonObject) value).entrySet()) {
						String name = entry.getKey();
						String evalue = getString(entry.getValue());
						map.put(StringUtilities.decodeAttributeValueJSON(name), StringUtilities.decodeAttributeValueJSON(evalue));
					}
					list.add(map);
				}
			}
		}
	}

}
