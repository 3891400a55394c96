/*
 * Runs dependency injection over a ServiceSet. A Builder collects a service set, extra and ignored
 * types, fixed instances and scope settings, and build() merges these into one ServiceSet whose
 * injector template configures a new Injector. The resulting Services forwards lookups, instance
 * creation and provider queries to that injector, turning InjectorException into
 * DependencyInjectionException in acquire, acquireAll, canProvide and newInstance. Dependencies
 * and Factory are bound inside the injector to an inner forwarder, so injected code can reach this
 * scope. extend() and modify() start new builders that keep the same ServiceSet.
 */
package oracle.dbtools.common.di;

import jakarta.inject.Singleton;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.injector.Injector;
import oracle.dbtools.injector.InjectorException;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.di.ScopeConfiguration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.types.TypeLocator;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

public class Services
  implements TypeLocator, Dependencies, Factory, Closeable
{
  /**
   * The self field is initialised before this body runs, so Dependencies and Factory are bound to
   * a non-null forwarder that calls back into this object.
   */
  private Services(
    ServiceSet services,
    Injector injector)
  {
    this.services = services;
    this.injector = injector.modify()                                      // @formatter:off
        .set(Dependencies.class, self)
        .set(Factory.class, self)
        .build();  // @formatter:on
  }

  /**
   * Acquires an instance of this service type.
   * <p>
   * Unlike {@link #newInstance(Class)}, the returned service instance may not be restricted to the current scope, nor
   * be managed.
   *
   * @param service
   *          the type of service to be returned.
   *
   * @return an instance of the service type.
   */
  public <T> T acquire(
    Class<T> service)
  {
    // Injector failures surface as DependencyInjectionException, so callers handle a single
    // exception type.
    try {
      T result = injector.select(service).get();

      return result;
    }
    catch (InjectorException e) {
      throw DependencyInjectionException.convert(e);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> T acquire(
    TypeQualifier<T> service)
  {
    try {
      T result = injector.select(service).get();

      return result;
    }
    catch (InjectorException e) {
      throw DependencyInjectionException.convert(e);
    }
  }

  @SuppressWarnings("unchecked")
  public <T> Iterable<T> acquireAll(
    TypeQualifier<T> service,
    boolean ignoreMissingDependencies)
  {
    // The injector's selection itself is returned as the iterable, through an unchecked cast, not
    // copied.
    try {
      // TODO implement ignoreMissingDependencies
      return (Iterable<T>)injector.select(service);
    }
    catch (InjectorException e) {
      throw DependencyInjectionException.convert(e);
    }
  }

  @Override
  public boolean canProvide(
    TypeQualifier<?> service)
  {
    try {
      return injector.canProvide(service);
    }
    catch (InjectorException e) {
      throw DependencyInjectionException.convert(e);
    }
  }

  @Override
  public void close()
    throws IOException
  {
    // Closing is delegated entirely; isClosed reports the injector's state, not a flag held here.
    injector.close();
  }

  /**
   * Returns a scope builder that shares the same parent scope as this one.
   *
   * @return scope builder, never null
   */
  public Builder extend()
  {
    // Builds from injector.extend(), whereas modify() uses injector.modify(); both keep this
    // scope's ServiceSet as the explicit services, so build() merges any further types into it.
    return new Builder(injector.extend(), services);
  }

  public boolean isClosed()
  {
    return injector.isClosed();
  }

  public Builder modify()
  {
    return new Builder(injector.modify(), services);
  }

  /**
   * Get the name of this scope.
   *
   * @return the name of this scope
   */
  public String name()
  {
    return injector.name();
  }

  /**
   * Create a new instance of the desired type, self-injecting any appropriate dependencies, based on this scope.
   *
   * @param type
   *          the type to instantiate
   *
   * @return the newly instantiated instance.
   */
  @Override
  public <T> T newInstance(
    Class<T> type)
  {
    try {
      return injector.newInstance(type);
    }
    catch (InjectorException e) {
      throw DependencyInjectionException.convert(e);
    }
  }

  @Override
  public Iterable<Class<?>> providers(
    Class<?> type)
  {
    // No try block here, so any exception from the injector reaches the caller as thrown, unlike
    // acquire; the same holds for the query methods below.
    return injector.providers(type);
  }

  public Iterable<Class<?>> providers(
    TypeQualifier<?> typeQualifier)
  {
    return injector.providers(typeQualifier);
  }

  @Override
  public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(
    Class<T> type)
  {
    @SuppressWarnings("unchecked")
    Iterable<Instances.QualifiedInstance<T>> providers =
      (Iterable<Instances.QualifiedInstance<T>>)injector.qualifiedInstances(type);

    return providers;
  }

  @SuppressWarnings("unchecked")
  public <T> Set<TypeReflection<? extends T>> selectType(
    TypeQualifier<T> service)
  {
    return injector.selectType(service);
  }

  @Override
  public String toString()
  {
    return name();
  }

  public static class Builder
    implements InstanceLocator, ScopeConfiguration
  {
    private Builder()
    {
      // A fresh builder is a root scope named Root, with ApplicationScoped and Singleton as its
      // scope annotations, starting from the base ServiceSet.
      this(ServiceSet.injectors().builder(ROOT_SCOPE, ROOT_SCOPES), ServiceSet.base());
    }

    private Builder(
      Injector.Builder injector,
      ServiceSet services)
    {
      this.injector = injector;

      // Types given to add() and ignore() are kept apart from this set and merged into a copy of
      // it only when services() runs.
      explicitServices = services;
      extraServices = new LinkedHashSet<>();
      ignored = new LinkedHashSet<>();
    }

    @Override
    public Builder add(
      Class<?> service)
    {
      extraServices.add(service);

      return this;
    }

    @Override
    public Builder add(
      Class<?> type,
      Object impl)
    {
      return add(TypeQualifier.provides(type), impl);
    }

    @Override
    public Builder add(
      Iterable<Class<?>> services)
    {
      for (Class<?> service : services)
        add(service);

      return this;
    }

    @Override
    public Builder add(
      TypeQualifier<?> provides,
      Object impl)
    {
      // Instances go straight to the injector builder, unlike types, which wait for services().
      injector.add(provides, impl);

      return this;
    }

    public Builder add(
      TypeReflections types)
    {
      return add(types.types());
    }

    /**
     * Binds the Annotations instance, then resolves the merged ServiceSet and hands its template
     * to the injector builder before building; the new Services then binds Dependencies and
     * Factory on top.
     */
    public Services build()
    {
      set(Annotations.class, Annotations.instance());

      ServiceSet services = services();
      InjectorTemplate template = services.template();

      Injector injector = this.injector.template(template).build();

      Services scope = new Services(services, injector);

      return scope;
    }

    public Services build(
      String scopeName)
      throws CyclicDependencyException
    {
      // The name is set on the shared injector builder, so it also applies to any later build()
      // from this builder.
      return name(scopeName).build();
    }

    @Override
    public Builder ignore(
      Class<?> serviceType)
    {
      ignored.add(serviceType);

      return this;
    }

    public Builder load(
      ClassLoader scope)
    {
      // The manifest-loaded set replaces the explicit set rather than joining it, while extra and
      // ignored types on this builder are still merged by services().
      ServiceSet services = ServiceSet.load(scope);

      if (services.isEmpty())
        throw DependencyInjectionException.noProvidersFound();

      return services(services);
    }

    public Builder name(
      String name)
    {
      injector.name(name);

      return this;
    }

    @Override
    public Builder named(
      Map<String, Object> namedAttributes)
    {
      injector.named(namedAttributes);

      return this;
    }

    @Override
    public Builder onClose(
      Runnable onClose)
    {
      injector.onClose(onClose);

      return this;
    }

    public <T> InstanceProvider<T> select(
      TypeQualifier<T> qualifier)
    {
      return injector.select(qualifier);
    }

    public ServiceSet services()
    {
      // Fast path: with nothing added or ignored and LogPipe present, the explicit set is returned
      // as is; e.g. builder().build() with no add() calls reuses the base set, which already holds
      // LogPipe.
      if (extraServices.isEmpty() && ignored.isEmpty() && hasLogPipe(explicitServices))
        return explicitServices;

      // This mutates the builder's own extra set, so later calls also take the merge path; a
      // repeated add leaves the LinkedHashSet unchanged.
      extraServices.add(LogPipe.class);

      // modify() starts a new builder from the explicit set's template, so the explicit set itself
      // is left unchanged.
      ServiceSet merged =
        explicitServices.modify().add(extraServices).ignore(ignored).build();

      return merged;
    }

    public Builder services(
      ServiceSet services)
    {
      // Replaces rather than merges; types already passed to add() stay pending and are still
      // merged at build.
      explicitServices = services;

      return this;
    }

    @Override
    public Builder set(
      Class<?> provides,
      Object impl)
    {
      return set(TypeQualifier.provides(provides), impl);
    }

    @Override
    public Builder set(
      TypeQualifier<?> provides,
      Object impl)
    {
      injector.set(provides, impl);

      return this;
    }

    private boolean hasLogPipe(
      ServiceSet services)
    {
      return services.contains(LogPipe.class);
    }

    private ServiceSet explicitServices = null;
    private final Set<Class<?>> extraServices;
    private final Set<Class<?>> ignored;
    private final Injector.Builder injector;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  private final SelfServices self = new SelfServices();
  private final Injector injector;
  private final ServiceSet services;

  /**
   * Gives the injector only the Dependencies and Factory methods, each forwarding to the enclosing
   * Services, so objects handed it see no other Services methods.
   */
  private class SelfServices
    implements Dependencies, Factory
  {
    @Override
    public boolean canProvide(
      TypeQualifier<?> service)
    {
      return Services.this.canProvide(service);
    }

    @Override
    public <T> T newInstance(
      Class<T> type)
    {
      return Services.this.newInstance(type);
    }

    @Override
    public Iterable<Class<?>> providers(
      Class<?> type)
    {
      return Services.this.providers(type);
    }

    public Iterable<Class<?>> providers(
      TypeQualifier<?> typeQualifier)
    {
      return Services.this.providers(typeQualifier);
    }

    @Override
    public <T> Iterable<Instances.QualifiedInstance<T>> qualifiedInstances(
      Class<T> type)
    {
      return Services.this.qualifiedInstances(type);
    }

    @Override
    public String toString()
    {
      return Services.this.toString();
    }
  }

  public static final String SERVICES_ATTRIBUTE = Services.class.getName();
  private static final String ROOT_SCOPE = "Root";
  private static final List<Class<? extends Annotation>> ROOT_SCOPES =
    Arrays.asList(ApplicationScoped.class, Singleton.class);
}
