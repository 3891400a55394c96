package oracle.dbtools.plugin.api.routes;

import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The {@link oracle.dbtools.plugin.api.http.annotations.PathTemplate URI
 * template} that a request was dispatched for, with the parameters it bound.
 */
public interface PathTemplateMatch {
  /**
   * The name of the template.
   *
   * @return the name, empty if the template is not named
   */
  public String name();

  /**
   * The URI template.
   *
   * @return the template
   */
  public String pattern();

  /**
   * The parameters bound by the template, URL decoded. For the template
   * {@code /homes/:homeName/} and the path {@code /homes/db%201/} the
   * parameter {@code homeName} is {@code db 1}.
   *
   * @return the parameters
   */
  public MultiMap<String, String> parameters();

  /**
   * The parameters bound by the template.
   *
   * @param decode {@code true} to URL decode the parameters, {@code false} for
   *   their raw text
   *
   * @return the parameters
   */
  public MultiMap<String, String> parameters(boolean decode);
}
