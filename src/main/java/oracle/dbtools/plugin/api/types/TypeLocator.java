package oracle.dbtools.plugin.api.types;

import java.util.Set;

/**
 * Locates the types that provide a service.
 */
public interface TypeLocator {
  /**
   * Selects the types matching a qualifier.
   *
   * @param service the qualified service
   *
   * @return the matching types, in the order they were registered
   */
  <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> service);
}
