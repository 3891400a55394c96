/*
 * Builds and caches routing metadata for handler classes annotated with @Dispatches. forType asks
 * a cache whose loader works through the class in steps. It resolves the API the class belongs to
 * and that API's version bounds. It expands each @PathTemplate into one route per eligible API
 * version. It attaches HTTP methods, either inferred from doXxx handlers or listed on the
 * template. Finally it copies class- and package-level settings. The nested loader and its helpers
 * share only the injected log and API descriptions plus the static constants. A class's metadata
 * is computed on first request and then reused.
 */
package oracle.dbtools.http.dispatch;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Reflections;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.DeprecatedSince;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.Documentation;
import oracle.dbtools.plugin.api.http.annotations.FrameOptions;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RemovedSince;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.annotations.Transport;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Derives {@link DispatchMetaData} for various types.
 */
@Provides
@ApplicationScoped
public class MetaDataFactory {

  /**
   * Unbounded cache keyed by class. A load that throws leaves no entry, so the next forType call
   * for the same class runs the loader again.
   */
  private final LoadingCache<Class<?>, DispatchMetaData> cache;

  @Inject
  public MetaDataFactory(Log log, @Optional APIDescriptions apiDescriptions) {
    super();
    // apiDescriptions may be null because it is optional; the loader then treats every class as
    // unversioned, since api() returns null.
    cache = CacheBuilder.newBuilder().build(new DispatchMetaDataLoader(log, apiDescriptions));
  }

  public DispatchMetaData forType(Class<?> type) {
    try {
      return cache.get(type);
    } catch (ExecutionException | UncheckedExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(e);
    }
  }

  /**
   * Computes one DispatchMetaData per class on a cache miss; the helper methods below feed the
   * path template and method builders that load() assembles.
   */
  private static class DispatchMetaDataLoader extends CacheLoader<Class<?>, DispatchMetaData> {

    private final APIDescriptions apiDescriptions;
    private final Log log;

    private DispatchMetaDataLoader(final Log log, final APIDescriptions apiDescriptions) {
      super();
      this.log = log;
      this.apiDescriptions = apiDescriptions;
    }

    @Override
    public DispatchMetaData load(Class<?> type) throws Exception {

      AnnotatedElement target = type;

      DispatchMetaData.Builder builder = DispatchMetaData.builder();

      Dispatches annotation = target.getAnnotation(Dispatches.class);
      // This check sits before the try block, so unlike the IllegalArgumentExceptions thrown later
      // it propagates to forType's caller instead of yielding partial metadata.
      if (annotation == null) {
        log.severe(target + " is not annotated with @" + Dispatches.class.getSimpleName());
        throw new IllegalArgumentException(type.getName());
      }

      String describedBy = describedBy(type);

      // Any IllegalArgumentException from here on, such as an unknown @BelongsTo API or an
      // unparsable route pattern, abandons the remaining steps and returns what the builder
      // already holds, possibly with no path templates at all.
      try {
        APIDescription api = api(type);

        // A null versionNumber makes each lookup consult the class's own annotations first and
        // then the API-wide defaults.
        APIVersion introducedSince = introducedSince(api, null, type);
        APIVersion deprecatedSince = deprecatedSince(api, null, type);
        APIVersion removedSince = removedSince(api, null, type);

        builder.describedBy(describedBy).apiDescription(api).introducedSince(introducedSince).deprecatedSince(deprecatedSince).removedSince(removedSince);

        List<PathTemplateMetaData.Builder> pathTemplates = new ArrayList<>();

        // Templates must exist before methods() runs, because methods() decides per template using
        // the template count and each template's explicit method list.
        addPathTemplates(type, annotation, introducedSince, removedSince, api, pathTemplates);

        methods(api, type, pathTemplates);

        for (PathTemplateMetaData.Builder pathTemplate : pathTemplates) {
          builder.pathTemplate(pathTemplate.build());
        }

        // Class annotations are applied last, falling back to package annotations where the
        // annotation type allows a package target.
        common(target, builder);
      } catch (IllegalArgumentException e) {
        // the type is not a valid resource, return what was gathered so far
      }

      return builder.build();
    }

    protected void addPathTemplates(Class<?> type, Dispatches annotation, APIVersion introducedSince, APIVersion removedSince, APIDescription api, List<PathTemplateMetaData.Builder> pathTemplates) {
      if (null == api) {
        // class not assigned to api
        for (PathTemplate pathTemplate : annotation.value()) {
          PathTemplateMetaData.Builder pathTemplateBuilder = forPathTemplate(null, type, pathTemplate, pathTemplate.value());
          pathTemplates.add(pathTemplateBuilder);
        }
      } else {
        // class assigned to api
        for (APIVersion ver : api.versions()) {
          if (ver.compareTo(introducedSince) >= 0) {
            if (null == removedSince || ver.compareTo(removedSince) < 0) {
              for (PathTemplate pathTemplate : annotation.value()) {
                PathTemplateMetaData.Builder pathTemplateBuilder = forPathTemplate(api, type, pathTemplate, pathWithAPIPrefix(pathTemplate, api, ver.versionNumber()));
                pathTemplates.add(pathTemplateBuilder);
                // Checked per eligible version, so the latest and stable aliases appear only when
                // the latest version falls inside the class's introduced/removed window.
                if (api.latest().equals(ver)) {
                  // version 'latest' always available
                  pathTemplates.add(forPathTemplate(api, type, pathTemplate, pathWithAPIPrefix(pathTemplate, api, "latest")));
                  // the latest version is also reachable as 'stable'
                  pathTemplates.add(forPathTemplate(api, type, pathTemplate, pathWithAPIPrefix(pathTemplate, api, "stable")));
                }
              }
            }
          }
        }
      }
    }

    /**
     * For each method name listed on the template: if the class infers a doXxx handler for that
     * name, that handler's metadata is used. Otherwise the bare entry is bound to the class's
     * service method.
     */
    private void addExplicitMethods(PathTemplateMetaData.Builder pathTemplate, Class<?> type, Map<String, MethodMetaData> inferredMethods, MethodMetaData[] explicitMethods) {
      // Looked up before the loop. A class whose hierarchy lacks service(HttpServletRequest,
      // HttpServletResponse) fails with IllegalStateException even when every listed method has a
      // doXxx handler or the list is empty.
      Method service = serviceMethod(type);

      for (MethodMetaData method : explicitMethods) {
        MethodMetaData existing = inferredMethods.get(method.name());
        if (existing == null) {
          // service method here
          method = MethodMetaData.builder(method).handle(service).build();
        } else {
          method = existing;
        }

        pathTemplate.add(method);
      }
    }

    /**
     * Adds every doXxx handler found in the class hierarchy, keyed by upper-cased HTTP method
     * name.
     */
    private void addInferredMethods(PathTemplateMetaData.Builder pathTemplate, Map<String, MethodMetaData> inferredMethods) {
      for (Map.Entry<String, MethodMetaData> entry : inferredMethods.entrySet()) {
        MethodMetaData method = entry.getValue();
        pathTemplate.add(method);
      }
    }

    private <T extends Annotation> T annotation(AnnotatedElement target, Class<T> annotationType) {

      T annotation = target.getAnnotation(annotationType);

      if (annotation == null) {

        if (target instanceof Class<?>) {

          if (!isPackageAnnotation(annotationType)) {

            // non package annotations are not inherited from containers

            return null;
          }

          Class<?> type = (Class<?>) target;

          Package pkg = type.getPackage();

          if (pkg != null) {

            annotation = pkg.getAnnotation(annotationType);
          }
        }
      }

      return annotation;
    }

    private APIDescription api(Class<?> type) {
      BelongsTo belongsTo = type.getAnnotation(BelongsTo.class);
      if (belongsTo == null || apiDescriptions == null) {
        return null;
      }

      String apiName = belongsTo.value();

      APIDescription instance = apiDescriptions.api(apiName);

      if (instance == null) {
        // explicitly asked to by @BelongsTo so provide some feedback if the API
        // required is not enabled
        log.fine("The @BelongsTo annotation value specified by " + type.getCanonicalName() + " can not be found. Is " + apiName + " enabled?");
        throw new IllegalArgumentException(type.getCanonicalName());
      }

      return instance;
    }

    /**
     * Shared by class and method metadata through HasCommonBuilder. Only annotations that are
     * present are copied, so absent ones leave the builder untouched.
     */
    private void common(AnnotatedElement target, HasCommonBuilder<?, ?> builder) {

      Accepts accepts = annotation(target, Accepts.class);
      if (accepts != null) {
        builder.accepts(accepts.value());
      }

      CORS cors = annotation(target, CORS.class);
      if (cors != null) {
        builder.cors(cors.value());
        builder.allowedOrigins(cors.allowedOrigins());
      }

      Documentation documentation = annotation(target, Documentation.class);
      if (documentation != null) {
        builder.documentation(documentation.value());
      }

      FrameOptions frameOptions = annotation(target, FrameOptions.class);
      if (frameOptions != null) {
        builder.frameOptions(frameOptions.value());
      }

      PageSize pageSize = annotation(target, PageSize.class);
      if (pageSize != null) {
        builder.pageSize(pageSize.value());
      }

      RequiresPrivilege requiresPrivilege = annotation(target, RequiresPrivilege.class);
      if (requiresPrivilege != null) {
        String name = requiresPrivilege.value();
        // A short privilege name is qualified with the package of the class, method or package it
        // was found on.
        builder.requiresPrivilege(fullyQualified(target, name));

      }

      Transport transport = annotation(target, Transport.class);
      if (transport != null) {
        builder.transport(transport.value());
      }
    }

    private APIVersion deprecatedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
      if (api == null) {
        return null;
      }
      if (NullOrEmpty.nullOrEmpty(versionNumber)) {
        DeprecatedSince deprecatedSince = findAnnotation(DeprecatedSince.class, Arrays.asList(elements));
        if (deprecatedSince == null) {
          if (api.deprecatedSince() != null) {
            return api.deprecatedSince();
          }
          return null;
        } else {
          String annotatedVersionNumber = deprecatedSince.value();
          APIVersion version = api.version(annotatedVersionNumber);

          return version;
        }
      } else {
        APIVersion version = api.version(versionNumber);

        return version;
      }
    }

    /**
     * An empty describedBy attribute is treated as absent and reported as null.
     */
    private String describedBy(Class<?> type) {
      BelongsTo belongsTo = type.getAnnotation(BelongsTo.class);

      if (belongsTo == null) {
        return null;
      }

      String describedBy = belongsTo.describedBy();

      return NullOrEmpty.nullOrEmpty(describedBy) ? null : describedBy;
    }

    private PathTemplateMetaData.Builder forPathTemplate(APIDescription api, Class<?> type, PathTemplate pathTemplate, String routePatternPath) {

      try {
        PathTemplateMetaData.Builder builder = PathTemplateMetaData.builder(routePatterns.routePattern(routePatternPath));

        // The template's own version strings take precedence; when they are empty, annotations on
        // the class and then API defaults apply.
        APIVersion introducedSince = introducedSince(api, pathTemplate.introducedSince(), type);
        APIVersion deprecatedSince = deprecatedSince(api, pathTemplate.deprecatedSince(), type);
        APIVersion removedSince = removedSince(api, pathTemplate.removedSince(), type);

        builder.introducedSince(introducedSince);
        builder.deprecatedSince(deprecatedSince);
        builder.removedSince(removedSince);

        builder.accepts(pathTemplate.accepts());

        builder.allowedOrigins(pathTemplate.allowedOrigins());

        builder.cors(pathTemplate.cors());

        builder.documentation(pathTemplate.documentation());

        builder.frameOptions(pathTemplate.frameOptions());

        builder.pageSize(pathTemplate.pageSize());

        builder.pagination(pathTemplate.pagination());

        builder.name(pathTemplate.name());

        builder.transport(pathTemplate.transport());

        // Unlike class-level @RequiresPrivilege, this value is stored as given, without package
        // qualification.
        String requiresPrivilege = pathTemplate.requiresPrivilege();
        if (requiresPrivilege != null) {
          builder.requiresPrivilege(requiresPrivilege);
        }

        PathSyntaxPolicy pathValidation = pathTemplate.pathValidation();
        builder.pathValidation(pathValidation);

        for (String method : pathTemplate.methods()) {
          builder.add(MethodMetaData.builder(method.toUpperCase()).build());
        }

        for (HTTPAuthenticationScheme authScheme : pathTemplate.authSchemes()) {
          builder.authScheme(authScheme);
        }

        builder.overlaps(pathTemplate.overlaps());

        return builder;
      } catch (IllegalArgumentException e) {
        // Rethrown still as IllegalArgumentException so that load() catches it, now carrying the
        // template text for diagnosis.
        throw new IllegalArgumentException("Syntax error during parsing pattern of: " + pathTemplate.toString(), e);
      }
    }

    /**
     * A name containing a dot counts as already qualified and is returned unchanged. Otherwise the
     * owning package is prefixed: "read" found on a class in package x.y becomes "x.y.read". With
     * no package, the bare name is returned.
     */
    private String fullyQualified(AnnotatedElement target, String name) {
      boolean isFullyQualified = name.indexOf('.') != -1;

      if (isFullyQualified) {
        return name;
      }

      Package pkg = null;
      if (target instanceof Package) {
        pkg = (Package) target;

      } else if (target instanceof Class) {
        Class<?> type = (Class<?>) target;

        pkg = type.getPackage();

      } else if (target instanceof Method) {
        Method method = (Method) target;

        pkg = method.getDeclaringClass().getPackage();
      }

      StringBuilder fullyQualified = new StringBuilder();
      if (pkg != null) {
        fullyQualified.append(pkg.getName());
        fullyQualified.append('.');
      }

      fullyQualified.append(name);

      return fullyQualified.toString();
    }

    private Map<String, MethodMetaData> inferredMethods(APIDescription api, Class<?> type) {
      ImmutableMap.Builder<String, MethodMetaData> methods = Immutables.maps().builder();
      inferredMethods(methods, api, type);
      return methods.build();
    }

    /**
     * Walks from the given class up through its superclasses, stopping before HttpServletBase,
     * HttpServlet or Object, so their default doXxx methods are never registered.
     */
    private void inferredMethods(ImmutableMap.Builder<String, MethodMetaData> methods, APIDescription api, Class<?> type) {
      if (HttpServletBase.class.equals(type) || HttpServlet.class.equals(type)) {
        return;
      }

      if (Object.class.equals(type)) {
        return;
      }

      Iterable<Method> declared = Reflections.declaredMethods(type);
      for (Method method : declared) {

        String httpMethodName = isHttpMethod(method);
        if (httpMethodName == null) {
          continue;
        }

        // Subclasses are visited first, so the most-derived declaration of a given HTTP method
        // wins and overridden superclass versions are skipped.
        if (methods.get(httpMethodName) != null) {
          continue;
        }

        methods.add(httpMethodName, metadata(api, method));
      }

      inferredMethods(methods, api, type.getSuperclass());
    }

    /**
     * Same precedence as deprecatedSince, except that with no annotation the API's introducedSince
     * is returned directly.
     */
    private APIVersion introducedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
      if (api == null) {
        return null;
      }

      if (NullOrEmpty.nullOrEmpty(versionNumber)) {
        IntroducedSince introducedSince = findAnnotation(IntroducedSince.class, Arrays.asList(elements));
        if (introducedSince == null) {
          return api.introducedSince();
        } else {
          String annotatedVersionNumber = introducedSince.value();
          APIVersion version = api.version(annotatedVersionNumber);

          return version;
        }
      } else {
        APIVersion version = api.version(versionNumber);

        return version;
      }
    }

    /**
     * Qualifies a method if it is void, non-abstract, takes (HttpServletRequest,
     * HttpServletResponse) or (ServletRequest, ServletResponse), and its name starts with "do".
     * The rest of the name is upper-cased: doGet gives "GET", doPatch gives "PATCH". Otherwise the
     * result is null.
     */
    private String isHttpMethod(Method method) {
      if (void.class.equals(method.getReturnType())) {
        int modifiers = method.getModifiers();

        if (!Modifier.isAbstract(modifiers)) {
          Class<?>[] parameterTypes = method.getParameterTypes();

          if (Arrays.equals(HTTP_SERVLET_PARAMETERS, parameterTypes) || Arrays.equals(SERVLET_PARAMETERS, parameterTypes)) {
            String name = method.getName();

            if (name.startsWith(DO)) {
              name = name.substring(DO.length());

              return name.toUpperCase();
            }
          }
        }
      }

      return null;
    }

    private boolean isPackageAnnotation(Class<? extends Annotation> annotationType) {
      Target target = annotationType.getAnnotation(Target.class);
      if (target != null) {
        for (ElementType type : target.value()) {
          if (ElementType.PACKAGE == type) {
            return true;
          }
        }
      }

      return false;
    }

    private MethodMetaData metadata(APIDescription api, Method method) {

      // Only called on methods already accepted by isHttpMethod, so this is never null.
      String httpMethod = isHttpMethod(method);

      Class<?> type = method.getDeclaringClass();

      MethodMetaData.Builder builder = MethodMetaData.builder(httpMethod);

      // The Method is passed as target, so settings come only from annotations on the method
      // itself, with no class or package fallback.
      common(method, builder);

      // The method is searched before its declaring class, so a method-level version annotation
      // overrides the class-level one.
      APIVersion introducedSince = introducedSince(api, null, method, type);
      APIVersion deprecatedSince = deprecatedSince(api, null, method, type);
      APIVersion removedSince = removedSince(api, null, method, type);

      builder.introducedSince(introducedSince);
      builder.deprecatedSince(deprecatedSince);
      builder.removedSince(removedSince);

      builder.handle(method);

      return builder.build();
    }

    /**
     * With more than one template, a template that lists methods explicitly gets only those
     * methods. Otherwise a template gets every inferred handler plus its explicit list. For
     * example, with templates A listing GET and B listing none on a class with doGet and doPost, A
     * gets GET and B gets GET and POST.
     */
    private void methods(APIDescription api, Class<?> type, List<PathTemplateMetaData.Builder> pathTemplates) {
      // This counts builders, not annotations; under an API, one @PathTemplate already expands
      // into several builders, so this can be true for a single annotation.
      boolean hasMultiplePathTemplates = pathTemplates.size() > 1;

      Map<String, MethodMetaData> inferredMethods = inferredMethods(api, type);
      for (PathTemplateMetaData.Builder pathTemplate : pathTemplates) {
        // Building a snapshot is how the explicit methods added by forPathTemplate are read back
        // from the builder.
        MethodMetaData[] explicitMethods = pathTemplate.build().methods();
        if (hasMultiplePathTemplates && explicitMethods.length > 0) {
          addExplicitMethods(pathTemplate, type, inferredMethods, explicitMethods);
        } else {
          addInferredMethods(pathTemplate, inferredMethods);
          addExplicitMethods(pathTemplate, type, inferredMethods, explicitMethods);
        }

        if (pathTemplate.isEmpty()) {
          // Thrown outside load()'s IllegalArgumentException handler, so it reaches forType's
          // caller.
          throw new IllegalStateException("Could not determine supported HTTP methods for:" + pathTemplate.toString() + " on type: " + type);
        }
      }
    }

    /**
     * The API decides how the version, a number or an alias such as latest or stable, is combined
     * with the template path.
     */
    private String pathWithAPIPrefix(PathTemplate pathTemplate, APIDescription api, String version) {
      String path = pathTemplate.value();
      if (null != api && null != version) {
        // prefix for API versioning
        return api.path(version, path);
      }
      return path;
    }

    /**
     * Same precedence as deprecatedSince; the elements are iterated in the same order.
     */
    private APIVersion removedSince(APIDescription api, String versionNumber, AnnotatedElement... elements) {
      if (api == null) {
        return null;
      }

      if (NullOrEmpty.nullOrEmpty(versionNumber)) {
        RemovedSince removedSince = findAnnotation(RemovedSince.class, Iterables.iterable(elements));
        if (removedSince == null) {
          if (api.removedSince() != null) {
            return api.removedSince();
          }
          return null;
        } else {
          String annotatedVersionNumber = removedSince.value();
          APIVersion version = api.version(annotatedVersionNumber);

          return version;
        }
      } else {
        APIVersion version = api.version(versionNumber);

        return version;
      }
    }

    /**
     * Searches from the class up through its superclasses, excluding Object, for
     * service(HttpServletRequest, HttpServletResponse); the ServletRequest form is not looked for.
     * A SecurityException aborts the search with IllegalStateException.
     */
    private Method serviceMethod(Class<?> type) {
      Method method = null;

      Class<?> curr = type;

      while (method == null && curr != null && !curr.equals(Object.class)) {

        try {
          method = curr.getDeclaredMethod(SERVICE, HTTP_SERVLET_PARAMETERS);
        } catch (NoSuchMethodException e) {
          // ignore
        } catch (SecurityException e) {
          throw new IllegalStateException(e);
        }
        if (method == null) {
          curr = curr.getSuperclass();
        }
      }

      if (method == null) {
        log.severe(type + " does declare a servicemethod");
        throw new IllegalStateException();
      }

      return method;
    }

    /**
     * Returns the annotation from the first element that carries it, in iteration order; null
     * elements are skipped.
     */
    private static <T extends Annotation> T findAnnotation(Class<T> annotationType, Iterable<AnnotatedElement> ancestors) {

      for (AnnotatedElement element : ancestors) {

        if (element == null) {
          // can be null
          continue;
        }

        T annotation = element.getAnnotation(annotationType);

        if (annotation != null) {

          return annotation;
        }
      }

      return null;
    }
  }

  /**
   * Prefix removed from handler names to derive the HTTP method name.
   */
  private static final String DO = "do";

  /**
   * Used both to recognise doXxx handlers and to locate the service method.
   */
  private static final Class<?>[] HTTP_SERVLET_PARAMETERS = { HttpServletRequest.class, HttpServletResponse.class };

  /**
   * Shared parser that turns template paths into route patterns for every loader.
   */
  private static final RoutePatterns routePatterns = RoutePatterns.getInstance();

  private static final String SERVICE = "service";

  /**
   * Accepted only when recognising doXxx handlers, not in the service method lookup.
   */
  private static final Class<?>[] SERVLET_PARAMETERS = { ServletRequest.class, ServletResponse.class };
}
