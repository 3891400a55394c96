/*
 * Enumerates the implicit bind parameters a statement may reference. Each is defined as a
 * ResourceGeneratorParameter that starts from as(), with String type and IN access, and is then
 * changed as needed in type, kind, access or header alias. Static helpers use these definitions to
 * report which outbound ones a statement references, whether it uses any pagination parameter, and
 * to register definitions for referenced parameters whose type is still unknown. The static lists
 * are built from the constants during class initialization, which runs after the constants
 * themselves exist.
 */
package oracle.dbtools.rest.requests;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter.Builder;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter.Kind;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;

public enum ImplicitParameter {
  /**
   * The raw body binds as an InputStream, while the text and JSON forms bind as Readers.
   */
  BODY(as("body").type(InputStream.class)),
  BODY_TEXT(as("body_text").type(Reader.class)),
  BODY_JSON(as("body_json").type(Reader.class)),
  /**
   * Header-kind parameters are aliased to a header name, so content_type reads the request's
   * Content-Type header.
   */
  CONTENT_TYPE(as("content_type").kind(Kind.HEADER).aliasing(HttpHeader.CONTENT_TYPE.text())),
  CURRENT_USER(as("current_user")),
  FETCH_OFFSET(as("fetch_offset").type(BigInteger.class)),
  FETCH_SIZE(as("fetch_size").type(BigInteger.class)),
  /**
   * OUT access with an internal header alias lets a statement set the forward location, and
   * likewise the status code, as a response value.
   */
  FORWARD_LOCATION(as("forward_location").access(ParameterAccess.OUT).kind(Kind.HEADER).aliasing(InternalHeaders.FORWARD)),
  IF_MATCH_ETAG(as("if_match_etag").kind(Kind.HEADER).aliasing(HttpHeader.IF_MATCH.text())),
  PAGE_OFFSET(as("page_offset").type(BigInteger.class)),
  PAGE_SIZE(as("page_size").type(BigInteger.class)),
  ROW_COUNT(as("row_count").type(BigInteger.class)),
  ROW_OFFSET(as("row_offset").type(BigInteger.class)),
  STATUS_CODE(as("status_code").access(ParameterAccess.OUT).kind(Kind.HEADER).aliasing(InternalHeaders.STATUS_CODE)),
  ;
  
  private final ResourceGeneratorParameter parameter;

  /**
   * Keeps, in declaration order, the constants whose definition reports outbound().
   */
  private static final List<ImplicitParameter> OUTBOUND =
      Arrays.asList(values()).stream()
        .filter(parameter -> parameter.asParameter().outbound())
        .collect(Collectors.toList());

  private static final String[] PAGINATION_PARAMETERS = new String[] {
      FETCH_OFFSET.parameterName(),
      FETCH_SIZE.parameterName(),
      PAGE_OFFSET.parameterName(),
      PAGE_SIZE.parameterName(),
      ROW_COUNT.parameterName(),
      ROW_OFFSET.parameterName(),
  };

  /**
   * Builds the definition immediately, so each constant holds a finished parameter.
   */
  ImplicitParameter(Builder parameter) {
    this(parameter.build());
  }

  ImplicitParameter(ResourceGeneratorParameter parameter) {
    this.parameter = parameter;
  }
  
  private static Builder as(String parameterName) {
    return 
        ResourceGeneratorParameterImpl.builder()
          .name(parameterName)
          .type(String.class)
          .access(ParameterAccess.IN)
       ;
  }

  public ResourceGeneratorParameter asParameter() {
    return parameter;
  }
  
  public String parameterName() {
    return asParameter().name();
  }
  
  /**
   * Matches by the parameter's own name, not by any header alias.
   */
  public boolean usedIn(Statement stmt) {
    return stmt.usesParameter(parameter.name());
  }
  
  public static boolean usesPaginationParameter(Statement stmt) {
    return stmt.usesParameter(PAGINATION_PARAMETERS);
  }
  
  public static Iterable<ResourceGeneratorParameter> outbound(Statement stmt) {
    List<ResourceGeneratorParameter> implicitOutbounds = new ArrayList<>();
    for (ImplicitParameter outbound : OUTBOUND) {
      if (outbound.usedIn(stmt)) {
        implicitOutbounds.add(outbound.asParameter());
      }
    }
    return implicitOutbounds;
  }

  /**
   * Example: a statement using :body whose parameter type is still unknown gets the BODY
   * definition, with InputStream type, added to its builder. A parameter that already has a known
   * type is left alone. When nothing is added, the original statement instance is returned instead
   * of a rebuilt copy.
   */
  public static Statement register(Statement stmt) {
    Statement.Builder modified = stmt.modify();
    boolean changed = false;
    for (ImplicitParameter implicit : ImplicitParameter.values()) {
      if (stmt.usesParameter(implicit.parameterName())) {
        // Looked up only after usesParameter confirms the statement references the name.
        Statement.Parameter existing = stmt.parameter(implicit.parameterName());
        if (unknownType(existing)) {
          implicit.asParameter().add(modified);
          changed = true;
        }
      }
    }
    return changed ? modified.build() : stmt;
  }

  /**
   * Compares class identity with UnknownParameterType.
   */
  private static boolean unknownType(Statement.Parameter parameter) {
    return (UnknownParameterType.class == parameter.type());
  }
}
