/*
 * Keeps the path modifier token in name and prints it unchanged, so a path element, which joins
 * its children with no separator, writes it right after the step it modifies.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * A path modifier: name is ?, * or +.
 */
public class ASTSimplePathMod extends SimpleNode
{
  public String name;

  public ASTSimplePathMod(int id)
  {
    super(id);
  }

  public ASTSimplePathMod(sparqlParse p, int id)
  {
    super(p, id);
  }

  public String toString()
  {
    return "SimplePathMod " + name;
  }

  public String printSPARQLText()
  {
    return name;
  }
}
