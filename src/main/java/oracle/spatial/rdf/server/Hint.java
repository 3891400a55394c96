package oracle.spatial.rdf.server;

/**
 * Names that a hint (HINT0={...}, in the query options or in a comment before a select
 * expression) may hold besides SQL optimizer hints.
 */
public class Hint
{
  private Hint()
  {
  }

  public static enum QueryOption
  {
    /**
     * The value of the expression is never unbound.
     */
    DEF_NON_NULL;

    /**
     * The option of that name, or null.
     */
    public static QueryOption fromName(String name)
    {
      for (QueryOption o : values())
      {
        // Case is ignored, so "def_non_null" matches DEF_NON_NULL; a null name never matches.
        if (o.name().equalsIgnoreCase(name))
        {
          return o;
        }
      }
      return null;
    }
  }
}
