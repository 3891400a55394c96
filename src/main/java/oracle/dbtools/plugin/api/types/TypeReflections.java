package oracle.dbtools.plugin.api.types;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.di.InstanceProvider;
import oracle.dbtools.plugin.api.di.Instances;

/**
 * An immutable, ordered set of service types. Types can be ignored: an ignored type, and any type
 * assignable to it, is left out of the set even when it is added later, also through
 * {@link #modify()}.
 */
public class TypeReflections implements TypeLocator, Iterable<TypeReflection<?>> {
  /**
   * Collects service types.
   */
  public static class Builder {
    private final Set<Class<?>> ignored;

    private final Set<Class<?>> types;

    /**
     * Both sets are copied, so changes to this builder never reach the TypeReflections it was made
     * from.
     */
    private Builder(Set<Class<?>> types, Set<Class<?>> ignored) {
      this.types = new LinkedHashSet<>(types);
      this.ignored = new LinkedHashSet<>(ignored);
    }

    public Builder add(Class<?> type) {
      types.add(type);
      return this;
    }

    public Builder add(Class<?>... types) {
      for (Class<?> type : types) {
        add(type);
      }
      return this;
    }

    public Builder add(Iterable<Class<?>> types) {
      for (Class<?> type : types) {
        add(type);
      }
      return this;
    }

    /**
     * Adds the types of another set, and its ignored types.
     *
     * @param types the other set
     *
     * @return this builder
     */
    public Builder add(TypeReflections types) {
      add(types.types());
      // The other set's ignored types are merged in, so at build time they also leave out types
      // this builder held before.
      ignored.addAll(types.ignored);
      return this;
    }

    public TypeReflections build() {
      // Ignoring is applied here rather than in add(), so a type added before or after ignore() is
      // left out alike. The order of addition is kept.
      final Set<Class<?>> accepted = new LinkedHashSet<>();
      for (Class<?> type : types) {
        if (!isIgnored(type)) {
          accepted.add(type);
        }
      }
      // The ignored set is copied, so later calls to ignore() on this builder don't change the
      // built set.
      return new TypeReflections(accepted, new LinkedHashSet<>(ignored));
    }

    /**
     * Removes every type. The ignored types stay ignored.
     *
     * @return this builder
     */
    public Builder clear() {
      types.clear();
      return this;
    }

    /**
     * Leaves the type, and any type assignable to it, out of the built set.
     *
     * @param type the type to ignore
     *
     * @return this builder
     */
    public Builder ignore(Class<?> type) {
      ignored.add(type);
      return this;
    }

    public boolean isEmpty() {
      return types.isEmpty();
    }

    public Builder remove(Class<?> type) {
      types.remove(type);
      return this;
    }

    private boolean isIgnored(Class<?> type) {
      return ignores(ignored, type);
    }
  }

  private final int hashCode;

  private final Set<Class<?>> ignored;

  private final List<TypeReflection<?>> reflections;

  /**
   * Built lazily like TypeReflection's fields: a race may build it twice, and the last write wins.
   */
  private volatile Instances singletons;

  private final Set<Class<?>> types;

  /**
   * The given sets are wrapped, not copied. Builder.build() passes fresh sets, and modify() copies
   * them back out.
   */
  private TypeReflections(Set<Class<?>> types, Set<Class<?>> ignored) {
    this.types = Collections.unmodifiableSet(types);
    this.ignored = Collections.unmodifiableSet(ignored);
    final List<TypeReflection<?>> reflections = new ArrayList<>(types.size());
    for (Class<?> type : types) {
      reflections.add(TypeReflection.of(type));
    }
    this.reflections = Collections.unmodifiableList(reflections);
    // Both sets are unmodifiable, so the hash is computed once.
    hashCode = Objects.hash(types, ignored);
  }

  public boolean contains(Class<?> type) {
    return types.contains(type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TypeReflections)) {
      return false;
    }
    final TypeReflections other = (TypeReflections) obj;
    return types.equals(other.types) && ignored.equals(other.ignored);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  /**
   * Whether the type is left out of this set, as assignable to an ignored type.
   *
   * @param type the type
   *
   * @return true when ignored
   */
  public boolean ignores(Class<?> type) {
    return ignores(ignored, type);
  }

  /**
   * isAssignableFrom makes ignoring a supertype leave out every subtype. Ignoring an interface
   * leaves out every class implementing it; ignoring Object leaves out every type.
   */
  private static boolean ignores(Set<Class<?>> ignored, Class<?> type) {
    for (Class<?> ignore : ignored) {
      if (ignore.isAssignableFrom(type)) {
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return types.isEmpty();
  }

  @Override
  public Iterator<TypeReflection<?>> iterator() {
    return reflections.iterator();
  }

  /**
   * Creates a builder holding the types and the ignored types of this set.
   *
   * @return the builder
   */
  public Builder modify() {
    return new Builder(types, ignored);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Set<TypeReflection<? extends T>> selectType(TypeQualifier<T> service) {
    // The result follows the order in which the types were added.
    final Set<TypeReflection<? extends T>> selected = new LinkedHashSet<>();
    for (TypeReflection<?> reflection : reflections) {
      if (service.matches(reflection)) {
        selected.add((TypeReflection<? extends T>) reflection);
      }
    }
    return selected;
  }

  /**
   * The service instances held in the {@code static final} fields of every type.
   *
   * @return the instances
   *
   * @see TypeReflection#singletons()
   */
  public Instances singletons() {
    Instances result = singletons;
    if (result == null) {
      final Instances.Builder builder = Instances.builder();
      for (TypeReflection<?> reflection : reflections) {
        // The instances of every type are merged in type order. The qualifier is cast to Object
        // only so the builder accepts the untyped instance.
        for (Map.Entry<TypeQualifier<?>, InstanceProvider<?>> entry : reflection.singletons().entries()) {
          @SuppressWarnings("unchecked")
          final TypeQualifier<Object> qualifier = (TypeQualifier<Object>) entry.getKey();
          for (Object instance : entry.getValue()) {
            builder.add(qualifier, instance);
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
    return "TypeReflections [types=" + types + ", ignored=" + ignored + "]";
  }

  /**
   * The types in the order they were added.
   *
   * @return the types
   */
  public Set<Class<?>> types() {
    return types;
  }

  /**
   * Creates an empty builder.
   *
   * @return the builder
   */
  public static Builder builder() {
    return new Builder(Collections.<Class<?>> emptySet(), Collections.<Class<?>> emptySet());
  }

  /**
   * The lookup used to obtain method handles for the constructors of service types.
   *
   * @return the lookup
   */
  public static MethodHandles.Lookup lookup() {
    return LOOKUP;
  }

  /**
   * A lookup made here carries the full access of this class, and every caller of lookup() shares
   * that access.
   */
  private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
}
