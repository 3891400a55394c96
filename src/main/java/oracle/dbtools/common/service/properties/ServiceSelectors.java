/*
 * Filters service objects by tests on their runtime classes. A ServiceSelectorBuilder collects
 * class selectors and joins them into one conjunction. SelectByClass adapts that class test to
 * instances by applying it to each object's getClass(), and select hands the result to
 * Iterables.select.
 */
package oracle.dbtools.common.service.properties;

import jakarta.inject.Inject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Selectors;

public class ServiceSelectors {
  @Inject
  ServiceSelectors() {}

  /**
   * Each service is judged by its concrete runtime class, not by the static type T.
   */
  public <T> Iterable<T> select(Iterable<T> services, Selector<Class<?>> query) {
    return Iterables.select(services, new SelectByClass<>(query));
  }

  public <T> Iterable<T> select(Iterable<T> services, ServiceSelectorBuilder query) {
    return select(services, query.build());
  }

  public ServiceSelectorBuilder serviceSelectorBuilder() {
    return new ServiceSelectorBuilder();
  }

  public static class HasAnnotation implements Selector<Class<?>> {
    private final Class<? extends Annotation> annotation;
    private final boolean inherited;

    public HasAnnotation(Class<? extends Annotation> annotation, boolean inherited) {
      this.annotation = annotation;
      this.inherited = inherited;
    }

    @Override
    public Boolean apply(Class<?> type) {
      Boolean result = Boolean.FALSE;
      // Checks the type and then each superclass in turn, stopping at the first match, at a null
      // superclass, or at Object, which is never checked itself; interfaces are not visited. For
      // example, with C extends B and the annotation on B, C is false and B is true, so the walk
      // stops there.
      if (inherited) {
        Class<?> currentType = type;
        while (!result && currentType != null && Object.class != currentType) {
          result = currentType.isAnnotationPresent(annotation);
          currentType = currentType.getSuperclass();
        }
      }
      else {
        // isAnnotationPresent still reports superclass annotations that are meta-annotated
        // @Inherited.
        result = type.isAnnotationPresent(annotation);
      }
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("HasAnnotation [annotation=");
      builder.append(annotation);
      builder.append(", inherited=");
      builder.append(inherited);
      builder.append("]");
      return builder.toString();
    }
  }

  public static class ServiceSelectorBuilder {
    public ServiceSelectorBuilder and(Selector<Class<?>> selector) {
      selectors.add(selector);
      return this;
    }

    /**
     * Passes the selectors added so far, in the order they were added, to Selectors.and.
     */
    public Selector<Class<?>> build() {
      return Selectors.and(selectors);
    }

    public ServiceSelectorBuilder hasAnnotation(Class<? extends Annotation> annotation, boolean inherited) {
      return and(new HasAnnotation(annotation, inherited));
    }

    private final List<Selector<Class<?>>> selectors = new ArrayList<>();
  }

  private static final class SelectByClass<T> implements Selector<T> {
    private final Selector<Class<?>> query;

    private SelectByClass(Selector<Class<?>> query) {
      this.query = query;
    }

    @Override
    public Boolean apply(T service) {
      Class<?> type = service.getClass();
      return query.apply(type);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("SelectByClass [query=");
      builder.append(query);
      builder.append("]");
      return builder.toString();
    }
  }
}
