package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Translates calls of extension functions, named by IRI, to SQL.
 * <p>
 * Each argument is described by a String array: [0] its SQL value expression, [1] the SQL
 * expression of its value type, [2] its lexical value expression for literals, [3] its value
 * expression for IRIs, [7] a numeric kind code (4 a variable, 12 a numeric constant, 20 a simple
 * literal constant, 21 another literal constant, 1 an IRI constant, 30 an expression), [8]
 * LOCAL_VAR for a variable bound in the pattern being translated, [9] the constant's text (a
 * number as written, a simple literal as a quoted SQL string).
 */
public interface FilterFuncHandler
{
  /**
   * @param arglist the arguments, described as above
   * @param fname the function IRI
   * @param opts the query options
   * @return the SQL condition or expression for the call
   */
  public String genSQL(List<String[]> arglist, String fname, String opts) throws RDFException;
}
