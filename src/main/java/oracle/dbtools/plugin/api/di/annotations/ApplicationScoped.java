package oracle.dbtools.plugin.api.di.annotations;

import jakarta.inject.Scope;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares an application-scoped bean. Any instance of this type will be
 * instantiated exactly once within a given application.
 * <p>
 * This annotation is not {@link jakarta.inject.Qualifier qualified}.
 *
 * @see jakarta.inject.Inject Inject (JSR-330)
 * @see jakarta.inject.Qualifier Qualifier (JSR-330)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface ApplicationScoped {
}
