package oracle.dbtools.rest.resource.generator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Describes a resource generator to those choosing the source type of a handler.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResourceGeneratorDescription {

	/**
	 * RUNTIME retention lets these values be read from the generator class while running.
	 * Description and label have no default and must be given.
	 */
	TranslatableText description();

	/**
	 * @return an example of the source of a handler of this type
	 */
	String example() default "";

	TranslatableText label();
}
