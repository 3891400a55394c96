package oracle.spatial.rdf.server.parser.sparql;

/**
 * A built-in function call; name is the function (STR, REGEX, EXISTS, NOT EXISTS, ...) and the
 * children are its arguments.
 */
public class ASTBuiltInCall extends SimpleNode
{
  public String name;

  public ASTBuiltInCall(int id)
  {
    super(id);
  }

  public ASTBuiltInCall(sparqlParse p, int id)
  {
    super(p, id);
  }

  public String toString()
  {
    return "BuiltInCall " + name;
  }

  public String printSPARQLText() throws ParseException
  {
    // EXISTS and NOT EXISTS take a group rather than an argument list, so no parentheses are added
    // around it.
    if (name.equals("EXISTS") || name.equals("NOT EXISTS"))
    {
      return name + " " + ((SimpleNode) jjtGetChild(0)).printSPARQLText();
    }
    // A call with no arguments still prints empty parentheses, as NAME().
    StringBuilder sb = new StringBuilder(name).append("(");
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      sb.append(i > 0 ? ", " : "").append(((SimpleNode) jjtGetChild(i)).printSPARQLText());
    }
    return sb.append(")").toString();
  }
}
