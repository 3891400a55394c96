package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.sql.Wrapper;

/**
 * Finds the JDBC types that connections and statements implement, looking through the wrappers
 * that pools and proxies put around them ({@link Wrapper}).
 */
public final class JDBCTypes {

	private JDBCTypes() {
	}

	/**
	 * The object as the type: the object itself if it is one, else the object it wraps.
	 * 
	 * @param target the object.
	 * @param type   the type.
	 * @return the object as the type.
	 * @throws ClassCastException if the object neither is nor wraps one.
	 */
	public static <T> T downcast(Object target, Class<T> type) {
		// The direct check comes first, so an object that already is the type is returned as it
		// is, even if it also wraps one.
		if (type.isInstance(target)) {
			return type.cast(target);
		}
		if (target instanceof Wrapper) {
			try {
				final Wrapper wrapper = (Wrapper) target;
				if (wrapper.isWrapperFor(type)) {
					return type.cast(wrapper.unwrap(type));
				}
			} catch (SQLException e) {
				// A failing isWrapperFor or unwrap becomes a ClassCastException with the
				// SQLException as its cause, so callers handle a single exception type.
				throw classCast(target, type, e);
			}
		}
		throw classCast(target, type, null);
	}

	/**
	 * Whether the object is, or wraps, an instance of the type.
	 * 
	 * @param type   the type.
	 * @param target the object.
	 * @return true if it is or wraps one.
	 */
	public static boolean isInstanceOf(Class<?> type, Object target) {
		if (type.isInstance(target)) {
			return true;
		}
		if (target instanceof Wrapper) {
			try {
				// This never throws for a Wrapper: an SQLException counts as not an instance.
				return ((Wrapper) target).isWrapperFor(type);
			} catch (SQLException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The innermost object of the type that the object is or wraps.
	 * 
	 * @param target the object.
	 * @param type   the type.
	 * @return the innermost object of the type.
	 * @throws ClassCastException if the object neither is nor wraps one.
	 */
	public static <T> T unwrap(Object target, Class<T> type) {
		T current = downcast(target, type);
		// Unwrapping goes one level at a time and stops when a level no longer wraps the type,
		// fails, or returns null or itself. The last good level is returned, and the self check
		// keeps a wrapper that returns itself from looping forever.
		while (current instanceof Wrapper) {
			final T inner;
			try {
				final Wrapper wrapper = (Wrapper) current;
				if (!wrapper.isWrapperFor(type)) {
					break;
				}
				inner = type.cast(wrapper.unwrap(type));
			} catch (SQLException | ClassCastException e) {
				break;
			}
			if (inner == null || inner == current) {
				break;
			}
			current = inner;
		}
		return current;
	}

	private static ClassCastException classCast(Object target, Class<?> type, Throwable cause) {
		final ClassCastException e = new ClassCastException(
				(target == null ? "null" : target.getClass().getName()) + " is not a " + type.getName());
		if (cause != null) {
			e.initCause(cause);
		}
		return e;
	}
}
