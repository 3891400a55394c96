package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a RESTful resource with {@code NODE} mapping supportability. By
 * default it is {@link NodeMappingPolicy#ALLOWED} however, some URIs can be mapped onto more than
 * one {@code DATABASE} and/or {@code NODE}. This inherently creates ambiguity
 * as to which is meant.
 * <p>
 * This annotation allows a module to decide whether a specific URI mapping
 * supports {@code NODE} mapping.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface NodeMappingSupport {
    /**
     * Indicates the extent to which node mapping is supported. By default it is
     * {@link NodeMappingPolicy#ALLOWED} which means that by default any
     * RESTful resource could be mapped on a specific node. Changing this to
     * {@link NodeMappingPolicy#NOT_ALLOWED} indicates that there is no support.
     * 
     * @return the DATABASE/NODE mapping policy.
     *
     * @see NodeMappingPolicy#ALLOWED
     * @see NodeMappingPolicy#NOT_ALLOWED
     */
    public NodeMappingPolicy value() default NodeMappingPolicy.ALLOWED;
}
