package oracle.dbtools.common.di;

import jakarta.inject.Singleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.injector.InjectorTemplate;
import oracle.dbtools.injector.Injectors;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.di.annotations.RequestScoped;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Describes a set of available services.
 * <p>
 * <code>ServiceSet</code> objects are explicitly constructed by providing a list of service types using
 * the {@link #types(Iterable)} and {@link #types(Class...)} methods or a {@link Builder}.
 * <p>
 * Unlike <code>Services</code> objects, a <code>ServiceSet</code> does not dynamically update as new services are
 * added that match the types declared, nor does it maintain any state or eventual closure.  Hence a
 * <code>ServiceSet</code> is immutable and thread-safe.
 * All modifications must create an updated copy of the set, which can be performed using {@link #modify()}.
 * <p>
 * A <code>ServiceSet</code> is typically acquired using one or more {@link ClassLoaderScope}s via {@link #load(ClassLoader)}
 * or {@link #load(ClassLoaderScope)}.
 * <p>
 * Matching types to services is similar to that done by <code>java.util.ServiceLoader</code> where the service
 * manifest must be declared in:
 * <p>
 * <pre>
 *  META-INF/oracle.dbtools.plugin.api.di.providers
 * </pre>
 * The contents of META-INF/oracle.dbtools.plugin.api.di.providers are similarly the fully qualified class names
 * to be loaded, one per line.
 * For example:
 * <pre>
 * oracle.dbtools.plugin.common.InstanceTemplate
 * oracle.dbtools.plugin.common.db.DatabaseUserConnection
 * </pre>
 */
public class ServiceSet
  implements Iterable<Class<?>>
{
  /**
   * Collects service types on top of an existing template, or on an empty type list when none is
   * given. build always adds LogPipe.
   */
  public static class Builder
  {
    private Builder(
      InjectorTemplate existing)
    {
      template = existing == null ? null : existing.modify();
      // Starts from the existing template's types, so added types accumulate on them rather than
      // replacing them.
      types = existing == null ? TypeReflections.builder() : existing.types().modify();
    }

    /**
     * Add this service type as either a supported service type or a service implementation.
     *
     * @param type
     *          the type to be added
     *
     * @return this Builder
     */
    public Builder add(
      Class<?> type)
    {
      types.add(type);

      return this;
    }

    /**
     * Add these service types as either a supported service type or a service implementation.
     *
     * @param types
     *          the types to be added
     *
     * @return this Builder
     */
    public Builder add(
      Class<?>... types)
    {
      for (Class<?> type : types)
        add(type);

      return this;
    }

    /**
     * Add these service types as either a supported service type or a service implementation.
     *
     * @param types
     *          the type to be added
     *
     * @return this Builder
     */
    public Builder add(
      Iterable<Class<?>> types)
    {
      for (Class<?> type : types)
        add(type);

      return this;
    }

    /**
     * Add these service types as either a supported service type or a service implementation.
     *
     * @param types
     *          the types to be added
     *
     * @return this Builder
     */
    public Builder add(
      ServiceSet types)
    {
      this.types.add(types.types());

      return this;
    }

    public ServiceSet build()
    {
      // LogPipe is added on every build, so even a cleared or empty builder yields a set that
      // contains it.
      types.add(LogPipe.class);

      TypeReflections types = this.types.build();

      // Without a template, a fresh one is derived from BASE_TEMPLATE. Otherwise the existing
      // template keeps its settings and only its types are replaced.
      InjectorTemplate.Builder b =
        template == null ? ServiceSet.template(types) : template.types(types);

      return new ServiceSet(b.build());
    }

    public Builder clear()
    {
      types.clear();

      return this;
    }

    public Builder ignore(
      Class<?> type)
    {
      types.ignore(type);

      return this;
    }

    public Builder ignore(
      Iterable<Class<?>> types)
    {
      for (Class<?> type : types)
        ignore(type);

      return this;
    }

    public boolean isEmpty()
    {
      return types.isEmpty();
    }

    public Builder remove(
      Class<?> type)
    {
      types.remove(type);

      return this;
    }

    private final InjectorTemplate.Builder template;
    private final TypeReflections.Builder types;
  }

  /**
   * Reads the provider manifests visible through one class loader, skipping any manifest whose URL
   * matches an exclusion.
   */
  public static class ClassLoaderScope
  {
    private ClassLoaderScope(
      ClassLoader classLoader,
      List<String> excludes)
    {
      this.classLoader = classLoader;
      // Copied so that later exclude calls on the Builder do not change an already built scope.
      this.excludes = new ArrayList<>(excludes);
    }

    public ServiceSet load()
    {
      return ServiceSet.load(this);
    }

    ServiceSet.Builder load(
      ServiceSet.Builder services)
      throws IOException
    {
      // Every manifest of this name on the class path is returned, one per jar or directory, and
      // the services from all of them are merged.
      Enumeration<URL> resources = classLoader.getResources("META-INF/oracle.dbtools.plugin.api.di.providers");

      while (resources.hasMoreElements()) {
        URL resource = resources.nextElement();

        if (excluded(resource))
          continue;

        services.add(loadProviders(classLoader, resource));
      }

      return services;
    }

    private boolean excluded(URL resource)
    {
      for (String excluded : excludes) {
        // This is a plain substring test on the full URL, not a pattern. For example, "-tests.jar"
        // excludes any manifest whose URL contains that text.
        if (resource.toExternalForm().contains(excluded))
          return true;
      }

      return false;
    }

    private static Builder builder(
      ClassLoader classLoader)
    {
      return new Builder(classLoader);
    }

    public static class Builder
    {
      private Builder(
        ClassLoader classLoader)
      {
        this.classLoader = classLoader;
        excludes = new ArrayList<>();
      }

      public ClassLoaderScope build()
      {
        return new ClassLoaderScope(classLoader, excludes);
      }

      public Builder exclude(
        String pattern)
      {
        excludes.add(pattern);

        return this;
      }

      /**
       * Skips manifests under Maven-style test output directories and inside test jars.
       */
      public Builder excludeTestCode()
      {
        return exclude(TEST_CLASSES).exclude(TEST_JARS);
      }

      public ServiceSet load()
      {
        return build().load();
      }

      private final ClassLoader classLoader;
      private final List<String> excludes;

      private static final String TEST_CLASSES = "target/test-classes";
      private static final String TEST_JARS = "-tests.jar";
    }

    private final List<String> excludes;
    private final ClassLoader classLoader;
  }

  public static final ClassLoaderScope.Builder classLoaderScope(
    ClassLoader scope)
  {
    return ClassLoaderScope.builder(scope);
  }

  public static final ServiceSet load(
    ClassLoader scope)
  {
    return load(ClassLoaderScope.builder(scope).build());
  }

  public static final ServiceSet load(
    ClassLoaderScope scope)
  {
    try {
      // Starts with no types. The base template settings and LogPipe are still applied by build.
      Builder b = new ServiceSet.Builder(null);
      scope.load(b);

      return b.build();
    }
    catch (IOException e) {
      // Failure to read any manifest aborts the whole load rather than skipping that manifest.
      throw DependencyInjectionException.ioError(e);
    }
  }

  /**
   * Returns {@link ServiceSet} for the given service types.
   *
   * @param types
   *          the service types.
   *
   * @return a ServiceSet with the given services.
   */
  public static final ServiceSet types(
    Class<?>... types)
  {
    Builder b = builder().add(types);

    return b.build();
  }

  /**
   * Returns {@link ServiceSet} for the given service types.
   *
   * @param types
   *          the service types.
   *
   * @return a ServiceSet with the given services.
   */
  public static final ServiceSet types(
    Iterable<Class<?>> types)
  {
    Builder b = new ServiceSet.Builder(null);

    b.add(types);

    return b.build();
  }

  public boolean contains(
    Class<?> type)
  {
    return types().contains(type);
  }

  @Override
  public boolean equals(
    Object obj)
  {
    if (this == obj)
      return true;

    if (obj == null)
      return false;

    if (!(obj instanceof ServiceSet))
      return false;

    ServiceSet other = (ServiceSet)obj;

    // Equality and the hash code depend only on the template, which carries both the types and the
    // injector settings.
    return Objects.equals(template, other.template);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(template);
  }

  public boolean isEmpty()
  {
    return types().types().isEmpty();
  }

  @Override
  public Iterator<Class<?>> iterator()
  {
    return types().types().iterator();
  }

  /**
   * Replaces whatever service set the given builder held before; the two are not merged.
   */
  public Services.Builder load(
    Services.Builder servicesScope)
  {
    servicesScope.services(this);

    return servicesScope;
  }

  /**
   * Changes made through the returned builder go into a new set, so this instance stays as it is.
   */
  public Builder modify()
  {
    return new ServiceSet.Builder(template);
  }

  @Override
  public String toString()
  {
    return "ServiceSet [template=" + template + "]";
  }

  public TypeReflections types()
  {
    return template.types();
  }

  /**
   * The types of the set, with the types of its modules and of the modules they require.
   *
   * @return the types, modules expanded
   */
  public TypeReflections expandedTypes()
  {
    return template.expandedTypes();
  }

  InjectorTemplate template()
  {
    return template;
  }

  /**
   * Shared default set, built from BASE_TEMPLATE, holding no type beyond LogPipe.
   */
  static ServiceSet base()
  {
    return EMPTY;
  }

  static Injectors injectors()
  {
    return _INJECTORS;
  }

  /**
   * A class that cannot be found is logged as a warning and returned as null, so one stale
   * manifest line does not stop the rest from loading.
   */
  private static Class<?> load(
    ClassLoader scope,
    String typeName)
  {
    try {
      Class<?> clazz = scope.loadClass(typeName);

      return clazz;
    }
    catch (ClassNotFoundException e) {
      FallbackLog.log().warning(e);

      return null;
    }
  }

  private static Set<Class<?>> loadProviders(
    ClassLoader scope,
    URL resource)
    throws IOException
  {
    FallbackLog.log().fine("Loading services from manifest: " + resource.toString());

    // A LinkedHashSet keeps manifest order and drops repeated lines.
    Set<Class<?>> classes = new LinkedHashSet<>();
    BufferedReader r = null;

    try {
      // UTF-8 is named explicitly so that decoding does not depend on the platform default
      // charset.
      r = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));

      // Each whole line is passed unchanged as a class name. Lines that fail to load are skipped.
      for (String service = r.readLine(); service != null; service = r.readLine()) {
        Class<?> type = load(scope, service);

        if (type != null)
          classes.add(type);
      }

      return classes;
    }
    finally {
      // Closes the reader even when a read or class load throws.
      if (r != null)
        r.close();
    }
  }

  private static InjectorTemplate.Builder template(
    TypeReflections types)
  {
    return BASE_TEMPLATE.modify().types(types);
  }

  public static Builder builder()
  {
    return new Builder(BASE_TEMPLATE);
  }

  private ServiceSet(
    InjectorTemplate template)
  {
    this.template = template;
  }

  private final InjectorTemplate template;

  /**
   * Static fields initialize in textual order, so this and _INJECTORS must stay above
   * BASE_TEMPLATE, which reads both.
   */
  private static TypeReflections _BASE_TYPES = TypeReflections.builder(). // @formatter:off
      add(LogPipe.class).
      build(); // @formatter:on

  /**
   * Uses the context class loader of whichever thread first initializes ServiceSet.
   */
  private static final Injectors _INJECTORS =
    new Injectors(Thread.currentThread().getContextClassLoader());

  /**
   * Every set derived from this template shares these four singleton-annotation settings.
   */
  private static final InjectorTemplate BASE_TEMPLATE =
    ServiceSet._INJECTORS.
      template(_BASE_TYPES).
      singletonAnnotation(Singleton.class, true).
      singletonAnnotation(ApplicationScoped.class, true).
      singletonAnnotation(RequestScoped.class, false).
      singletonAnnotation(Provides.class, false).
      build();

  // Must follow BASE_TEMPLATE, which builder() depends on
  private final static ServiceSet EMPTY = ServiceSet.builder().build();
}
