package oracle.dbtools.plugin.api.di.annotations;

import jakarta.inject.Scope;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares a request-scoped bean. Any instance of this type will be
 * instantiated (exactly once) within the scope of a single HTTP request.
 * <p>
 * This annotation is not {@link jakarta.inject.Qualifier qualified}.
 *
 * @see jakarta.inject.Inject Inject (JSR-330)
 * @see jakarta.inject.Qualifier Qualifier (JSR-330)
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface RequestScoped {
}
