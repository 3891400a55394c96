package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;

/**
 * One ORDER BY condition: a variable or an expression, and the direction, ASC or DESC.
 */
public class OrderCond
{
  /**
   * Any direction other than DESC, in any case, sorts ascending.
   */
  private String dir = "ASC";
  private ASTTripleAtom var;
  private Node exprTree;

  public void setDir(String dir)
  {
    this.dir = dir;
  }

  public boolean isDescending()
  {
    return "DESC".equalsIgnoreCase(dir);
  }

  /**
   * QueryTranslator uses the variable when it is set, and the expression only otherwise.
   */
  public ASTTripleAtom getVar()
  {
    return var;
  }

  public void setVar(ASTTripleAtom var)
  {
    this.var = var;
  }

  public Node getExprTree()
  {
    return exprTree;
  }

  public void setExprTree(Node exprTree)
  {
    this.exprTree = exprTree;
  }
}
