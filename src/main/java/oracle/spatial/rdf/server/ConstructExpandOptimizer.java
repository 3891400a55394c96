package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructTemplate;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTValuesClause;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

/**
 * This class represents an optimizer that restructures CONSTRUCT queries in the tree.
 * 
 * After the rewrite, the first two children of each ASTConstructQuery are:
 *   1. the construct template
 *   2. a SelectQuery generated from the WHERE clause
 * 
 * A solution modifier and a VALUES clause of the CONSTRUCT query are moved under the
 * generated SelectQuery.
 */
public class ConstructExpandOptimizer implements SparqlQueryOptimizer
{
  private static final String EMPTY_TMPLATE_MSG = "An empty CONSTRUCT template is not allowed";
  private static final String UNEXPECTED_NUM_CHILDREN_MSG = "Unexpected number of children under ASTConstructQuery";

  @Override
  public Node optimizeQuery(Node qnt) throws RDFException, ParseException
  {
    expandConstruct(qnt);
    
    return qnt;
  }
  
  /**
   * A CONSTRUCT node is rewritten and its subtree is not searched further.
   */
  private void expandConstruct(Node root) throws RDFException
  {
    if (((SimpleNode) root).id == 10)
      this.rewriteConstruct((ASTConstructQuery) root);
    else
    {
      //the child count is re-read since a rewrite may remove a child of this node
      for (int i = 0; i < root.jjtGetNumChildren(); i++)
        this.expandConstruct(root.jjtGetChild(i));
    }
    
    return;
  }

  private void rewriteConstruct(ASTConstructQuery construct) throws RDFException
  {
    Node templNode = null;
    List<Node> ggpList = new ArrayList<Node>();
    int bnCntr = 0;
    List<Node> quadList = new ArrayList<Node>();
    List<Node> bnVarList = new ArrayList<Node>();
    
    //Process the values clause if the CONSTRUCT clause has any
    Node parent = construct.jjtGetParent();
    int lastChildIdx = parent.jjtGetNumChildren() - 1;
    
    // A trailing VALUES clause of the parent is moved to the end of this CONSTRUCT before its
    // children are classified. The parent must not be null.
    if (((SimpleNode) parent.jjtGetChild(lastChildIdx)).id == 23)
    {
      ASTValuesClause vc = (ASTValuesClause) parent.jjtGetChild(lastChildIdx);
      
      construct.jjtAddChild(vc, construct.jjtGetNumChildren());
      vc.jjtSetParent(construct);
      parent.jjtRemoveChild(lastChildIdx);
    }

    
    // Accepted first children are a non-empty template, or a node of kind 47 or 46 that is moved
    // into a new template below. Anything else is rejected as an empty template.
    if ((construct.jjtGetNumChildren() >= 1) &&
        ((((SimpleNode) construct.jjtGetChild(0)).id == 59 &&
            construct.jjtGetChild(0).jjtGetNumChildren() > 0)// an empty template is rejected
        || (((SimpleNode) construct.jjtGetChild(0)).id == 47) 
        || (((SimpleNode) construct.jjtGetChild(0)).id == 46)))
    {
      if ((((SimpleNode) construct.jjtGetChild(0)).id == 59) && (construct.jjtGetNumChildren() > 4))
      {
        throw new RDFException(UNEXPECTED_NUM_CHILDREN_MSG);
      }
      
      if ((construct.jjtGetNumChildren() > 0) &&
          ((((SimpleNode) construct.jjtGetChild(0)).id == 47) || 
           (((SimpleNode) construct.jjtGetChild(0)).id == 46)))
      {
        for (int i = 0; i < construct.jjtGetNumChildren(); i++)
        {
          SimpleNode curNode = (SimpleNode) construct.jjtGetChild(i);
          
          if (curNode.id == 47)
          {
            // Kind 47 needs at least three children and kind 46 at least two. Otherwise the query
            // counts as having an empty template.
            if (curNode.jjtGetNumChildren() < 3)
              throw new RDFException(EMPTY_TMPLATE_MSG);
            
            quadList.add(curNode);
          }
          else if (curNode.id == 46)
          {
            if (curNode.jjtGetNumChildren() < 2)
              throw new RDFException(EMPTY_TMPLATE_MSG);

            quadList.add(curNode);
          }
        }
      }
      else if ((construct.jjtGetNumChildren() > 0) && (((SimpleNode) construct.jjtGetChild(0)).id == 59))
      {
        bnVarList = OptimizerUtils.collectBNVars(construct.jjtGetChild(0));
      }
      
      int idx;
      
      // With a group graph pattern at child 1, its children become the WHERE patterns. Otherwise
      // the template patterns double as the WHERE.
      if ((construct.jjtGetNumChildren() > 1) && (((SimpleNode) construct.jjtGetChild(1)).id == 48))
      {
        ASTGroupGraphPattern gpnt = (ASTGroupGraphPattern) construct.jjtGetChild(1);
        
        for (int i = 0; i < gpnt.jjtGetNumChildren(); i++)
          ggpList.add(gpnt.jjtGetChild(i));
        
        idx = 1;
      }
      else
      {
        //Generate the new template to be attached at construct[0]
        ASTConstructTemplate newTemp = new ASTConstructTemplate(59);

        newTemp.jjtSetInitCapacity(quadList.size());
        // Adding at slot 0 overwrites the first pattern, which is re-added under the new template.
        // The WHERE side gets clones, so the template keeps the original nodes.
        construct.jjtAddChild(newTemp, 0);
        newTemp.jjtSetParent(construct);

        idx = 0;

        for (Node qnt : quadList)
        {
          ggpList.add(qntToGGP(qnt.cloneSubTree()));

          newTemp.jjtAddChild(qnt, idx);
          idx++;
          qnt.jjtSetParent(newTemp);
        }

        //clean up the original query structure
        ASTGroupGraphPattern gpnt = null;
        int numChild = 0;

        // Example: children [q0, q1, q2, M] are [T, q1, q2, M] after the insert above. numChild is
        // 2, and two removals at index 1 leave [T, M].
        for (idx = 1; idx < construct.jjtGetNumChildren(); idx++)
        {
          SimpleNode curNode = (SimpleNode) construct.jjtGetChild(idx);

          if ((curNode.id == 47) || (curNode.id == 46))
            numChild++;
        }

        for (idx = 0; idx < numChild; idx++)
        {
          construct.jjtRemoveChild(1);
        }

        idx = 0;// restore idx to zero since we are now always accessing construct.jjtGetChild(idx).
      }
      
      ASTSelectQuery sq = null;

      //set the bnList
      List<String> bnList = Collections.emptyList();

      try
      {
        HashSet<String> groupVars = null;

        if (construct.getsolnMod().hasGroupBy())
          groupVars = new HashSet<String>(construct.getsolnMod().getGroupByVars());

        if (bnVarList.size() > 0)
          bnList = OptimizerUtils.buildBNListFromBNVars(bnVarList);

        sq = OptimizerUtils.genSelectQuery(ggpList, bnList, true, groupVars);
      } 
      catch (ParseException e)
      {
        // A ParseException from building the sub-select is reported as an RDFException carrying
        // only its message.
        throw new RDFException(e.getMessage());
      }

      // idx now points just past the WHERE: 2 when child 1 was a group graph pattern, 1 in the
      // template-only form. A solution modifier is looked for first, then VALUES.
      idx++;
      //Migrate the solnmod of construct to the sub select
      if ((construct.jjtGetNumChildren() > idx) && (((SimpleNode) construct.jjtGetChild(idx)).id == 13))
      {
        ASTSolutionModifier solnMod = (ASTSolutionModifier) construct.jjtGetChild(idx);

        construct.jjtRemoveChild(idx);
        //need to update the sub-select descriptor as well
        sq.setsolnMod(construct.getsolnMod());
        sq.jjtAddChild(solnMod, sq.jjtGetNumChildren());
        solnMod.jjtSetParent(sq);
        construct.setsolnMod(new SparqlSolnModDesc());//reset the solution modifier of the construct
      }

      if ((construct.jjtGetNumChildren() > idx) && (((SimpleNode) construct.jjtGetChild(idx)).id == 23))
      {
        ASTValuesClause vc = (ASTValuesClause) construct.jjtGetChild(idx);
        construct.jjtRemoveChild(idx);

        sq.jjtAddChild(vc, sq.jjtGetNumChildren());
        vc.jjtSetParent(sq);
      }

      //putting back to the construct
      construct.jjtAddChild(sq, 1);
      sq.jjtSetParent(construct);
    }
    else
    {
      throw new RDFException(EMPTY_TMPLATE_MSG);
    }
  }
  
  /**
   * Convert the given template node to a ggp node. Each node with id 46 in the tree is 
   * replaced by a graph pattern holding a GRAPH pattern, whose first child is the first 
   * child of the replaced node and whose group graph pattern holds the remaining children.
   */
  private Node qntToGGP(Node qntNode)
  {
    // Iterative depth-first walk. n holds each node's index in its parent, in step with stack, so
    // a replacement lands in the same slot.
    Stack<SimpleNode> stack = new Stack<SimpleNode>();
    Stack<Integer> n = new Stack<Integer>();
    stack.push((SimpleNode) qntNode);
    n.push(0);
    SimpleNode cur = null;
    SimpleNode tmp;
    int idx = 0;
    Node result = qntNode;
    
    while (!stack.isEmpty())
    {
      cur = stack.pop();
      idx = n.pop();

      // Children are pushed before cur is replaced, so they are still visited after being moved
      // under the new nodes.
      for (int i = 0; i < cur.jjtGetNumChildren(); i++)
      {
        stack.push((SimpleNode) cur.jjtGetChild(i));
        n.push(i);
      }
      
      //a replaced root becomes the result
      if (cur.id == 46)
      {
        Node newTop = new ASTGraphPatternNotTriples(49); 
        Node newGgpgnt = new ASTGraphGraphPattern(51);
        Node parent;
        
        newTop.jjtAddChild(newGgpgnt, 0);
        newGgpgnt.jjtSetParent(newTop);
        
        // A replaced node without a parent is the root, so the new node is returned instead.
        if ((parent = cur.jjtGetParent()) != null)
        {
          newTop.jjtSetParent(parent);
          parent.jjtAddChild(newTop, idx);
        }
        else
          result = newTop;
        
        newGgpgnt.jjtSetInitCapacity(cur.jjtGetNumChildren());
        newGgpgnt.jjtSetInitCapacity(2);
        
        if (cur.jjtGetNumChildren() > 0)
        {
          tmp = (SimpleNode) cur.jjtGetChild(0);
          newGgpgnt.jjtAddChild(tmp, 0);
          tmp.jjtSetParent(newGgpgnt);
        }
        
        if (cur.jjtGetNumChildren() > 1)
        {
          Node newGgp = new ASTGroupGraphPattern(48);
          
          newGgpgnt.jjtAddChild(newGgp, 1);
          newGgp.jjtSetParent(newGgpgnt);
          newGgp.jjtSetInitCapacity(cur.jjtGetNumChildren() - 1);
          
          for (int i = 1; i < cur.jjtGetNumChildren(); i++)
          {
            tmp = (SimpleNode) cur.jjtGetChild(i);
            newGgp.jjtAddChild(tmp, i - 1);
            tmp.jjtSetParent(newGgp);
          }
        }
      }
    }
      
    return result;
  }
}
