package oracle.dbtools.common.service.model;

import jakarta.inject.Singleton;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at run time so scopes can read these attributes by reflection. It applies only to type
 * declarations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Singleton
public @interface Service {
  /**
   * Indicates whether the service should be instantiated immediately when the service scope is instantiated. By default, services are lazily
   * instantiated when and if they are acquired through the scope.
   * <p>
   * Typically used when the service initializes state or produces an effect independent of use.
   * 
   * @return true if the service is to be instantiated at scope initialization time; false if it should be instantiated lazily on-demand
   */
  boolean immediate() default false;

  /**
   * Properties associated with the service.
   * 
   * @return the properties associated with the service
   */
  Property[] properties() default {};

  /**
   * Interfaces and abstract types otherwise implemented or extended by this service. Allows client code to discover implementations of a
   * particular interface.
   * 
   * @return the interfaces provided by this service
   */
  Class<?>[] provides() default {};

  /**
   * The priority of this service over other implementations of the service. In the event that services provide functionality that is
   * logically overlapping, this property can disambiguate the services.
   * 
   * @return the priority of this service
   */
  int priority() default 0;
}
