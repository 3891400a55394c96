/*
 * Implements the tree that every node kind shares: a parent link, a child array sized to exactly
 * the highest index used, copying of one node or a whole subtree, and text output. printSPARQLText
 * chooses its output by id and recurses into children through their own printSPARQLText.
 * Subclasses such as ASTTripleAtom and ASTTopLevelQueryNode override it, and their output is
 * spliced into what these cases build.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Base of every parse tree node. Node kinds without a class of their own are plain SimpleNodes told
 * apart by {@link #id}; {@link #image} keeps the token text some of them need (an operator, a
 * LIMIT value, a graph reference kind).
 */
public class SimpleNode implements Node, Cloneable, sparqlParseTreeConstants
{
  /**
   * jjtAddChild does not set this link. addLast and cloneSubTree each set it themselves, and other
   * callers must call jjtSetParent.
   */
  public Node parent;
  /**
   * Stays null until the first child is added. Its length is the child count, so slots that were
   * never filled are still counted.
   */
  public Node[] children;
  public int id;
  public sparqlParse parser;
  public String image;

  public SimpleNode(int i)
  {
    id = i;
  }

  public SimpleNode(sparqlParse p, int i)
  {
    this(i);
    parser = p;
  }

  public void jjtSetParent(Node n)
  {
    parent = n;
  }

  public Node jjtGetParent()
  {
    return parent;
  }

  /**
   * Grows the array to exactly i + 1 slots. Adding at index 5 to a node with two children leaves
   * slots 2 to 4 null but reports six children. A child already at i is overwritten, and its
   * parent field is left as it was.
   */
  public void jjtAddChild(Node n, int i)
  {
    if (children == null)
    {
      children = new Node[i + 1];
    }
    else if (i >= children.length)
    {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i)
  {
    return children[i];
  }

  public int jjtGetNumChildren()
  {
    // Counts null slots too, because the array length is the count.
    return (children == null) ? 0 : children.length;
  }

  /**
   * Expects children to be non-null and 0 <= i < count; otherwise the array code throws. Removing
   * index 1 from [a, b, c] gives [a, c]. The removed node keeps its parent field.
   */
  public void jjtRemoveChild(int i)
  {
    Node c[] = new Node[children.length - 1];
    System.arraycopy(children, 0, c, 0, i);
    System.arraycopy(children, i + 1, c, i, children.length - i - 1);
    children = c;
  }

  /**
   * Any earlier children are gone, and the count is n at once, before any child is put back.
   */
  public void jjtSetInitCapacity(int n)
  {
    children = new Node[n];
  }

  /**
   * Appends n as the last child and makes this node its parent.
   */
  public void addLast(Node n)
  {
    // The index is the current count, so after jjtSetInitCapacity(2) this appends at index 2,
    // after the two null slots rather than into them.
    jjtAddChild(n, jjtGetNumChildren());
    n.jjtSetParent(this);
  }

  public Node cloneNode()
  {
    try
    {
      // Object.clone copies every field shallowly, so parser, image and any subclass fields refer
      // to the same objects as the original.
      SimpleNode n = (SimpleNode) super.clone();
      n.parent = null;
      n.children = null;
      return n;
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot be reached while this class implements Cloneable; it is wrapped in an unchecked
      // exception so callers need not declare it.
      throw new IllegalStateException(e);
    }
  }

  public Node cloneSubTree()
  {
    // Copies depth first. Each child's subTreeCloned runs before its parent's, and every child
    // slot must be filled, because a null child would fail here.
    SimpleNode n = (SimpleNode) cloneNode();
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      Node c = jjtGetChild(i).cloneSubTree();
      n.jjtAddChild(c, i);
      // Set explicitly because jjtAddChild leaves the parent link alone.
      c.jjtSetParent(n);
    }
    n.subTreeCloned();
    return n;
  }

  /**
   * Called on a copy once its children are in place; nodes that keep data derived from their
   * children rebuild it here.
   */
  protected void subTreeCloned()
  {
  }

  public String toString()
  {
    // jjtNodeName is indexed by the node's id, so the id must be one of the parse tree constants.
    return jjtNodeName[id];
  }

  public String toString(String prefix)
  {
    return prefix + toString();
  }

  /**
   * The subtree, one node a line, each child indented one more space than its parent.
   */
  public String dumpToStr(String prefix)
  {
    StringBuilder sb = new StringBuilder(toString(prefix));
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      SimpleNode n = (SimpleNode) children[i];
      sb.append("\n");
      // A null slot is shown as "null" at the child's indent rather than ending the dump.
      sb.append(n == null ? prefix + " null" : n.dumpToStr(prefix + " "));
    }
    return sb.toString();
  }

  protected SimpleNode child(int i)
  {
    return (SimpleNode) children[i];
  }

  /**
   * Puts sep only between children, never before the first or after the last; gives "" when there
   * are none.
   */
  private String childrenText(String sep) throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      if (i > 0)
      {
        sb.append(sep);
      }
      sb.append(child(i).printSPARQLText());
    }
    return sb.toString();
  }

  public String printSPARQLText() throws ParseException
  {
    switch (id)
    {
      case JJTQUERYUNIT:
      case JJTFULLSPARQLQUERY:
      case JJTUPDATEUNIT:
        // Operations of an update are separated by " ;" and a newline; the parts of a query by a
        // newline alone.
        return childrenText(id == JJTUPDATEUNIT ? " ;\n" : "\n");
      case JJTSOLUTIONMODIFIER:
      case JJTHAVINGCONDITIONS:
      case JJTQUADS:
      case JJTQUADDATA:
      case JJTQUADPATTERN:
        return childrenText(" ");
      case JJTSELECTCLAUSE:
        return childrenText(" ");
      case JJTSELECTEXPRESSION:
        return "(" + child(0).printSPARQLText() + " AS " + child(1).printSPARQLText() + ")";
      case JJTGROUPCLAUSE:
        return "GROUP BY " + childrenText(" ");
      case JJTGROUPCONDITION:
        // A lone term such as ?x prints bare. Anything else is parenthesised with an optional
        // alias, so ?a + ?b AS ?c prints as "((?a + ?b) AS ?c)", since the additive node adds its
        // own parentheses.
        if (jjtGetNumChildren() == 1 && child(0).id == JJTTRIPLEATOM)
        {
          return child(0).printSPARQLText();
        }
        return "(" + child(0).printSPARQLText()
            + (jjtGetNumChildren() > 1 ? " AS " + child(1).printSPARQLText() : "") + ")";
      case JJTHAVINGCLAUSE:
        return "HAVING " + childrenText(" ");
      case JJTORDERCLAUSE:
        return "ORDER BY " + childrenText(" ");
      case JJTLIMITCLAUSE:
        // image holds the token text of the number.
        return "LIMIT " + image;
      case JJTOFFSETCLAUSE:
        return "OFFSET " + image;
      case JJTVALUESCLAUSE:
        return "VALUES " + childrenText(" ");
      case JJTINLINEDATA:
        return "VALUES " + childrenText(" ");
      case JJTBINDINGSCLAUSE:
      {
        // Child 0 holds the variables and each later child is one row, e.g. "(?x ?y) { (1 2) (3 4)
        // }".
        StringBuilder sb = new StringBuilder("(" + child(0).printSPARQLText() + ") {");
        for (int i = 1; i < jjtGetNumChildren(); i++)
        {
          sb.append(" (").append(child(i).printSPARQLText()).append(")");
        }
        return sb.append(" }").toString();
      }
      case JJTBINDINGSVARS:
      case JJTBINDINGSROW:
      case JJTDESCRIBETARGET:
        return childrenText(" ");
      case JJTGROUPGRAPHPATTERN:
        return "{ " + childrenText(" ") + " }";
      case JJTTRIPLESBLOCK:
      {
        StringBuilder sb = new StringBuilder();
        int n = jjtGetNumChildren();
        for (int i = 0; i < n; i++)
        {
          SimpleNode c = child(i);
          // A nested triples block continues the chain after " . ", so a block with a following
          // block prints as "s p o . s2 p2 o2".
          if (c.id == JJTTRIPLESBLOCK)
          {
            sb.append(" . ").append(c.printSPARQLText());
          }
          else
          {
            if (i > 0)
            {
              sb.append(" ");
            }
            sb.append(c.printSPARQLText());
          }
        }
        return sb.toString();
      }
      case JJTGRAPHPATTERNNOTTRIPLES:
        return " " + childrenText(" ") + " ";
      case JJTGROUPORUNIONGRAPHPATTERN:
        return childrenText(" UNION ");
      case JJTOPTIONALGRAPHPATTERN:
        return "OPTIONAL " + childrenText(" ");
      case JJTMINUSGRAPHPATTERN:
        return "MINUS " + childrenText(" ");
      case JJTGRAPHGRAPHPATTERN:
        return "GRAPH " + childrenText(" ");
      case JJTSERVICEGRAPHPATTERN:
        // When image is set, it is written between SERVICE and the children.
        return "SERVICE " + (image != null ? image + " " : "") + childrenText(" ");
      case JJTFILTER:
        return "FILTER (" + childrenText(" ") + ")";
      case JJTEFILTER:
        return "EFILTER (" + childrenText(" ") + ")";
      case JJTBIND:
        return "BIND (" + child(0).printSPARQLText() + " AS " + child(1).printSPARQLText() + ")";
      case JJTFUNCTIONCALL:
      case JJTCUSTOMAGGREGATE:
      {
        // Child 0 is the function name and the rest are its arguments, joined by ", ". When image
        // is set, it comes right after the opening parenthesis.
        StringBuilder sb = new StringBuilder(child(0).printSPARQLText()).append("(");
        if (image != null)
        {
          sb.append(image).append(" ");
        }
        for (int i = 1; i < jjtGetNumChildren(); i++)
        {
          if (i > 1)
          {
            sb.append(", ");
          }
          sb.append(child(i).printSPARQLText());
        }
        return sb.append(")").toString();
      }
      case JJTCONSTRUCTTEMPLATE:
      case JJTQUADSNOTTRIPLES:
      {
        String body = "{ " + childrenText(" . ") + " }";
        if (id == JJTQUADSNOTTRIPLES)
        {
          // For a GRAPH quads block the joined body above is not used: child 0 is the graph term
          // and the remaining children form the braced body.
          body = "GRAPH " + child(0).printSPARQLText() + " { ";
          StringBuilder sb = new StringBuilder(body);
          for (int i = 1; i < jjtGetNumChildren(); i++)
          {
            sb.append(i > 1 ? " . " : "").append(child(i).printSPARQLText());
          }
          return sb.append(" }").toString();
        }
        return body;
      }
      case JJTPROPERTYLISTNOTEMPTY:
      case JJTPROPERTYLISTPATHNOTEMPTY:
      {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jjtGetNumChildren(); i++)
        {
          if (i > 0)
          {
            // Children alternate verb and object list. An odd index follows its verb after a
            // space, and an even index starts a new pair after " ; ", so [p1, o1, p2, o2] prints
            // "p1 o1 ; p2 o2".
            sb.append(i % 2 == 0 ? " ; " : " ");
          }
          sb.append(child(i).printSPARQLText());
        }
        return sb.toString();
      }
      case JJTOBJECTLIST:
      case JJTOBJECTLISTPATH:
      case JJTEXPRESSIONLIST:
        return childrenText(", ");
      case JJTBLANKNODEPROPERTYLIST:
      case JJTBLANKNODEPROPERTYLISTPATH:
        return "[ " + childrenText(" ") + " ]";
      case JJTCOLLECTION:
        return "( " + childrenText(" ") + " )";
      case JJTVERB:
        return childrenText(" ");
      case JJTPATHALTERNATIVE:
        // Alternatives and sequences are always parenthesised, so nested paths keep their grouping
        // without any precedence check.
        return "(" + childrenText(" | ") + ")";
      case JJTPATHSEQUENCE:
        return "(" + childrenText(" / ") + ")";
      case JJTPATHELT:
        return childrenText("");
      case JJTPATHELTORINVERSE:
        return "^" + childrenText("");
      case JJTPATHNEGATEDPROPERTYSET:
        return "!(" + childrenText(" | ") + ")";
      case JJTCONDITIONALOREXPRESSION:
        return "(" + childrenText(" || ") + ")";
      case JJTCONDITIONALANDEXPRESSION:
        return "(" + childrenText(" && ") + ")";
      case JJTRELATIONALEXPRESSION:
        // A list on the right is printed in its own parentheses, e.g. "(?x op (1, 2))" with op
        // taken from image.
        if (child(1).id == JJTEXPRESSIONLIST)
        {
          return "(" + child(0).printSPARQLText() + " " + image + " (" + child(1).printSPARQLText() + "))";
        }
        return "(" + childrenText(" " + image + " ") + ")";
      case JJTADDITIVEEXPRESSION:
      case JJTMULTIPLICATIVEEXPRESSION:
        // Every operand is joined with the one operator in image, so operands ?a and 1 with image
        // "+" print "(?a + 1)".
        return "(" + childrenText(" " + image + " ") + ")";
      case JJTUNARYEXPRESSION:
        // The operator comes first and the operand is parenthesised, e.g. image "-" with ?x gives
        // "-(?x)".
        return image + "(" + childrenText("") + ")";
      case JJTBRACKETTEDEXPRESSION:
        return "(" + childrenText("") + ")";
      case JJTLOAD:
      case JJTCLEAR:
      case JJTDROP:
      case JJTCREATE:
      case JJTADD:
      case JJTMOVE:
      case JJTCOPY:
      {
        // The keyword is the node name in upper case. ADD, MOVE and COPY join their graph refs
        // with TO, and the others with INTO; image, when set, follows the keyword.
        String op = jjtNodeName[id].toUpperCase();
        String kids = (id == JJTADD || id == JJTMOVE || id == JJTCOPY) ? childrenText(" TO ") : childrenText(" INTO ");
        return op + (image != null ? " " + image : "") + " " + kids;
      }
      case JJTGRAPHREF:
        return image + (jjtGetNumChildren() > 0 ? " " + childrenText(" ") : "");
      case JJTINSERTDATA:
        return "INSERT DATA { " + childrenText(" . ") + " }";
      case JJTDELETEDATA:
        return "DELETE DATA { " + childrenText(" . ") + " }";
      case JJTDELETEWHERE:
        return "DELETE WHERE { " + childrenText(" . ") + " }";
      case JJTDELETECLAUSE:
        return "DELETE { " + childrenText(" . ") + " }";
      case JJTINSERTCLAUSE:
        return "INSERT { " + childrenText(" . ") + " }";
      case JJTWITHCLAUSE:
        return "WITH " + childrenText("");
      case JJTUSINGCLAUSE:
        return "USING " + (image != null ? image + " " : "") + childrenText("");
      case JJTMODIFY:
      {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jjtGetNumChildren(); i++)
        {
          SimpleNode c = child(i);
          sb.append(i > 0 ? " " : "");
          // Only the group pattern child is prefixed with WHERE; the DELETE, INSERT, WITH and
          // USING children print their own keywords.
          sb.append(c.id == JJTGROUPGRAPHPATTERN ? "WHERE " : "").append(c.printSPARQLText());
        }
        return sb.toString();
      }
      default:
        // Kinds without a case print their children separated by spaces.
        return childrenText(" ");
    }
  }
}
