package oracle.dbtools.plugin.api.types;

import jakarta.inject.Provider;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.annotations.Optional;

/**
 * A classified dependency of a constructor (for example, a constructor, or other parts of the API that define dependencies).
 * To be classified, each {@code Dependency} must be of a specific {@link Kind}; by {@code Kind} alone it cannot be known what
 * a dependency really represents. However, the {@link #type()} will determine what type is being depended on.
 * <p>
 * A {@code Dependency} can also be qualified by zero or more JSR-330 {@link jakarta.inject.Qualifier qualifier}
 * annotations.
 */
public class TypeDependency {
  public enum Kind {
    /**
     * Many instances conforming to the type.
     */
    MULTIPLE,
    /**
     * A single dependency which may not be available; {@code null} is supplied when it cannot be resolved. Used when
     * {@link Optional} is present.
     */
    OPTIONAL,
    /**
     * A {@link jakarta.inject.Provider Provider} of the type is supplied rather than an instance.
     */
    PROVIDER,
    /**
     * A single dependency is required for the instance to be created.
     */
    REQUIRED;

    /**
     * MULTIPLE counts as optional here, while isRequired() below treats only OPTIONAL as not
     * required.
     */
    boolean isOptional() {
      return MULTIPLE == this || OPTIONAL == this;
    }
  }

  private final transient int hashCode;

  private final Kind kind;

  private final TypeQualifier<?> qualifier;

  private TypeDependency(Kind kind, TypeQualifier<?> qualifier) {
    this.kind = kind;
    this.qualifier = qualifier;
    // Hash and equality cover both kind and qualifier, so the same qualifier with different kinds
    // gives distinct dependencies.
    hashCode = Objects.hash(kind, qualifier);
  }

  public String description() {
    StringBuilder b = new StringBuilder();
    b.append(" requires ");
    TypeQualifier<?> constraint = qualifier();
    b.append(constraint);
    return b.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof TypeDependency)) {
      return false;
    }
    TypeDependency other = (TypeDependency) obj;
    return kind == other.kind && Objects.equals(qualifier, other.qualifier);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  public boolean isEmpty() {
    return qualifier.isEmpty();
  }

  /**
   * Indicates whether service is required or not.
   *
   * @return {@code true} indicates required {@code false} indicates optional
   */
  public boolean isRequired() {
    return Kind.OPTIONAL != kind;
  }

  public Kind kind() {
    return kind;
  }

  /**
   * Obtains the qualifier.
   *
   * @return the qualifier
   */
  public TypeQualifier<?> qualifier() {
    return qualifier;
  }

  /**
   * Provides the code fragment to select an instance provider that represents the dependency.
   *
   * @return the code fragment
   */
  public String selector() {
    final StringBuilder b = new StringBuilder();
    switch (kind()) {
    case MULTIPLE:
    case PROVIDER:
      b.append("select");
      break;
    case OPTIONAL:
      b.append("optional");
      break;
    default:
      // For example, a REQUIRED int dependency yields "intValue(" followed by the qualifier
      // declaration and ")", and a reference type yields "required(...)".
      switch (Primitive.valueOf(type())) {
      case REFERENCE:
        b.append("required");
        break;
      case BOOLEAN:
        b.append("booleanValue");
        break;
      case BYTE:
        b.append("byteValue");
        break;
      case CHAR:
        b.append("charValue");
        break;
      case DOUBLE:
        b.append("doubleValue");
        break;
      case FLOAT:
        b.append("floatValue");
        break;
      case INT:
        b.append("intValue");
        break;
      case LONG:
        b.append("longValue");
        break;
      case SHORT:
        b.append("shortValue");
        break;
      default:
        break;
      }
      b.append("(");
      b.append(qualifier().declaration());
      b.append(")");
      break;
    }
    return b.toString();
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    final TypeQualifier<?> qualifier = qualifier();
    if (!qualifier.isEmpty()) {
      b.append(qualifier);
      b.append(' ');
    }
    if (Kind.PROVIDER == kind()) {
      b.append("Provider<");
    } else if (Kind.MULTIPLE == kind()) {
      b.append("Iterable<");
    } else if (Kind.OPTIONAL == kind()) {
      b.append("@Optional ");
    }
    String name = qualifier().type().getCanonicalName();
    final Package thePackage = qualifier().type().getPackage();
    if (thePackage != null) {
      final String pkg = thePackage.getName();
      // Packages starting with "java", which includes javax, keep the full name. Others are
      // shortened, for example com.example.Outer.Inner becomes Outer.Inner. The default package
      // keeps the full name.
      if (!pkg.isEmpty() && !pkg.startsWith("java")) {
        name = name.substring(pkg.length() + 1);
      }
    }
    b.append(name);
    if (Kind.PROVIDER == kind() || Kind.MULTIPLE == kind()) {
      b.append(">");
    }
    return b.toString();
  }

  public Class<?> type() {
    return qualifier.type();
  }

  /**
   * Creates a new {@code Dependency} using the qualifying {@link TypeQualifier}.
   *
   * @param kind the kind of the dependency
   * @param service the qualified service to which the dependency refers
   *
   * @return the dependency
   */
  public static TypeDependency from(Kind kind, TypeQualifier<?> service) {
    return new TypeDependency(kind, service);
  }

  /**
   * Creates a new type dependency.
   *
   * @param parameter the parameter which must refer to a constructor parameter
   *
   * @return the classified parameter
   */
  static TypeDependency from(Parameter parameter) {
    final Class<?> parameterType = parameter.getType();
    Kind kind = Kind.REQUIRED;
    // The class must match exactly: a List or Set parameter is not MULTIPLE, and a TypeProvider
    // parameter is not PROVIDER.
    if (Iterable.class == parameterType) {
      kind = Kind.MULTIPLE;
    } else if (Provider.class == parameterType) {
      kind = Kind.PROVIDER;
    } else {
      // @Optional is only consulted for parameters that are not Iterable or Provider.
      kind = parameter.getAnnotation(Optional.class) == null ? Kind.REQUIRED : Kind.OPTIONAL;
    }
    final Type genericType = Kind.MULTIPLE == kind || Kind.PROVIDER == kind ? genericType(parameter) : null;
    // For Iterable and Provider parameters, the first type argument becomes the dependency type, so
    // Provider<Foo> depends on Foo. A wildcard argument uses its upper bound and a nested generic
    // argument uses its raw class.
    final Class<?> type = genericType == null ? parameterType : rawType(genericType, parameterType);
    final TypeQualifier<?> qualifier = TypeQualifier.from(type, parameter.getAnnotations());
    return new TypeDependency(kind, qualifier);
  }

  private static Type genericType(Parameter parameter) {
    final Type parameterType = parameter.getParameterizedType();
    // The instanceof test already excludes null; raw types return null, so the declared parameter
    // type is used.
    if (parameterType != null && parameterType instanceof ParameterizedType) {
      final Type typeParameter =
          ((ParameterizedType) parameterType).getActualTypeArguments()[0];
      return typeParameter;
    }
    return null;
  }

  private static Class<?> rawType(Type type, Class<?> fallback) {
    if (type instanceof WildcardType) {
      type = ((WildcardType) type).getUpperBounds()[0];
    }
    if (type instanceof ParameterizedType) {
      type = ((ParameterizedType) type).getRawType();
    }
    return type instanceof Class ? (Class<?>) type : fallback;
  }
}
