package oracle.dbtools.common.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The classes and methods an optional implementation needs at run time, such as the classes of a
 * particular application server. When they are all {@link #available()}, the implementation can
 * be {@link #instantiate(Object...) instantiated} through its constructor taking the declared
 * dependencies.
 */
public class Requirements {

  /**
   * Builds the requirements of a class.
   */
  public static class Builder {
    private final Map<String, List<String>> classes = new LinkedHashMap<>();
    /**
     * With no dependencies declared, instantiate uses the no-argument constructor.
     */
    private Class<?>[] dependencies = new Class<?>[0];
    private String lastClass;
    private final String type;

    private Builder(String type) {
      this.type = type;
    }

    public Requirements build() {
      return new Requirements(type, dependencies, classes);
    }

    /**
     * Requires a class.
     *
     * @param name the class name
     * @return this builder
     */
    public Builder clazz(String name) {
      // Requiring a class again keeps its methods and its first position, and makes it the class
      // that later method calls add to.
      classes.putIfAbsent(name, new ArrayList<>());
      lastClass = name;
      return this;
    }

    /**
     * Declares the parameter types of the constructor used to instantiate the class.
     *
     * @param dependencies the parameter types, in order
     * @return this builder
     */
    public Builder dependencies(Class<?>... dependencies) {
      // Cloned so that later changes to the caller's array do not change the constructor looked
      // up.
      this.dependencies = dependencies.clone();
      return this;
    }

    /**
     * Requires a public method of the class last required.
     *
     * @param name the method name
     * @return this builder
     */
    public Builder method(String name) {
      if (lastClass == null) {
        // A method must follow a clazz call. The message is the method name.
        throw new IllegalStateException(name);
      }
      classes.get(lastClass).add(name);
      return this;
    }
  }

  private final Map<String, List<String>> classes;
  private final Class<?>[] dependencies;
  private final String type;

  private Requirements(String type, Class<?>[] dependencies, Map<String, List<String>> classes) {
    this.type = type;
    // The builder's map is shared, not copied, so clazz or method calls after build change this
    // instance.
    this.dependencies = dependencies;
    this.classes = classes;
  }

  /**
   * Determines whether the class, the required classes and their required methods can be loaded.
   *
   * @return whether the requirements are met
   */
  public boolean available() {
    try {
      // The class itself is checked first. When it is missing, nothing else is loaded.
      load(type);
      for (Map.Entry<String, List<String>> required : classes.entrySet()) {
        final Class<?> clazz = load(required.getKey());
        for (String method : required.getValue()) {
          // Matched by name only, so any public method, inherited or overloaded, satisfies the
          // requirement.
          if (!hasMethod(clazz, method)) {
            return false;
          }
        }
      }
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /**
   * Creates an instance of the class through its constructor taking the dependencies.
   *
   * @param arguments the dependencies, in the declared order
   * @return the instance
   * @throws IllegalStateException if the class cannot be instantiated
   */
  public Object instantiate(Object... arguments) {
    try {
      // getDeclaredConstructor needs the exact parameter types, so a constructor taking a
      // supertype does not match. Non-public constructors are allowed.
      final Constructor<?> constructor = load(type).getDeclaredConstructor(dependencies);
      constructor.setAccessible(true);
      return constructor.newInstance(arguments);
    } catch (InvocationTargetException e) {
      // Unwrapped so that the cause is the constructor's own exception.
      throw new IllegalStateException(type, e.getCause());
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new IllegalStateException(type, e);
    }
  }

  @Override
  public String toString() {
    return "Requirements [type=" + type + ", classes=" + classes.keySet() + "]";
  }

  private static boolean hasMethod(Class<?> clazz, String name) {
    for (Method method : clazz.getMethods()) {
      if (method.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  private static Class<?> load(String name) throws ClassNotFoundException {
    // No static initializers run during the check, and this class's loader is used, not the
    // context class loader.
    return Class.forName(name, false, Requirements.class.getClassLoader());
  }

  /**
   * Starts the requirements of a class.
   *
   * @param type the name of the class to instantiate
   * @return the builder
   */
  public static Builder forClass(String type) {
    return new Builder(type);
  }
}
