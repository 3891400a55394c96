/*
 * A parse-tree node type that adds nothing to SimpleNode but its two pass-through constructors.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * path | path | ...
 */
public class ASTPathAlternative extends SimpleNode
{

  public ASTPathAlternative(int id)
  {
    super(id);
  }

  public ASTPathAlternative(sparqlParse p, int id)
  {
    super(p, id);
  }
}
