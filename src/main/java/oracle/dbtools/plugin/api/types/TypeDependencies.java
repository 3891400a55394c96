package oracle.dbtools.plugin.api.types;

import jakarta.inject.Inject;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.InstanceProvider;

/**
 * The dependencies of a {@code Class}. Dependencies are deemed to be those which can be satisfied through the use of a
 * constructor which is intended to be invoked through a {@link MethodHandle}. The constructor will determine the set of
 * dependencies.
 * <p>
 * Note a {@code TypeDependencies} instance is made available for every class, but {@link #isConcrete()} will return
 * {@code false} if there is neither an {@link jakarta.inject.Inject annotated constructor} nor a public no-arg
 * constructor.
 *
 * @param <T> the type
 */
public class TypeDependencies<T> implements Iterable<TypeDependency> {
  /**
   * Derived from the type; equality and hashing use the type alone.
   */
  private final transient Constructor<T> ctor;

  private final transient MethodHandle ctorHandle;

  private final transient List<TypeDependency> deps;

  private final int hashCode;

  private final Class<T> type;

  TypeDependencies(Class<T> type, List<TypeDependency> deps, Constructor<T> ctor,
      MethodHandle ctorHandle) {
    this.type = type;
    this.deps = deps;
    this.ctor = ctor;
    this.ctorHandle = ctorHandle;
    // Equality uses the type only, so the dependencies and the constructor chosen play no part.
    hashCode = Objects.hash(type);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TypeDependencies)) {
      return false;
    }
    TypeDependencies<?> other = (TypeDependencies<?>) obj;
    return Objects.equals(type, other.type);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  public boolean isConcrete() {
    return isInstantiable();
  }

  public boolean isInstantiable() {
    // Null for primitives, arrays, interfaces and abstract classes, and for classes with neither
    // an @Inject constructor nor a public no-arg constructor.
    return ctor != null;
  }

  @Override
  public Iterator<TypeDependency> iterator() {
    return deps.iterator();
  }

  public int size() {
    return deps.size();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("TypeDependencies [type=");
    builder.append(type);
    builder.append(", deps=");
    builder.append(deps);
    builder.append("]");
    return builder.toString();
  }

  public Class<T> type() {
    return type;
  }

  /**
   * Creates a new instance of the requested type. The constructor used is the one marked with an
   * {@link jakarta.inject.Inject} annotation. Failing this, a public no-arg constructor must be provided.
   * <p>
   * Injection into fields and methods is not supported. Only constructor injection is supported.
   *
   * @param locator the service locator
   *
   * @return the new instance of the type
   *
   * @throws TypeDependencyNotAvailableException thrown if an argument could not be supplied
   */
  T newInstance(InstanceLocator locator)
      throws TypeDependencyNotAvailableException {
    // Arguments line up with constructor parameters because forType builds deps in getParameters()
    // order.
    Object[] args = new Object[deps.size()];
    int argIndex = 0;
    for (TypeDependency dependency : deps) {
      InstanceProvider<?> resolved = locator.select(dependency.qualifier());
      switch (dependency.kind()) {
      case OPTIONAL:
        // An unsatisfied optional dependency is passed as null rather than failing.
        args[argIndex] = resolved.isUnsatisfied() ? null : resolved.get();
        break;
      case MULTIPLE:
      case PROVIDER:
        // Resolution is deferred: the InstanceProvider itself is passed to the Iterable or
        // Provider parameter.
        args[argIndex] = resolved;
        break;
      default:
        try {
          args[argIndex] = resolved.get();
        }
        catch (Throwable t) {
          // Any Throwable from resolution is wrapped with the dependency named. The first failure
          // stops the loop, so later dependencies are never resolved.
          throw TypeDependencyNotAvailableException.from(type, dependency, t);
        }
      }
      argIndex++;
    }
    try {
      Object instance = ctorHandle.invokeWithArguments(args);
      return type.cast(instance);
    }
    catch (Throwable e) {
      // Errors thrown by the constructor itself are wrapped too, without a dependency named.
      throw TypeDependencyNotAvailableException.from(type, e);
    }
  }

  static <T> TypeDependencies<T> forType(Class<T> type) {
    if (instantiable(type)) {
      List<TypeDependency> dependencies = new ArrayList<>();
      Constructor<T> ctor = ctor(type);
      if (ctor == null) {
        // Instantiable but without a usable constructor, so isConcrete() reports false.
        return new TypeDependencies<>(type, Collections.<TypeDependency> emptyList(), null, null);
      }
      for (Parameter parameter : ctor.getParameters()) {
        TypeDependency dep = TypeDependency.from(parameter);
        dependencies.add(dep);
      }
      MethodHandle ctorHandle = methodHandle(ctor);
      return new TypeDependencies<>(type, dependencies, ctor, ctorHandle);
    }
    return new TypeDependencies<>(type, Collections.<TypeDependency> emptyList(), null,
      null);
  }

  private static <T> Constructor<T> ctor(Class<T> type) {
    // search for @Inject constructors (all of them)
    for (Constructor<?> ctor : type.getDeclaredConstructors()) {
      if (ctor.isAnnotationPresent(Inject.class)) {
        final Constructor<T> typed = (Constructor<T>) ctor;
        return typed;
      }
    }
    // failing that, search for public zero arg constructors
    for (Constructor<?> ctor : type.getDeclaredConstructors()) {
      // A non-public no-arg constructor is not used as a fallback.
      if (Modifier.isPublic(ctor.getModifiers()) && ctor.getParameterCount() == 0) {
        final Constructor<T> typed = (Constructor<T>) ctor;
        return typed;
      }
    }
    return null;
  }

  private static <T> boolean instantiable(Class<T> type) {
    return !type.isPrimitive()
        && !type.isArray()
        && !type.isInterface()
        && !Modifier.isAbstract(type.getModifiers());
  }

  private static <T> MethodHandle methodHandle(Constructor<T> ctor) {
    try {
      // Needed so that non-public @Inject constructors can be unreflected. An access failure
      // becomes an IllegalStateException.
      ctor.setAccessible(true);
      MethodHandle ctorHandle =
        TypeReflections.lookup().unreflectConstructor(ctor);
      return ctorHandle;
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
