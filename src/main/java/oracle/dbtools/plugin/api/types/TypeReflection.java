package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.Instances;

/**
 * The reflected view of a service type: its annotations, the services it
 * provides, the dependencies of its constructor and the service instances held
 * in its {@code static final} fields. Reflections are computed once per class
 * and shared.
 *
 * @param <T> the type
 */
public final class TypeReflection<T> {
  /**
   * Creates instances of a type, supplying the dependencies of its constructor
   * from an {@link InstanceLocator}.
   *
   * @param <T> the type
   */
  public interface Instantiator<T> {
    /**
     * Creates a new instance.
     *
     * @param locator the locator supplying the dependencies
     *
     * @return the new instance
     *
     * @throws TypeDependencyNotAvailableException if a dependency could not be supplied or the
     *   constructor failed
     */
    T load(InstanceLocator locator) throws TypeDependencyNotAvailableException;
  }

  /**
   * The lazily built fields are volatile and filled without a lock. Two threads may both compute a
   * value and the last write wins. This relies on each computation giving an equal result for the
   * same class; every reader still sees a fully built value.
   */
  private volatile AnnotationSet annotations;

  private volatile TypeDependencies<T> dependencies;

  private volatile Set<TypeQualifier<?>> provides;

  private volatile Instances singletons;

  private final Class<T> type;

  private TypeReflection(Class<T> type) {
    this.type = type;
  }

  /**
   * The annotations of the type, including inherited ones.
   *
   * @return the annotations
   */
  public AnnotationSet annotations() {
    // Read the volatile field once into a local, so the null check and the return see the same
    // value.
    AnnotationSet result = annotations;
    if (result == null) {
      result = AnnotationSet.from(type);
      annotations = result;
    }
    return result;
  }

  /**
   * The dependencies of the constructor used to create instances.
   *
   * @return the dependencies
   */
  public TypeDependencies<T> dependencies() {
    TypeDependencies<T> result = dependencies;
    if (result == null) {
      result = TypeDependencies.forType(type);
      dependencies = result;
    }
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TypeReflection)) {
      return false;
    }
    // There is one reflection per class (see REFLECTIONS), so the identity of the class decides
    // equality.
    return type == ((TypeReflection<?>) obj).type;
  }

  public <A extends Annotation> A getAnnotation(Class<A> annotationClass) {
    return annotations().getAnnotation(annotationClass);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(type);
  }

  /**
   * Provides the means to create instances of the type.
   *
   * @return the instantiator
   */
  public Instantiator<T> instantiator() {
    return locator -> {
      // Dependencies are resolved on each load, not when the instantiator is made. A type that
      // can't be instantiated only fails when load is called.
      final TypeDependencies<T> deps = dependencies();
      if (!deps.isInstantiable()) {
        throw TypeDependencyNotAvailableException.from(type,
          new InstantiationException(type.getName()));
      }
      return deps.newInstance(locator);
    };
  }

  /**
   * Indicates whether instances can be created: the type is a concrete class with an
   * {@link jakarta.inject.Inject} annotated constructor or a public no-arg constructor.
   *
   * @return {@code true} when instances can be created
   */
  public boolean isInstantiable() {
    return dependencies().isInstantiable();
  }

  /**
   * The services provided by the type.
   *
   * @return the qualified services
   *
   * @see ProvidedClassifier#provides(Class)
   */
  public Set<TypeQualifier<?>> provides() {
    Set<TypeQualifier<?>> result = provides;
    if (result == null) {
      result = ProvidedClassifier.instance().provides(type);
      provides = result;
    }
    return result;
  }

  /**
   * The scope annotation of the type, such as
   * {@link oracle.dbtools.plugin.api.di.annotations.ApplicationScoped}.
   *
   * @return the scope annotation, {@code null} if the type is not scoped
   */
  public Annotation scope() {
    return annotations().scope();
  }

  /**
   * The service instances held in the {@code static final} fields of the type that carry
   * {@link oracle.dbtools.plugin.api.di.annotations.Provides} or a qualifier, such as
   * {@link jakarta.inject.Named}.
   *
   * @return the instances
   */
  public Instances singletons() {
    Instances result = singletons;
    if (result == null) {
      final Instances.Builder builder = Instances.builder();
      for (Field field : type.getDeclaredFields()) {
        final int modifiers = field.getModifiers();
        // Only static final fields are read, since value(field) reads with a null target. Static
        // fields that are not final are skipped.
        if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
          final Set<TypeQualifier<?>> services = ProvidedClassifier.instance().provides(field);
          if (!services.isEmpty()) {
            // The field is read once, and that same value is added under every service the field
            // provides.
            final Object value = value(field);
            for (TypeQualifier<?> service : services) {
              @SuppressWarnings("unchecked")
              final TypeQualifier<Object> upcast = (TypeQualifier<Object>) service;
              builder.add(upcast, value);
            }
          }
        }
      }
      result = builder.build();
      singletons = result;
    }
    return result;
  }

  @Override
  public String toString() {
    return "TypeReflection [type=" + type.getName() + "]";
  }

  public Class<T> type() {
    return type;
  }

  /**
   * Provides new instances of the type, created with dependencies from the locator on each
   * call.
   *
   * @param locator the locator supplying the dependencies
   *
   * @return the provider
   */
  public TypeProvider<T> using(InstanceLocator locator) {
    final Instantiator<T> instantiator = instantiator();
    return () -> instantiator.load(locator);
  }

  /**
   * Obtains the reflection of a type.
   *
   * @param type the type
   *
   * @return the reflection, shared by every caller
   */
  @SuppressWarnings("unchecked")
  public static <T> TypeReflection<T> of(Class<T> type) {
    // The cast holds because computeValue builds the reflection for exactly the class it is given.
    return (TypeReflection<T>) REFLECTIONS.get(type);
  }

  private static Object value(Field field) {
    try {
      // setAccessible lets private fields be read. An IllegalAccessException is rethrown
      // unchecked, naming the field.
      field.setAccessible(true);
      return field.get(null);
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(field.toGenericString(), e);
    }
  }

  /**
   * ClassValue keeps a single reflection per class, created on first use. Callers racing on first
   * use all get the same instance, which is what equals and the caching in each reflection rely
   * on.
   */
  private static final ClassValue<TypeReflection<?>> REFLECTIONS = new ClassValue<TypeReflection<?>>() {
    @Override
    protected TypeReflection<?> computeValue(Class<?> type) {
      return new TypeReflection<>(type);
    }
  };
}
