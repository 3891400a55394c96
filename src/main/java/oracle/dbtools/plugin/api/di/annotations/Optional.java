package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constructor parameter whose dependency may not be available. When it
 * cannot be satisfied {@code null} is injected instead of failing the
 * construction.
 * <p>
 * This annotation is not {@link jakarta.inject.Qualifier qualified}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface Optional {
}
