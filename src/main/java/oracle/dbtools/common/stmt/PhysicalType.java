package oracle.dbtools.common.stmt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the type a value of the annotated (logical) type is bound to statements as.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PhysicalType {

    /**
     * @return the type values are bound as.
     */
    Class<?> value();
}
