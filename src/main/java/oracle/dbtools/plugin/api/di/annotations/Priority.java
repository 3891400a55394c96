package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the instances of a service when several are provided. Instances are
 * ordered by {@link #ring()} first, lowest ring first, then by
 * {@link #value()}, highest value first. A type without this annotation has
 * the default ring and value.
 *
 * @see oracle.dbtools.plugin.api.di.PriorityComparator
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Priority {
	/**
	 * The ring the type belongs to. Lower rings come before higher rings,
	 * whatever their values.
	 *
	 * @return the ring.
	 */
	int ring() default 0;

	/**
	 * The priority within the ring. Higher values come first.
	 *
	 * @return the priority value.
	 */
	int value() default 0;
}
