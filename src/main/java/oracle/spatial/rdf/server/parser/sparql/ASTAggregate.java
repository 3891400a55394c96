package oracle.spatial.rdf.server.parser.sparql;

/**
 * An aggregate; name is COUNT, SUM, MIN, MAX, AVG, SAMPLE or GROUP_CONCAT, distinct is "DISTINCT"
 * or empty. COUNT(*) has no children.
 */
public class ASTAggregate extends SimpleNode
{
  public String name;
  public String distinct = "";
  /**
   * The SEPARATOR of GROUP_CONCAT, or null.
   */
  public String separator;

  public ASTAggregate(int id)
  {
    super(id);
  }

  public ASTAggregate(sparqlParse p, int id)
  {
    super(p, id);
  }

  /**
   * Example: a DISTINCT count over ?x prints as COUNT(DISTINCT ?x).
   */
  public String printSPARQLText() throws ParseException
  {
    StringBuilder sb = new StringBuilder(name).append("(");
    // distinct starts empty rather than null, so only its length is checked.
    if (distinct.length() > 0)
    {
      sb.append(distinct).append(" ");
    }
    // Only COUNT(*) is kept without children, so no children prints as *.
    if (jjtGetNumChildren() == 0)
    {
      sb.append("*");
    }
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      sb.append(i > 0 ? ", " : "").append(((SimpleNode) jjtGetChild(i)).printSPARQLText());
    }
    // Only GROUP_CONCAT sets a separator; it is quoted like a string literal.
    if (separator != null)
    {
      sb.append(" ; SEPARATOR=").append(ASTTripleAtom.quote(separator));
    }
    return sb.append(")").toString();
  }

  public String toString()
  {
    return "Aggregate " + name + (distinct.length() > 0 ? " " + distinct : "");
  }
}
