package oracle.dbtools.plugin.api.types;

import java.lang.annotation.Annotation;
import java.util.Arrays;

/**
 * Qualifies a service type: the type, an optional name (from the JSR-330
 * {@link jakarta.inject.Named Named} qualifier) and the {@link MatchingMode}
 * deciding which providers match.
 *
 * @param <T> the service type
 */
public interface TypeQualifier<T> {
  /**
   * Provides the code fragment that constructs this qualifier.
   *
   * @return the code fragment
   */
  String declaration();

  /**
   * Indicates whether the qualifier has no name.
   *
   * @return {@code true} when the qualifier is unnamed
   */
  boolean isEmpty();

  /**
   * Indicates whether this qualifier matches another qualifier, for example
   * the qualifier an instance was published under.
   *
   * @param other the other qualifier
   *
   * @return {@code true} when the other qualifier matches
   */
  boolean matches(TypeQualifier<?> other);

  /**
   * Indicates whether this qualifier matches a type.
   *
   * @param type the type
   *
   * @return {@code true} when the type matches
   */
  boolean matches(TypeReflection<?> type);

  /**
   * Decides whether the providers of subtypes and differently named providers match; see
   * MatchingMode.
   */
  MatchingMode matchingMode();

  /**
   * The name of the qualifier.
   *
   * @return the name, {@code null} if unnamed
   */
  String name();

  /**
   * Obtains the qualifier of the wrapper type for a primitive type, or this
   * qualifier.
   *
   * @return the normalized qualifier
   */
  TypeQualifier<?> normalize();

  /**
   * May be a primitive type such as int.class; normalize() gives the qualifier of its wrapper
   * type.
   */
  Class<T> type();

  /**
   * Obtains the qualifier with the same name and matching mode for another
   * type.
   *
   * @param type the other type
   *
   * @return the qualifier
   */
  <E> TypeQualifier<E> withType(Class<E> type);

  /**
   * Qualifies every provider of a type, whatever its name.
   *
   * @param type the type
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> any(Class<T> type) {
    return TypeQualifierImpl.any(type);
  }

  /**
   * Qualifies a type with the name of the first {@link jakarta.inject.Named
   * Named} annotation, if any.
   *
   * @param type the type
   * @param annotations the annotations, for example of a constructor parameter
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> from(Class<T> type, Annotation... annotations) {
    // Arrays.asList wraps the varargs array without copying; with no annotations there is no Named
    // one, so the qualifier has no name.
    return from(type, Arrays.asList(annotations));
  }

  /**
   * Qualifies a type with the name of the first {@link jakarta.inject.Named
   * Named} annotation, if any.
   *
   * @param type the type
   * @param annotations the annotations
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> from(Class<T> type, Iterable<? extends Annotation> annotations) {
    return TypeQualifierImpl.from(type, annotations);
  }

  /**
   * Qualifies the providers of a type with the given name.
   *
   * @param type the type
   * @param name the name, {@code null} for none
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> named(Class<T> type, String name) {
    return TypeQualifierImpl.named(type, name);
  }

  /**
   * Qualifies the unnamed providers of a type.
   *
   * @param type the type
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> provides(Class<T> type) {
    // Unlike any(type), named providers of the type do not match.
    return TypeQualifierImpl.provides(type);
  }

  /**
   * Qualifies exactly the type, not the types providing it.
   *
   * @param type the type
   *
   * @return the qualifier
   */
  static <T> TypeQualifier<T> type(Class<T> type) {
    // Unlike provides(type), a subtype providing the type does not match, only the type itself.
    return TypeQualifierImpl.type(type);
  }
}
