/*
 * Models a scheduler file watcher as a keyed set of string properties. initPropsList lists, in
 * order, the keys the watcher carries, and initDataTypes maps keys to SQL type names. getName and
 * isMinimumDefined read values back through the inherited getProperty. The getters that return
 * formatted names hand owner and name key pairs, or single values, to inherited formatting
 * helpers.
 */
package oracle.dbtools.crest.model.scheduling;

public class SchedulerFileWatcher extends SchedulerObject {

	@Override
	public void initPropsList() {
		propsList.add(OWNER);
		propsList.add(FILE_WATCHER_NAME);

		propsList.add(ENABLED);

		propsList.add(DESTINATION_OWNER);
		propsList.add(DESTINATION);

		propsList.add(DIRECTORY_PATH);
		propsList.add(FILE_NAME);

		propsList.add(CREDENTIAL_OWNER);
		propsList.add(CREDENTIAL_NAME);

		propsList.add(MIN_FILE_SIZE);
		propsList.add(STEADY_STATE_DURATION);

		propsList.add(COMMENTS);
	}

	@Override
	public void initDataTypes() {
		dataTypes.put(OWNER, "VARCHAR2");
		dataTypes.put(FILE_WATCHER_NAME, "VARCHAR2");

		dataTypes.put(ENABLED, "VARCHAR2");

		dataTypes.put(DESTINATION_OWNER, "VARCHAR2");
		dataTypes.put(DESTINATION, "VARCHAR2");

		dataTypes.put(DIRECTORY_PATH, "VARCHAR2");
		dataTypes.put(FILE_NAME, "VARCHAR2");

		dataTypes.put(CREDENTIAL_OWNER, "VARCHAR2");
		dataTypes.put(CREDENTIAL_NAME, "VARCHAR2");

		dataTypes.put(MIN_FILE_SIZE, "NUMBER");
		dataTypes.put(STEADY_STATE_DURATION, "INTERVAL DAY(3) TO SECOND(0)");
		// LAST_MODIFIED_TIME has a type mapping even though initPropsList never adds it.
		dataTypes.put(LAST_MODIFIED_TIME, "TIMESTAMP(6) WITH TIME ZONE");

		dataTypes.put(COMMENTS, "VARCHAR2");

	}

	@Override
	public String getName() {
		return getProperty(FILE_WATCHER_NAME);
	}

	@Override
	public boolean isMinimumDefined() {
		// Four properties are checked in order (name, directory path, file name, credential name),
		// and the method returns false at the first one that is null or empty. For example,
		// FILE_NAME "" with the other three set gives false. Owners, destination and ENABLED are
		// not required.
		String name = getName();
		if (name == null || name.isEmpty())
			return false;

		String value = getProperty(DIRECTORY_PATH);
		if (value == null || value.isEmpty())
			return false;

		value = getProperty(FILE_NAME);
		if (value == null || value.isEmpty())
			return false;

		value = getProperty(CREDENTIAL_NAME);
		if (value == null || value.isEmpty())
			return false;

		return true;
	}

	public String getFormatedCredentialName() {
		return getFormattedName(CREDENTIAL_OWNER, CREDENTIAL_NAME);
	}

	public String getFormatedFileWatcherName() {
		return getFormattedName(OWNER, FILE_WATCHER_NAME);
	}

	public String getFormatedDestinationName() {
		return getFormattedName(DESTINATION_OWNER, DESTINATION);
	}

	public String getEventQueueSpecNameFormatted() {
		// The result stays null when EVENT_QUEUE_NAME is null or empty. With owner A, name Q and
		// agent G, the result is fmt(A) + "." + fmt(Q) + "," + fmt(G); the owner and agent parts
		// are dropped when those properties are empty.
		String res = null;
		String value = getProperty(EVENT_QUEUE_NAME);
		if (value != null && ! value.isEmpty()) {
			// Starting from "" rather than null keeps the later += from putting the text "null" in
			// front of the queue name when there is no owner.
			res = "";
			String owner = getProperty(EVENT_QUEUE_OWNER);
			if (owner != null && ! owner.isEmpty()) {
				res = getFormatedSimpleName(owner) + ".";
			}
			res += getFormatedSimpleName(value);
			
			String agent = getProperty(EVENT_QUEUE_AGENT);
			if (agent != null && ! agent.isEmpty()) {
				res += "," + getFormatedSimpleName(agent);
			}
				
		}
		return res;
	}

}
