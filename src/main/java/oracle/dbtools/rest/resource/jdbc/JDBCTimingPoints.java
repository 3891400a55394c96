package oracle.dbtools.rest.resource.jdbc;

import java.util.logging.Level;

import oracle.dbtools.common.timing.TimingLevel;
import oracle.dbtools.common.timing.TimingPoint;

/**
 * The timing points of the JDBC resources.
 */
public abstract class JDBCTimingPoints {

	/**
	 * Holds only constants; the private constructor prevents instances and outside subclasses.
	 */
	private JDBCTimingPoints() {
	}

	/**
	 * Reading the metadata of a REST enabled object from the data dictionary.
	 */
	public static final TimingPoint OBJECT_METADATA = new TimingPoint() {
		@Override
		public Level level() {
			return TimingLevel.FINE_TIMING;
		}

		@Override
		public String name() {
			return "OBJECT_METADATA";
		}

		@Override
		public String toString() {
			return name();
		}
	};
}
