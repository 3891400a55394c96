package oracle.spatial.rdf.server.parser.sparql;

/**
 * Triples sharing a subject: child 0 the subject, then the predicate and object (or a property
 * list, or an object list), and last the block of the triples that follow, if any.
 */
public class ASTTriplesBlock extends SimpleNode
{

  /**
   * SimpleNode prints a nested block after a dot, chaining the triples in order.
   */
  public ASTTriplesBlock(int id)
  {
    super(id);
  }

  public ASTTriplesBlock(sparqlParse p, int id)
  {
    super(p, id);
  }
}
