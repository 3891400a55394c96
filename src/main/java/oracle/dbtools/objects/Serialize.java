package oracle.dbtools.objects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the {@link SerializationPolicy} of the properties of an {@link ImmutableBean}: on a
 * method, of the property it reads; on a class, of every property the class declares. Without a
 * value the properties are not serialized.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Serialize {
    /**
     * @return the policy.
     */
    SerializationPolicy value() default SerializationPolicy.NEVER;
}
