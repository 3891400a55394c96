package oracle.spatial.rdf.server.parser.sparql;

/**
 * A node of the SPARQL parse tree. Children are held by index; adding a child at an index that is
 * taken replaces the child there.
 */
public interface Node
{
  /**
   * Setting a parent and adding a child are separate calls; linking a node needs both, as addLast
   * shows.
   */
  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /**
   * Puts n at index i, growing the child array when i is past its end.
   */
  public void jjtAddChild(Node n, int i);

  /**
   * i must be below jjtGetNumChildren.
   */
  public Node jjtGetChild(int i);

  public int jjtGetNumChildren();

  /**
   * Removes the child at index i; later children move down by one.
   */
  public void jjtRemoveChild(int i);

  /**
   * Drops all children and makes room for n of them, to be added again from index 0.
   */
  public void jjtSetInitCapacity(int n);

  /**
   * Copies this node without its parent and children.
   */
  public Node cloneNode();

  /**
   * Copies this node and everything below it. The copy has no parent.
   */
  public Node cloneSubTree();

  /**
   * Writes this subtree back as SPARQL text.
   */
  public String printSPARQLText() throws ParseException;
}
