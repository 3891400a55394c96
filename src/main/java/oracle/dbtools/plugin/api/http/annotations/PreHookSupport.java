package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a RESTful resource with {@code prehook} invocation rules. By
 * default a RESTful resource supports prehook invocations for
 * {@code prehooks} that are declared for the RESTful resource's DATABASE/NODE.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface PreHookSupport {
    /**
     * Indicates the extent to which a prehook for a RESTful resource's
     * DATABASE/NODE is attempted. By default this is
     * {@link PreHookPolicy#ENABLE} which attempts to execute any <b>declared</b>
     * prehook. Changing this to {@link PreHookPolicy#DISABLE} indicates that any
     * prehook for a RESTful resource's DATABASE/NODE must be ignored.
     *
     * @return the prehook policy (default is ENABLE)
     *
     * @see PreHookPolicy#ENABLE
     * @see PreHookPolicy#DISABLE
     */
    public PreHookPolicy value() default PreHookPolicy.ENABLE;
}
