package oracle.dbtools.plugin.api.types;

import jakarta.inject.Qualifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Detects the provided types of services through a service implementation or a factory.
 */
public class ProvidedClassifier {
  /**
   * Obtains the set of type qualifiers; element annotations are compared against the {@code Provides}
   * annotation. Returns {@link Collections#emptySet()} if the element does not provide a service;
   * there can be many services provided by the type.
   * <p>
   * Note the order in which the services are provided does not affect the set. However, the service
   * may appear as they are specified in the {@code Provides.value} but duplications are filtered out.
   * If the annotations are qualified then each service type will be associated with the annotations;
   * otherwise, no annotations will be associated with each service type.
   *
   * @param element the element to check (or {@code AnnotatedElement} to check (such as a {@link Field}
   *   or {@link Class})
   *
   * @return the set of type qualifiers which will be empty when not providing a service or services
   */
  public Set<TypeQualifier<?>> provides(AnnotatedElement element) {
    // Any other kind of element, such as a method, constructor or parameter, provides nothing and
    // gets an empty set.
    if (element instanceof Class) {
      return provides((Class<?>) element);
    }
    if (element instanceof Field) {
      return provides((Field) element);
    }
    return Collections.emptySet();
  }

  /**
   * Unlike the Field overload, this does not check for static final and does not require Provides
   * or a qualifier.
   */
  public Set<TypeQualifier<?>> provides(AnnotationSet annotations) {
    Set<Annotation> qualifiers = annotations.qualifiers();
    Set<Class<?>> types = inferredTypes(annotations);
    Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
    Provides provides = annotations.getAnnotation(Provides.class);
    return provides(provides, inferred, qualifiers);
  }

  /**
   * Obtains the set of types; {@link Provides#value()} is consulted to determine what is provided.
   * Returns {@link Collections#emptySet()} if the element does not provide a service; there can be
   * many services provided by the type.
   * <p>
   * Note the order in which the services are provided does not affect the set. However, the service
   * may appear as they are specified in the {@code Provides.value} but duplications are filtered out.
   * If the annotations are qualified then each service type will be associated with the annotations;
   * otherwise, no annotations will be associated with each service type.
   *
   * @param type the type
   *
   * @return the set of type qualifiers (empty if no service provided)
   */
  public Set<TypeQualifier<?>> provides(Class<?> type) {
    // A class always provides at least one type, even without Provides, because inference falls
    // back to the class itself.
    List<Annotation> qualifiers = qualifiers(type);
    Set<Class<?>> types = inferredTypes(type);
    Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
    Provides provides = type.getAnnotation(Provides.class);
    return provides(provides, inferred, qualifiers);
  }

  /**
   * Obtains the set of services provided by the field; the field must be both {@code static} and
   * {@code final}.
   * <p>
   * The set of services is either specified by {@link Provides#value()} or the field type; there can be
   * many services provided by the field.
   * <p>
   * Note the order in which the services are provided does not affect the set. However, the service
   * (the value of the {@code Provides} annotation or the field type) may appear as they are specified
   * but duplications are filtered out. If the annotations are qualified then each service type will be
   * associated with the field annotations; otherwise, no annotations will be associated with each
   * service type.
   *
   * @param field the field which must be static and final
   *
   * @return the set of type qualifiers (empty if no service provided)
   *
   * @throws IllegalArgumentException if the field is not static and final
   */
  public Set<TypeQualifier<?>> provides(Field field)
      throws IllegalArgumentException {
    int modifier = field.getModifiers();
    // A field that is static but not final, or final but not static, is rejected here, before any
    // other check.
    if (!(Modifier.isStatic(modifier) && Modifier.isFinal(modifier))) {
      throw new IllegalArgumentException(field.toGenericString());
    }
    List<Annotation> qualifiers = qualifiers(field);
    Set<Class<?>> types = inferredTypes(field);
    Set<TypeQualifier<?>> inferred = typeQualifiers(qualifiers, types);
    Provides provides = field.getAnnotation(Provides.class);
    // A field must opt in through Provides or a qualifier annotation; classes need neither.
    if (provides == null && !isQualified(field)) {
      return Collections.emptySet();
    }
    return provides(provides, inferred, qualifiers);
  }

  private Set<Class<?>> inferredTypes(AnnotationSet annotations) {
    AnnotatedElement element = annotations.element();
    if (element instanceof Class) {
      return inferredTypes((Class<?>) element);
    }
    if (element instanceof Field) {
      return inferredTypes((Field) element);
    }
    // Only classes and fields can be classified; any other element throws
    // IllegalArgumentException.
    throw new IllegalArgumentException(element.toString());
  }

  private Set<Class<?>> inferredTypes(Class<?> type) {
    Set<Class<?>> provides = Collections.emptySet();
    // Only the directly declared interfaces count, in declaration order. Interfaces of
    // superclasses are not added.
    provides = asSet(type.getInterfaces());
    if (provides.isEmpty()) {
      Class<?> superType = type.getSuperclass();
      // Considers only the direct superclass, and only when it is abstract. For example, Impl
      // extends AbstractBase with no interfaces gives {AbstractBase}.
      if (superType != null && !Object.class.equals(superType)) {
        int modifiers = superType.getModifiers();
        if (Modifier.isAbstract(modifiers)) {
          provides = asSet(superType);
        }
      }
    }
    if (provides.isEmpty()) {
      // A class with no interfaces and a concrete superclass provides itself; for example, Impl
      // extends Base gives {Impl}.
      provides = asSet(type);
    }
    return provides;
  }

  @SafeVarargs
  private static Set<Class<?>> asSet(Class<?>... items) {
    return new LinkedHashSet<>(Arrays.asList(items));
  }

  private Set<Class<?>> inferredTypes(Field field) {
    return asSet(field.getType());
  }

  private boolean isQualified(Field field) {
    for (Annotation annotation : field.getAnnotations()) {
      if (isQualifier(annotation)) {
        return true;
      }
    }
    return false;
  }

  private boolean isQualifier(Annotation annotation) {
    final Qualifier qualifier =
      annotation.annotationType().getAnnotation(Qualifier.class);
    return qualifier != null;
  }

  private Set<TypeQualifier<?>> provides(Provides descriptor, Set<TypeQualifier<?>> inferred,
      Iterable<Annotation> qualifiers) {
    // A Provides with an empty value falls back to the inferred types. A non-empty value replaces
    // inference entirely.
    if (descriptor == null || descriptor.value().length == 0) {
      return inferred;
    }
    // The types follow the order of Provides.value. The LinkedHashSet keeps each type at its first
    // occurrence.
    return typeQualifiers(qualifiers, Arrays.asList(descriptor.value()));
  }

  private List<Annotation> qualifiers(AnnotatedElement element) {
    List<Annotation> qualifiers = new ArrayList<>();
    Annotation[] annotations = element.getAnnotations();
    if (annotations != null) {
      for (Annotation annotation : annotations) {
        if (isQualifier(annotation)) {
          qualifiers.add(annotation);
        }
      }
    }
    return qualifiers;
  }

  private Set<TypeQualifier<?>> typeQualifiers(Iterable<Annotation> qualifiers,
      Iterable<Class<?>> types) {
    Set<TypeQualifier<?>> typeQualifiers = new LinkedHashSet<>();
    for (Class<?> type : types) {
      // Every type is paired with the same qualifiers, so qualified providers expose each type
      // under those qualifiers.
      TypeQualifier<?> typeQualifier = TypeQualifier.from(type, qualifiers);
      typeQualifiers.add(typeQualifier);
    }
    return typeQualifiers;
  }

  public static ProvidedClassifier instance() {
    return INSTANCE;
  }

  /**
   * A single stateless instance shared by all callers.
   */
  private static final ProvidedClassifier INSTANCE =
    new ProvidedClassifier();

  private ProvidedClassifier() {
  }
}
