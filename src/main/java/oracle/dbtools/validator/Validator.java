/*
 * Collects, by object name, the objects, columns and relations that the JavaScript engine reports
 * as missing. The adder methods are marked @HostAccess.Export so guest code can call them.
 */
package oracle.dbtools.validator;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.polyglot.HostAccess;

public class Validator {

	@HostAccess.Export
	public void addMissingColumnToEnabledObject(String name, String missingColumn) {
		if (!enabledObjectsMap.containsKey(name)) {
			EnabledObject enabledObject = new EnabledObject(name);
			enabledObject.addColumn(missingColumn);
			enabledObjectsMap.put(name, enabledObject);
		} else {
			enabledObjectsMap.get(name).addColumn(missingColumn);
		}
	}

	@HostAccess.Export
	public void addMissingEnabledObject(String name) {
		// An existing entry is kept as is, with its columns and relations untouched.
		if (!enabledObjectsMap.containsKey(name)) {
			EnabledObject enabledObject = new EnabledObject(name);
			enabledObjectsMap.put(name, enabledObject);
		}
	}

	@HostAccess.Export
	public void addMissingRelationToEnabledObject(String name, String missingRelation) {
		if (!enabledObjectsMap.containsKey(name)) {
			EnabledObject enabledObject = new EnabledObject(name);
			enabledObject.addRelation(missingRelation);
			enabledObjectsMap.put(name, enabledObject);
		} else {
			enabledObjectsMap.get(name).addRelation(missingRelation);
		}
	}

	public Map<String, EnabledObject> getEnabledObjects() {
		return enabledObjectsMap;
	}

	/**
	 * Any entry counts as an error, including one added by addMissingEnabledObject with no columns
	 * or relations.
	 */
	public boolean hasErrors() {
		return !enabledObjectsMap.isEmpty();
	}

	/**
	 * Plain HashMap with no locking; executeQuery creates a new Validator for each query.
	 */
	private final Map<String, EnabledObject> enabledObjectsMap = new HashMap<>();
}
