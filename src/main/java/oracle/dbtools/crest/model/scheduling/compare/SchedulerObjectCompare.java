/*
 * Compares a source scheduler object with a target, one property at a time, as soon as it is
 * constructed. Source values that differ from the target, or whose target value is null, go into a
 * map sorted by property name. Properties that are null in the source but non-empty in the target
 * are recorded, upper-cased, as attributes to set null. Subclasses fill excludeNulls in
 * initExcludeNulls, which the constructor calls before the comparison. Callers then read the
 * results through the lookup and name-formatting methods, which prefer a changed value and
 * otherwise fall back to the source or the target.
 */
package oracle.dbtools.crest.model.scheduling.compare;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.crest.model.scheduling.SchedulerConstants;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

public class SchedulerObjectCompare implements SchedulerConstants {

	SchedulerObject source;
	SchedulerObject target;
	/**
	 * Upper-cased names of properties that are null in the source but non-empty in the target,
	 * minus those listed in excludeNulls.
	 */
	List<String> setNullAttrList = new ArrayList<>();
	/**
	 * Keyed by the property name exactly as getPropsList gives it, holding the source value.
	 */
	Map<String, String> diffMap = new TreeMap<>();
	/**
	 * Checked against upper-cased property names, so entries must be upper case to take effect.
	 */
	protected Set<String> excludeNulls = new HashSet<>();

	public SchedulerObjectCompare(SchedulerObject source, SchedulerObject target) {
		this.source = source;
		this.target = target;
		// This must run before compareProperties, because the comparison reads excludeNulls; an
		// override runs before the subclass's own field initializers.
		initExcludeNulls();
		compareProperties();
	}

	public void initExcludeNulls() {
	}

	public void compareProperties() {
		for (String prop : this.source.getPropsList()) {
			if (!source.isPropertyExcludeFromCompare(prop)) {
				String sval = source.getProperty(prop);
				String tval = target.getProperty(prop);
				// A null source value paired with a null or empty target value records nothing.
				if (sval == null) {
					if (tval != null && !tval.isEmpty()) {
						if (!excludeNulls.contains(prop.toUpperCase())) {
							this.setNullAttrList.add(prop.toUpperCase());
						}
					}
				} else if (tval == null) {
					this.diffMap.put(prop, sval);
				} else if (!equalPropertiess(prop, sval, tval)) {
					this.diffMap.put(prop, sval);
				}
			}
		}
	}

	/**
	 * Exact equality wins first. Name properties are compared after trimming and stripping quotes,
	 * so ` "JOB1" ` equals `JOB1`, but the comparison stays case-sensitive. Other properties match
	 * ignoring case only when the source marks them case-insensitive.
	 */
	public boolean equalPropertiess(String prop, String sval, String tval) {
		if (!sval.equals(tval)) {
			if (source.isNameProperty(prop)) {
				tval = getName(tval);
				sval = getName(sval);
				if (!sval.equals(tval)) {
					return false;
				}
			} else {
				if (source.isCaseInsensitive(prop)) {
					return sval.equalsIgnoreCase(tval);
				}
				return false;
			}
		}
		return true;
	}

	// Trims the name and strips enclosing double quotes
	public static String getName(String string) {
		string = string.trim();
		if (string.startsWith("\"") && string.endsWith("\"")) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}

	public static void main(String args[]) {
	}

	public SchedulerObject getSource() {
		return source;
	}

	public SchedulerObject getTarget() {
		return target;
	}

	public List<String> getSetNullAttrList() {
		return setNullAttrList;
	}

	public Map<String, String> getDiffMap() {
		return diffMap;
	}

	public boolean isModified() {
		return diffMap.size() > 0 || setNullAttrList.size() > 0;
	}

	/**
	 * The exact name is tried first, then lower case, then upper case, because diffMap keys keep
	 * whatever case getPropsList used.
	 */
	public String getProperty(String name) {
		String value = diffMap.get(name);
		if (value == null) {
			value = diffMap.get(name.toLowerCase());
			if (value == null) {
				value = diffMap.get(name.toUpperCase());
			}
		}
		return value;
	}

	public boolean hasAttributesToSetNull() {
		return (setNullAttrList.size() > 0);
	}

	/**
	 * Returns true if at least one null attribute is not a key of the given map; the list holds
	 * upper-cased names, so map keys must match that case.
	 */
	public boolean hasAttributesToSetNull(Map<String, String> excludeNullsMap) {
		if (setNullAttrList.size() > 0) {
			int i;
			for (String prop : setNullAttrList) {
				if (!excludeNullsMap.containsKey(prop)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When a target exists, its formatted name replaces the source's.
	 */
	public String getObjectFormattedName() {
		String name = getSource().getNameFormatted();
		if (getTarget() != null) {
			name = getTarget().getNameFormatted();
		}
		return name;
	}

	/**
	 * A changed value is preferred, then the source value; with no name the result is null. With
	 * an owner it yields the formatted owner, a dot and the formatted name.
	 */
	public String getFormattedName(String propOwner, String propName) {
		String name = getProperty(propName);
		if (name == null) {
			name = getSource().getProperty(propName);
		}
		if (name != null && !name.isEmpty()) {
			name = SchedulerObject.getFormatedSimpleName(name);
		} else {
			return null;
		}
		String res = "";
		String owner = getProperty(propOwner);
		if (owner == null) {
			owner = getSource().getProperty(propOwner);
		}
		if (owner != null && !owner.isEmpty()) {
			res = SchedulerObject.getFormatedSimpleName(owner) + ".";
		}
		res += name;
		return res;
	}

	public boolean containsNullProp(String name) {
		if (setNullAttrList.size() == 0) {
			return false;
		}
		// The argument is upper-cased to match the stored names, so the lookup ignores case.
		boolean res = setNullAttrList.contains(name.toUpperCase());
		return res;
	}

	public boolean propertyChanged(String prop) {
		return getProperty(prop) != null;
	}

	/**
	 * Unlike the single-name version, this also counts a property queued to be set null as
	 * changed.
	 */
	public boolean propertyChanged(String props[]) {
		for (String prop : props) {
			if (getProperty(prop) != null) {
				return true;
			} else if (containsNullProp(prop)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unchanged parts come from the target, not the source, unless the part is queued to be set
	 * null. The result has the form owner.name,agent, and the owner and agent parts are optional.
	 */
	public String getEventQueueSpecFormattedFormatted() {

		String name = getProperty("EVENT_QUEUE_NAME");
		if (name == null && !containsNullProp("EVENT_QUEUE_NAME")) {
			name = getTarget().getProperty("EVENT_QUEUE_NAME");
		}
		if (name == null || name.isEmpty()) {
			return null;
		}
		String res = "";
		String owner = getProperty("EVENT_QUEUE_OWNER");
		if (owner == null && !containsNullProp("EVENT_QUEUE_OWNER")) {
			owner = getTarget().getProperty("EVENT_QUEUE_OWNER");
		}
		if (owner != null && !owner.isEmpty()) {
			res = SchedulerObject.getFormatedSimpleName(owner) + ".";
		}
		res += SchedulerObject.getFormatedSimpleName(name);
		String agent = getProperty("EVENT_QUEUE_AGENT");
		if (agent == null && !containsNullProp("EVENT_QUEUE_AGENT")) {
			agent = getTarget().getProperty("EVENT_QUEUE_AGENT");
		}
		if (agent != null && !agent.isEmpty()) {
			res += "," + SchedulerObject.getFormatedSimpleName(agent);
		}
		return res;
	}
}
