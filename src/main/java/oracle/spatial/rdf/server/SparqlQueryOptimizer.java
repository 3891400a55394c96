package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

/**
 * A rewrite of the SPARQL parse tree that runs before the tree is translated to SQL.
 */
public interface SparqlQueryOptimizer
{
  /**
   * Rewrites the tree, in place where it can, and returns its root.
   */
  public Node optimizeQuery(Node tree) throws RDFException, ParseException;
}
