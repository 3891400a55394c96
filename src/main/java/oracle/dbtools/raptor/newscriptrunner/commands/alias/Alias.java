package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.raptor.query.Query;

/**
 * A named query: running its name runs the query, with the words after the name as the values of
 * its binds in order.
 */
public class Alias {

	/**
	 * Shared by all aliases and threads; a group, once added, is never removed.
	 */
	private static final Set<String> PREDEFINED_GROUPS = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final String name;
	private final Query query;
	private final String description;
	private final String group;
	private final boolean nullDefaults;
	/**
	 * Only setPredefined changes it, and only to true.
	 */
	private boolean predefined;

	/**
	 * @param nullDefaults true when binds without a value given are NULL, rather than asked for
	 */
	public Alias(String name, Query query, String description, String group, boolean nullDefaults) {
		this.name = name;
		this.query = query;
		this.description = description;
		this.group = group;
		this.nullDefaults = nullDefaults;
	}

	public String getName() {
		return name;
	}

	public Query getQuery() {
		return query;
	}

	public String getDescription() {
		return description;
	}

	public String getGroup() {
		return group;
	}

	public boolean isNullDefaults() {
		return nullDefaults;
	}

	/**
	 * Marks an alias that comes with the program; its group becomes a predefined group.
	 */
	public void setPredefined() {
		predefined = true;
		// An alias with no group marks no group.
		if (group != null) {
			PREDEFINED_GROUPS.add(group);
		}
	}

	public boolean isPredefined() {
		return predefined;
	}

	/**
	 * True for the group of an alias that comes with the program, whose names user aliases may
	 * not take.
	 */
	public static boolean isPredefinedGroup(String group) {
		// A null group is never predefined.
		return group != null && PREDEFINED_GROUPS.contains(group);
	}
}
