package oracle.dbtools.plugin.api.types;

import jakarta.inject.Qualifier;
import jakarta.inject.Scope;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable, indexed set of annotations. The qualifiers and scope of the element are calculated once
 * and shared.
 */
public class AnnotationSet implements Iterable<Annotation> {
  /**
   * Keyed by annotation type, so each type has one entry; iteration follows the order of
   * getAnnotations().
   */
  private final Map<Class<?>, Annotation> annotations;
  /**
   * Computed once from the annotations alone. Element, qualifiers and scope are left out, which
   * keeps it consistent with equals.
   */
  private final int hashCode;
  private final transient Set<Annotation> qualifiers;
  private final transient Annotation scope;
  private final transient AnnotatedElement element;

  private AnnotationSet(AnnotatedElement element, Map<Class<?>, Annotation> annotations,
      Set<Annotation> qualifiers, Annotation scope) {
    this.element = element;
    this.annotations = annotations;
    this.qualifiers = qualifiers;
    this.scope = scope;
    hashCode = Objects.hash(annotations);
  }

  public AnnotatedElement element() {
    return element;
  }

  /**
   * Indicates whether the annotation is present.
   *
   * @param annotationClass the annotation class
   *
   * @return {@code true} indicates it is present, {@code false} indicates otherwise
   */
  public boolean isAnnotationPresent(Class<? extends Annotation> annotationClass) {
    return getAnnotation(annotationClass) != null;
  }

  public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
    final Annotation unchecked = annotations.get(annotationClass);
    // The cast holds because from() keys each annotation by its own annotationType(). An absent
    // type gives null.
    final T downcast = (T) unchecked;
    return downcast;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof AnnotationSet)) {
      return false;
    }
    AnnotationSet other = (AnnotationSet) obj;
    // Two sets built from different elements are equal when their annotations are equal.
    return Objects.equals(annotations, other.annotations);
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  public boolean isEmpty() {
    return annotations.isEmpty();
  }

  @Override
  public Iterator<Annotation> iterator() {
    return annotations.values().iterator();
  }

  /**
   * Indicates the qualifiers for this set of annotations.
   *
   * @return the qualifiers
   */
  public Set<Annotation> qualifiers() {
    return qualifiers;
  }

  public Annotation scope() {
    return scope;
  }

  public int size() {
    return annotations.size();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AnnotationSet [annotations=");
    builder.append(annotations);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Obtains the annotations that are defined for the provided element, for example, a
   * {@link java.lang.reflect.Field}. The qualifiers are those annotations that are annotated with the JSR-330
   * {@link jakarta.inject.Qualifier Qualifier}.
   * <p>
   * This method includes information for inherited elements and is faster than repeatedly using
   * reflection to look it up.
   *
   * @param element the element
   *
   * @return the annotations
   */
  public static AnnotationSet from(AnnotatedElement element) {
    Map<Class<?>, Annotation> annotations = new LinkedHashMap<>();
    Set<Annotation> qualifiers = new LinkedHashSet<>();
    Annotation scope = null;
    // getAnnotations() includes annotations inherited through @Inherited, not only those declared
    // on the element.
    for (Annotation annotation : element.getAnnotations()) {
      Class<?> annotationType = annotation.annotationType();
      annotations.put(annotationType, annotation);
      if (isQualifier(annotation)) {
        qualifiers.add(annotation);
      }
      if (isScope(annotation)) {
        // If several scope annotations are present, the last in iteration order wins; scope stays
        // null when none is present.
        scope = annotation;
      }
    }
    // The maps are wrapped and never leaked, so the set cannot be changed after construction.
    return new AnnotationSet(element, Collections.unmodifiableMap(annotations),
        Collections.unmodifiableSet(qualifiers), scope);
  }

  private static boolean isQualifier(Annotation annotation) {
    final Qualifier qualifier =
      annotation.annotationType().getAnnotation(Qualifier.class);
    return qualifier != null;
  }

  private static boolean isScope(Annotation annotation) {
    final Scope scope = annotation.annotationType().getAnnotation(Scope.class);
    return scope != null;
  }
}
