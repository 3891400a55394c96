package oracle.dbtools.crest.imports.metadata.scheduling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;

/**
 * Base for the handlers that read one kind of scheduler object from the dictionary. The DBA
 * checks go to the shared extraction handler, so all handlers of one import see one cached
 * answer.
 */
public abstract class MOHSchedHandler {

	/**
	 * Set once at construction. The version and the cached DBA answer live in this shared object,
	 * not in the handler.
	 */
	protected DBMExtractionHandlerScheduling dbmeHandler;

	public MOHSchedHandler(DBMExtractionHandlerScheduling dbmeHandler) {
		this.dbmeHandler = dbmeHandler;
	}

	/**
	 * The objects of this handler's kind among the selected ones, read from the dictionary.
	 */
	public abstract List<SchedulerObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception;

	/**
	 * Uses the cached check over the fixed three views, so repeated calls do not query again.
	 */
	public boolean isDBA(Connection conn) {
		return dbmeHandler.hasDbaAccess(conn);
	}

	/**
	 * Not cached: each call builds and runs a new query for the given names.
	 */
	public boolean isDBA(Connection conn, List<String> names) {
		return dbmeHandler.hasDbaAccess(conn, names);
	}

	public DBMExtractionHandlerScheduling getDbmeHandler() {
		return dbmeHandler;
	}

	/**
	 * Sets each property of the object from the column of the row named after it; a column the
	 * row lacks leaves the property null.
	 */
	protected static void readProperties(ResultSet rs, PropertiesObject object) {
		for (String prop : object.getPropsList()) {
			String value = null;
			try {
				value = rs.getString(prop);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("propname - " + prop);
			}
			// The property is set even when the read failed, so any earlier value on the object is
			// replaced by null.
			object.setProperty(prop, value);
		}
	}

	/**
	 * Reads the rows of the statement for the object (bind order: 1 is the owner, 2 is the name)
	 * into new objects, one per row, and hands each on.
	 */
	protected static <T extends PropertiesObject> void readRows(PreparedStatement statement, DBObject dbo, Supplier<T> create,
			Consumer<? super T> add) {
		ResultSet rs = null;
		try {
			// Binding overwrites the parameters of the previous call, so one statement can serve
			// several objects. The statement stays open; only the result set is closed here.
			statement.setString(1, dbo.getSchema());
			statement.setString(2, dbo.getName());
			rs = statement.executeQuery();
			while (rs != null && rs.next()) {
				T object = create.get();
				readProperties(rs, object);
				add.accept(object);
			}
		} catch (Exception e) {
			// An error ends the loop at the failing row. Objects already handed to add stay where
			// they were put.
			e.printStackTrace();
		} finally {
			Closeables.close(rs);
		}
	}
}
