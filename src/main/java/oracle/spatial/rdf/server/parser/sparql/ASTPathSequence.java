/*
 * Holds a property path sequence; SimpleNode prints its children joined by " / " inside
 * parentheses.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * path / path / ...
 */
public class ASTPathSequence extends SimpleNode
{

  public ASTPathSequence(int id)
  {
    super(id);
  }

  public ASTPathSequence(sparqlParse p, int id)
  {
    super(p, id);
  }
}
