package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * A property path as a tree: an IRI, the inverse of a path, a sequence or alternative of paths, a
 * path repeated (?, *, +), or a negated property set whose members are IRIs and inverse IRIs.
 */
public class PPNode
{
  public static enum Kind
  {
    IRI, INVERSE, SEQUENCE, ALTERNATIVE, ZERO_OR_ONE, ZERO_OR_MORE, ONE_OR_MORE, NEGATED_SET
  }

  private final Kind kind;
  /**
   * Null for every kind but IRI; toString prints it only when it is set.
   */
  private final String iri;
  private final List<PPNode> children = new ArrayList<PPNode>();

  public PPNode(Kind kind, String iri)
  {
    this.kind = kind;
    this.iri = iri;
  }

  public Kind getKind()
  {
    return kind;
  }

  public String getIri()
  {
    return iri;
  }

  public List<PPNode> getChildren()
  {
    return children;
  }

  /**
   * Returns this, so a node and its child can be made in one expression.
   */
  public PPNode addChild(PPNode child)
  {
    children.add(child);
    return this;
  }

  public String toString()
  {
    return toString("");
  }

  /**
   * The tree, one node a line, children indented by a tab.
   */
  public String toString(String indent)
  {
    // Example: an inverse of p prints "INVERSE", then a tab and "IRI <p>" on the next line.
    StringBuilder sb = new StringBuilder(indent).append(kind);
    if (iri != null)
    {
      sb.append(" <").append(iri).append(">");
    }
    sb.append("\n");
    for (PPNode c : children)
    {
      sb.append(c.toString(indent + "\t"));
    }
    return sb.toString();
  }
}
