package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Answers which services a scope can provide, and which types provide them.
 */
public interface Dependencies
{
  /**
   * Determines whether the scope can provide the service: an instance is set, or a providing
   * type's required dependencies can be provided.
   *
   * @param service
   *          the qualified service
   *
   * @return whether the service can be provided
   */
  boolean canProvide(
    TypeQualifier<?> service);

  /**
   * The types providing the service, highest priority first.
   *
   * @param type
   *          the service type
   *
   * @return the providing types
   */
  Iterable<Class<?>> providers(
    Class<?> type);
}
