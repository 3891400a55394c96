package oracle.dbtools.common.di;

import oracle.dbtools.plugin.api.di.Instances;

/**
 * Creates instances with the dependencies of a scope, and lists the instances it holds.
 */
public interface Factory
{
  /**
   * Create a new instance of the desired type, injecting its dependencies from the scope.
   *
   * @param type
   *          the type to instantiate
   *
   * @return the newly created instance
   */
  <T> T newInstance(
    Class<T> type);

  /**
   * The instances of a type held by the scope, each with the qualifier it is published under.
   *
   * @param type
   *          the type
   *
   * @return the qualified instances
   */
  <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(
    Class<T> type);
}
