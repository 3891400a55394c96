package oracle.dbtools.plugin.api.di;

import java.util.Comparator;

import oracle.dbtools.plugin.api.di.annotations.Priority;

/**
 * Orders types by their {@link Priority}: lowest ring first, then highest value
 * first. A type without the annotation has the default ring and value. A null
 * type comes after every type.
 */
public class PriorityComparator implements Comparator<Class<?>> {

	@Override
	public int compare(Class<?> o1, Class<?> o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return 1;
		}
		if (o2 == null) {
			return -1;
		}
		final int ring = Integer.compare(ring(o1), ring(o2));
		if (ring != 0) {
			return ring;
		}
		// The arguments are swapped so that higher values come first: values 5 and 1 in one ring
		// order 5 before 1.
		return Integer.compare(value(o2), value(o1));
	}

	private static int ring(Class<?> type) {
		final Priority priority = type.getAnnotation(Priority.class);
		return priority == null ? DEFAULT.ring() : priority.ring();
	}

	private static int value(Class<?> type) {
		final Priority priority = type.getAnnotation(Priority.class);
		return priority == null ? DEFAULT.value() : priority.value();
	}

	/**
	 * Holds the default ring and value of the annotation.
	 */
	@Priority
	private static final class Defaults {
	}

	/**
	 * The defaults are read from the annotation itself, so changing its defaults changes
	 * unannotated types too.
	 */
	private static final Priority DEFAULT = Defaults.class.getAnnotation(Priority.class);
}
