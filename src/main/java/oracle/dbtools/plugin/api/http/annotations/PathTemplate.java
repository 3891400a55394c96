package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A URI template that a RESTful resource is {@link Dispatches dispatched}
 * for. The template is a path relative to the application's context, in which
 * {@code :name} matches one path segment and binds it to the parameter
 * {@code name}, and {@code :name*} matches the rest of the path, for example
 * {@code /environment/homes/:homeName/} or {@code /oauth/:resourcePath*}.
 * <p>
 * The matched parameters of a request are available through
 * {@link oracle.dbtools.plugin.api.routes.PathTemplates#matchedTemplate}.
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
@Documented
public @interface PathTemplate {
  /**
   * The URI template.
   *
   * @return the URI template
   */
  public String value();

  /**
   * The media types of request bodies accepted. Empty means any.
   *
   * @return the accepted media types
   */
  public String[] accepts() default {};

  /**
   * The origins allowed to share the resource. Empty means any origin.
   *
   * @return the allowed origins
   */
  public String[] allowedOrigins() default {};

  /**
   * The HTTP authentication schemes that credentials are accepted in.
   *
   * @return the authentication schemes, empty for the server's defaults
   */
  public HTTPAuthenticationScheme[] authSchemes() default {};

  /**
   * The cross origin resource sharing policy.
   *
   * @return the sharing policy
   */
  public CrossOriginSharingPolicy cors() default CrossOriginSharingPolicy.ALLOW;

  /**
   * The API version since which the template is deprecated, empty to use
   * {@link DeprecatedSince} or the API's own.
   *
   * @return the version number, or empty
   */
  public String deprecatedSince() default "";

  /**
   * The documentation of the template.
   *
   * @return the documentation, or empty
   */
  public String documentation() default "";

  /**
   * Whether the resource may be rendered inside a frame.
   *
   * @return the frame policy
   */
  public FramePolicy frameOptions() default FramePolicy.SAME_ORIGIN;

  /**
   * The API version in which the template was introduced, empty to use
   * {@link IntroducedSince} or the API's own.
   *
   * @return the version number, or empty
   */
  public String introducedSince() default "";

  /**
   * The HTTP methods served for the template. Empty means the methods the
   * resource implements ({@code doGet}, {@code doPost}, ...).
   *
   * @return the HTTP method names
   */
  public String[] methods() default {};

  /**
   * The name of the template, by which a resource tells which of its
   * templates a request matched.
   *
   * @return the name, or empty
   */
  public String name() default "";

  /**
   * Whether the template may overlap the templates of other resources, in
   * which case a more specific match of another resource wins.
   *
   * @return {@code true} if the template overlaps others
   */
  public boolean overlaps() default false;

  /**
   * The number of items per page.
   *
   * @return the page size
   */
  public int pageSize() default 25;

  /**
   * The pagination strategy of the template.
   *
   * @return the pagination strategy
   */
  public PaginationStrategy pagination() default PaginationStrategy.NONE;

  /**
   * Whether request paths are checked before dispatch.
   *
   * @return the path syntax policy
   */
  public PathSyntaxPolicy pathValidation() default PathSyntaxPolicy.CHECK;

  /**
   * The API version from which on the template is no longer served, empty to
   * use {@link RemovedSince} or the API's own.
   *
   * @return the version number, or empty
   */
  public String removedSince() default "";

  /**
   * The privilege a user must hold to access the template.
   *
   * @return the privilege name, or empty if none is required
   */
  public String requiresPrivilege() default "";

  /**
   * The transport the template must be accessed over.
   *
   * @return the transport policy
   */
  public TransportPolicy transport() default TransportPolicy.ANY;
}
