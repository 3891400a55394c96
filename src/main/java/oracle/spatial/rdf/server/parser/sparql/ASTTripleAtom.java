package oracle.spatial.rdf.server.parser.sparql;

import oracle.spatial.rdf.server.QueryUtils;

/**
 * A single RDF term or variable of the query.
 * <p>
 * The type codes: 0 variable, 1 IRI, 2 simple literal, 3 language-tagged literal, 4 typed
 * literal, 5 numeric literal, 6 boolean literal, 7 sys context function, 8 property path, 9 bind
 * variable (a variable bound to a constant by BIND), 10 Oracle bind variable (a "?" marker whose
 * value is supplied at execution), 11 blank node.
 * <p>
 * name holds the variable name without '?', the IRI without angle brackets, the lexical form of a
 * literal (unescaped), or the blank node label with its "_:" prefix.
 */
public class ASTTripleAtom extends SimpleNode
{
  public String name;
  public int type;
  /**
   * Bit 1: the name is a canonical id put in by a VPD rewrite; bit 4: a literal given by its id.
   */
  public int flags;
  /**
   * litLang is read only for type 3 and litType only for type 4 when printing.
   */
  public String litLang;
  public String litType;
  /**
   * The BIND a type 9 atom stands for, or the position (from 1) of a type 10 marker.
   */
  public int bindId;

  public ASTTripleAtom(int id)
  {
    super(id);
  }

  public ASTTripleAtom(sparqlParse p, int id)
  {
    super(p, id);
  }

  public BindVar getBindVar()
  {
    // Meaningful for type 9 atoms, whose bindId names the BIND.
    return new BindVar(bindId, name);
  }

  public boolean isVariable()
  {
    // A type 9 atom still counts as a variable; a type 10 marker does not.
    return type == 0 || type == 9;
  }

  public String toString()
  {
    return "TripleAtom type=" + type + " name=[" + name + "]"
        + (litLang != null ? " lang=" + litLang : "") + (litType != null ? " dtype=" + litType : "")
        + (type == 9 || type == 10 ? " bindId=" + bindId : "");
  }

  public String printSPARQLText()
  {
    switch (type)
    {
      case 0:
      case 9:
        // A bind variable prints under its plain name, dropping the link to its BIND.
        return "?" + name;
      case 1:
        return "<" + name + ">";
      case 2:
        return quote(name);
      case 3:
        return quote(name) + "@" + litLang;
      case 4:
        return quote(name) + "^^<" + litType + ">";
      case 5:
      case 6:
        return name;
      case 10:
        return "?";
      // Types 7, 8 and 11 print name as it stands; blank nodes keep their _: prefix.
      default:
        return name;
    }
  }

  /**
   * The lexical form as a SPARQL string with its special characters escaped.
   */
  public static String quote(String lex)
  {
    // Used for plain, tagged and typed literals and for the GROUP_CONCAT separator.
    return "\"" + QueryUtils.escapeSpecialChars(lex) + "\"";
  }

  /**
   * A variable bound to a constant by a BIND, written as BV$&lt;bind id&gt;$&lt;variable name&gt;.
   */
  public static class BindVar
  {
    public final int bindId;
    public final String bvName;

    public BindVar(int bindId, String bvName)
    {
      this.bindId = bindId;
      this.bvName = bvName;
    }

    /**
     * Reads back a string made by {@link #getBVStr()}.
     */
    public BindVar(String bvStr)
    {
      // Searching from index 3 skips the BV$ prefix, and only the first $ after the id splits, so
      // the name may contain $. Example: BV$12$x gives bind id 12 and name x. Without a second $,
      // substring fails with StringIndexOutOfBoundsException; a non-numeric id fails with
      // NumberFormatException.
      int sep = bvStr.indexOf('$', 3);
      this.bindId = Integer.parseInt(bvStr.substring(3, sep));
      this.bvName = bvStr.substring(sep + 1);
    }

    public String getBVStr()
    {
      // Example: BIND 12 of ?x gives BV$12$x, which the string constructor reads back.
      return "BV$" + bindId + "$" + bvName;
    }
  }
}
