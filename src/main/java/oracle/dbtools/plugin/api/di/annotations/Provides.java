package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a service implementation, or a {@code static final} field holding a
 * service instance. The services provided are those listed in {@link #value()};
 * when none are listed they are inferred from the type: its directly
 * implemented interfaces, failing that its abstract super class, failing that
 * the type itself.
 *
 * @see oracle.dbtools.plugin.api.types.ProvidedClassifier
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Provides {
	/**
	 * The services provided.
	 *
	 * @return the provided service types, empty to infer them.
	 */
	Class<?>[] value() default {};
}
