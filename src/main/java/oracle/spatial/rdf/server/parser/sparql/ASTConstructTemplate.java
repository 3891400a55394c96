package oracle.spatial.rdf.server.parser.sparql;

/**
 * The template of a CONSTRUCT query: its triples blocks and GRAPH quads.
 */
public class ASTConstructTemplate extends SimpleNode
{

  /**
   * SimpleNode prints it as its children joined by dots inside braces.
   */
  public ASTConstructTemplate(int id)
  {
    super(id);
  }

  public ASTConstructTemplate(sparqlParse p, int id)
  {
    super(p, id);
  }
}
