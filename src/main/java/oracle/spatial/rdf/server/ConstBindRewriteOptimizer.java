/*
 * Propagates constants that a sub-select binds into the sibling patterns that follow it in the
 * same group graph pattern. optimizeQuery walks the tree breadth-first, and at each group it asks
 * getConstBindValues for the constant select expressions of every child. For each later sibling,
 * getNonReplaceableVars, getBoundVars and isNWFOvar decide whether a constant's variable may be
 * substituted there. replaceVar then swaps in clones of the constant, and any sub-select it
 * changes gets an explicit select list and a rebuilt select descriptor. The tree is modified in
 * place and the same root is returned.
 */
package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;

/**
 * Holds no fields, so all working state lives in the tree and in the sets passed down the
 * recursive helpers.
 */
public class ConstBindRewriteOptimizer implements SparqlQueryOptimizer
{
  @Override
  public Node optimizeQuery(Node qnt) throws RDFException, ParseException
  {
    // Breadth-first queue; children are enqueued only after their parent has been rewritten, so
    // nodes substituted by replaceVar are themselves visited later.
    Queue<Node> queue = new LinkedList<Node>();

    queue.offer(qnt);

    while (!queue.isEmpty())
    {
      SimpleNode curNode = (SimpleNode) queue.remove();
      SimpleNode tmpNode;
      int size = curNode.jjtGetNumChildren();
      
      //group graph pattern
      if (curNode.id == 48)
      {
        for (int childIdx = 0; childIdx < size; childIdx++)
        {
          // The map stays empty unless the child is an id 49 node wrapping a sub-select that
          // projects constants, so most children skip the inner work.
          Map<String, ASTTripleAtom> constBindMap = getConstBindValues(curNode.jjtGetChild(childIdx));

          if (constBindMap.size() > 0)
          {
            // Not reset per sibling: it accumulates the bound variables of every sibling from
            // childIdx + 1 up to and including the current one, so a variable bound by an earlier
            // right sibling still qualifies for replacement in a later one.
            Set<String> varSetOnLeftSibling = new HashSet<String>();
            Set<String> varSetSE;
            
            for (int rightSibIdx = childIdx + 1; rightSibIdx < size; rightSibIdx++)
            {
              tmpNode = (SimpleNode) curNode.jjtGetChild(rightSibIdx);
              varSetSE = new HashSet<String>();
              
              // Fresh for each sibling, so a variable blocked in one sibling can still be replaced
              // in another.
              getNonReplaceableVars(varSetSE, tmpNode);
              getBoundVars(varSetOnLeftSibling, tmpNode, null);

              for (String var : constBindMap.keySet())
              {
                // Once any constant variable sits in a non-replaceable position, the remaining map
                // entries, in HashMap iteration order, are not tried on this sibling.
                if (varSetSE.contains(var))
                  break;

                if (varSetOnLeftSibling.contains(var))
                {
                  // Substitution also needs the variable to be outside a NWFO position as judged
                  // by isNWFOvar; the sibling's index under curNode lets a bare variable atom be
                  // swapped in place.
                  if (!isNWFOvar(var, tmpNode, false))
                    replaceVar(var, constBindMap.get(var), tmpNode, curNode, rightSibIdx);
                }
              }
            }
          }
        }
      }

      // The child count is read again on each pass because replaceVar may have put new nodes into
      // the child slots.
      for (int childIdx = 0; childIdx < curNode.jjtGetNumChildren(); childIdx++)
      {
        queue.offer(curNode.jjtGetChild(childIdx));
      }
    }

    return qnt;
  }

  /**
   * Maps each constant projected by a wrapped sub-select to its expression tree, keyed by the
   * upper-cased variable name so that lookups match the upper-cased names gathered elsewhere; for
   * example, a sub-select projecting the constant 5 as ?x yields the map X to the atom 5.
   */
  private Map<String, ASTTripleAtom> getConstBindValues(Node curNode)
  {
    Map<String, ASTTripleAtom> resultMap = new HashMap<String, ASTTripleAtom>();
    ASTSelectQuery subSelect = null;

    //graph pattern not triples wrapping a sub-select, directly or inside a single group graph pattern
    if (((SimpleNode) curNode).id == 49)
    {
      // Only the first child is examined; a sub-select is taken either directly or as the sole
      // child of a nested group.
      SimpleNode firstChild = (SimpleNode) curNode.jjtGetChild(0);
      
      if (firstChild.id == 7)
      {
        subSelect = (ASTSelectQuery) curNode.jjtGetChild(0);
      }
      else if (firstChild.id == 48)
      {
        if ((firstChild.jjtGetNumChildren() == 1) && 
            (((SimpleNode) firstChild.jjtGetChild(0)).id == 7))
          subSelect = (ASTSelectQuery) firstChild.jjtGetChild(0);
      }
      
      if (subSelect != null)
      {
        for (SelectExpression selExp : subSelect.getselDesc().getSelectExpressions())
        {
          if (selExp.isConstant())
            resultMap.put(selExp.getVar().name.toUpperCase(), (ASTTripleAtom) selExp.getExprTree());
        }
      }
    }

    return resultMap;
  }
    
  /**
   * Returns whether any occurrence under tree was replaced; parent and childIdx give tree's own
   * slot, so a variable atom can be replaced in its parent rather than edited. Sub-selects are
   * handled specially, other nodes are recursed into, and EXISTS nodes and ids 54, 55, 13 and 24
   * are left unchanged, matching the nodes getNonReplaceableVars treats as barriers.
   */
  private boolean replaceVar(String varToReplace,
                             ASTTripleAtom valueReplaceBy,
                             Node tree,
                             Node parent,
                             int childIdx)
  {
    SimpleNode parentNode = (SimpleNode) tree;
    int size = parentNode.jjtGetNumChildren();
    
    if (parentNode.id == 73)
    {
      ASTTripleAtom tat = (ASTTripleAtom) parentNode;

      if (tat.type == 0 &&
          varToReplace.equals(tat.name.toUpperCase()))
      {
        //self replacement: put a copy of the value in place of this variable under its parent
        ASTTripleAtom selfReplace = (ASTTripleAtom) valueReplaceBy.cloneNode();

        // A fresh clone is used for each occurrence, so no constant node ends up with two parents.
        selfReplace.jjtSetParent(parent);
        parent.jjtAddChild(selfReplace, childIdx);
        
        return true;
      }
    }
    else if (parentNode.id == 7)
    {
      // The sub-select is entered only when the variable is among its visible names; otherwise
      // nothing inside it is changed and false is returned.
      Set<String> varrientSet = OptimizerUtils.collectVisibleVarNames(parentNode);
      boolean hasReplaced = false;

      if (varrientSet.contains(varToReplace))
      {
        int wherePos = -1;
        int selClauseChildIdx = -1;
        
        // Finds the select clause (id 8) and the WHERE group (id 48); if a kind occurs twice, the
        // last one wins.
        for (int i = 0; i < size; i++)
        {
          if (((SimpleNode) parentNode.jjtGetChild(i)).id == 8)
            selClauseChildIdx = i;
          else if (((SimpleNode) parentNode.jjtGetChild(i)).id == 48)
            wherePos = i;
        }
        
        //replace var in the where clause
        hasReplaced = replaceVar(varToReplace, valueReplaceBy, parentNode.jjtGetChild(wherePos), parentNode, wherePos);
        
        //gathering extra select clause items if needed
        ASTSelectClause selClause = (ASTSelectClause) parentNode.jjtGetChild(selClauseChildIdx);
        ASTSelectQuery subSelect = (ASTSelectQuery) parentNode;
        
        if (hasReplaced)
        {
          //if the subselect is SELECT *, turn it into an individual list
          if (subSelect.getselDesc().getSelectAll())
          {
            // A SELECT * is expanded into one variable atom per name in the descriptor's select
            // list, so the replaced variable can then be wrapped individually below.
            List<String> varList = subSelect.getselDesc().getSelectList();
            int count = 0;
            
            selClause.jjtSetInitCapacity(varList.size());
            
            for (String var : varList)
            {
              ASTTripleAtom curVar = new ASTTripleAtom(73);
            
              curVar.type = 0;
              curVar.name = var;
              selClause.jjtAddChild(curVar, count++);
              curVar.jjtSetParent(selClause);
            }
            
            subSelect.getselDesc().setSelectAll(false);
          }
          
          // Each projected occurrence of the replaced variable becomes a select expression whose
          // first child is a clone of the constant and whose second child is the original
          // variable, so the sub-select still outputs that variable, now bound to the constant.
          for (int i = 0; i < selClause.jjtGetNumChildren(); i++)
          {
            Node curChild = selClause.jjtGetChild(i);
            
            if (((SimpleNode) curChild).id == 73 &&
                ((ASTTripleAtom) curChild).type == 0 &&
                varToReplace.equals(((ASTTripleAtom) curChild).name.toUpperCase()))
            {
              ASTSelectExpression exp = new ASTSelectExpression(9);
              ASTTripleAtom clonedVal = (ASTTripleAtom) valueReplaceBy.cloneNode();
              
              clonedVal.jjtSetParent(exp);
              exp.jjtAddChild(clonedVal, 0);
              curChild.jjtSetParent(exp);
              exp.jjtAddChild(curChild, 1);
              
              selClause.jjtAddChild(exp, i);
              exp.jjtSetParent(selClause);
            }
          }
        }

        //replace any potential var in the select expressions
        for (int i = 0; i < selClause.jjtGetNumChildren(); i++)
        {
          Node curChild = selClause.jjtGetChild(i);

          if (((SimpleNode) curChild).id == 9)
          {
            if (replaceVar(varToReplace, valueReplaceBy, curChild.jjtGetChild(0), curChild, 0))
              hasReplaced = true;
          }
        }

        // The descriptor is rebuilt from the modified subtree; its flags are copied from the old
        // one after setSelectAll(false) above, so an expanded SELECT * stays expanded.
        if (hasReplaced)
        {
          //Has modified the select expressions - need re-populate the selDesc accordingly
          SparqlSelectDescriptor selDescNew = new SparqlSelectDescriptor();
          SparqlSelectDescriptor selDescOld = subSelect.getselDesc();
          
          selDescNew.setIsTopSelect(selDescOld.getIsTopSelect());
          selDescNew.setSelectModifier(selDescOld.getSelectModifier());
          selDescNew.setSelectAll(selDescOld.getSelectAll());
          selDescNew.setFromConstruct(selDescOld.isFromConstruct());
          selDescNew.setDescribeAll(selDescOld.isDescribeAll());
          selDescNew.setHasExpression();
          selDescNew.populateSelDesc(subSelect, false);
          
          subSelect.setselDesc(selDescNew);
        }
        
        return hasReplaced;
      }
    }
    else if ((!OptimizerUtils.isExistsNode(parentNode)) &&
             (parentNode.id != 54) &&
             (parentNode.id != 55) && 
             (parentNode.id != 13) &&
             (parentNode.id != 24))
    {
      boolean hasReplaced = false;

      for (int i = 0; i < parentNode.jjtGetNumChildren(); i++)
      {
        if (replaceVar(varToReplace, valueReplaceBy, parentNode.jjtGetChild(i), parentNode, i))
          hasReplaced = true;
      }
      
      return hasReplaced;
    }

    return false;
  }
  
  // if the node contains EXISTS or any other operations that on subqueries, be conservative and include all vars
  // Note that the method is designed to be recursively invoked, and the most of nodes are returned to the method
  // as the parameter directly, instead of deep cloned. Do not change the internal states of the nodes!!!
  private void getNonReplaceableVars(Set<String> resultSet, Node tree)
  {
    SimpleNode curNode = (SimpleNode) tree;

    // For each of these nodes every variable under it is treated as non-replaceable and no deeper
    // search is made; all other nodes are simply recursed into.
    if (OptimizerUtils.isExistsNode(curNode) ||
        isProblematicSelect(curNode) || 
        (curNode.id == 54) ||
        (curNode.id == 55) ||
        (curNode.id == 13) ||
        (curNode.id == 24))
    {
      Set<String> rawVarSet = new HashSet<String>();

      getAllVars(tree, rawVarSet);

      resultSet.addAll(rawVarSet);
    }
    else
    {
      int size = curNode.jjtGetNumChildren();

      for (int i = 0; i < size; i++)
        getNonReplaceableVars(resultSet, curNode.jjtGetChild(i));
    }
  }

  /**
   * Returns true only for sub-select nodes (id 7) whose descriptor has aggregates or whose
   * solution modifier has LIMIT, OFFSET or HAVING.
   */
  private boolean isProblematicSelect(SimpleNode curNode)
  {
    boolean result = false;
    
    if (curNode.id == 7)
    {
      ASTSelectQuery selectNode = (ASTSelectQuery) curNode;

      //sub-selects with aggregates are not rewritten
      if (selectNode.getselDesc().containsAggregate())
      {
        result = true;
      }
      else
      {
        //neither are sub-selects with LIMIT, OFFSET or HAVING
        if (selectNode.getsolnMod().hasLimit() || selectNode.getsolnMod().hasOffset() 
            || selectNode.getsolnMod().hasHaving())
          result = true;
      }
    }
    
    return result;
  }

  //Recursively check to see if var is in a possible NWFO position
  private boolean isNWFOvar(String varToCheck, Node curNode, boolean isInOfOACtx)
  {
    // The context flag becomes true at an id 50 node and stays true for its descendants. In
    // context, children are scanned left to right: for a child that holds a single OPTIONAL, the
    // variable counts as NWFO if it occurs there but no earlier sibling bound it. For example,
    // with children [pattern binding ?y, OPTIONAL using ?x], checking X gives lsibVars {Y}, so the
    // result is true.
    SimpleNode node = (SimpleNode) curNode;
    boolean optCtx = false;
    
    if (isInOfOACtx || (node.id == 50))
      optCtx = true;
    
    boolean result = false;

    if (optCtx)
    {
      int size = node.jjtGetNumChildren();
      Set<String> lsibVars = new HashSet<String>();

      // The scan stops at the first true result.
      for (int childIdx = 0; (childIdx < size) && (!result); childIdx++)
      {
        Node curChild = node.jjtGetChild(childIdx);
        
        if (isGpntOpt(curChild))
        {
          Set<String> curVarSet = new HashSet<String>();
          
          getAllVars(curChild, curVarSet);
          
          //var used in the optional part but not bound by a left sibling
          if (curVarSet.contains(varToCheck) && (!lsibVars.contains(varToCheck)))
            result = true;
        }
        else
        {
          getBoundVars(lsibVars, curChild, null);
          
          // Non-optional children are also searched in context, so OPTIONAL patterns nested deeper
          // are found too.
          if (isNWFOvar(varToCheck, node.jjtGetChild(childIdx), true))
            result = true;
        }
      }
    }
    else
    {
      for (int childIdx = 0; childIdx < node.jjtGetNumChildren(); childIdx++)
        result = result || isNWFOvar(varToCheck, node.jjtGetChild(childIdx), false);
    }
    
    return result;
  }

  //Recursively collect all vars that appeared under the given parent node
  private void getAllVars(Node curNode, Set<String> returnSet)
  {
    SimpleNode node = (SimpleNode) curNode;
    
    // Variable atoms (type 0) are leaves; names are upper-cased to match the constant map keys.
    if ((node.id == 73) && (((ASTTripleAtom) node).type == 0))
    {
      returnSet.add(((ASTTripleAtom) node).name.toUpperCase());
    }
    else
    {
      int size = node.jjtGetNumChildren();
  
      for (int childIdx = 0; childIdx < size; childIdx++)
        getAllVars(node.jjtGetChild(childIdx), returnSet);
    }
    
    return;
  }

  /**
   * A null allowedVars means no restriction; otherwise only names in the set are added. Id 50
   * nodes, EXISTS nodes and ids 54, 55, 13, 24 and 56 contribute nothing.
   */
  private void getBoundVars(Set<String> resultSet, Node curNode, Set<String> allowedVars)
  {
    SimpleNode node = (SimpleNode) curNode;
    int size = node.jjtGetNumChildren();
    
    if ((node.id == 73) && (((ASTTripleAtom) node).type == 0))
    {
      String varName = ((ASTTripleAtom) node).name.toUpperCase();

      if ((allowedVars == null) || allowedVars.contains(varName))
        resultSet.add(varName);
    }
    else if (node.id == 7)
    {
      // Inside a sub-select only its visible names can count as bound, and only its WHERE group
      // (id 48) is searched.
      Set<String> allowedVarNew;

      if (allowedVars == null)
      {
        allowedVarNew = new HashSet<String>();
        allowedVarNew.addAll(OptimizerUtils.collectVisibleVarNames(node));
      }
      else
      {
        allowedVarNew = allowedVars;
        // Narrowed in place, so each caller from the last branch passes its own copy; this stops
        // one sibling's narrowing from leaking into the next.
        allowedVarNew.retainAll(OptimizerUtils.collectVisibleVarNames(node));
      }
      
      for (int childIdx = 0; childIdx < size; childIdx++)
        if (((SimpleNode) node.jjtGetChild(childIdx)).id == 48)
          getBoundVars(resultSet, node.jjtGetChild(childIdx), allowedVarNew);
    }
    else if ((node.id != 50) &&
             (!OptimizerUtils.isExistsNode(node)) &&
             (node.id != 54) &&
             (node.id != 55) &&
             (node.id != 13) &&
             (node.id != 24) &&
             (node.id != 56))
    {
      Set<String> allowedVarNew;

      for (int childIdx = 0; childIdx < size; childIdx++)
      {
        if (allowedVars == null)
        {
          allowedVarNew = null;
        }
        else
        {
          allowedVarNew = new HashSet<String>();
          allowedVarNew.addAll(allowedVars);
        }
        
        getBoundVars(resultSet, node.jjtGetChild(childIdx), allowedVarNew);
      }
    }
    
    return;
  }
  
  //Check if the node is a graph pattern (not triples) holding a single OPTIONAL pattern
  private boolean isGpntOpt(Node curNode)
  {
    SimpleNode node = (SimpleNode) curNode;
    boolean result = false;
    
    // Requires exactly one child, so an id 49 node holding OPTIONAL plus other children does not
    // count.
    if ((node.id == 49) &&
        (node.jjtGetNumChildren() == 1) &&
        (((SimpleNode) node.jjtGetChild(0)).id == 50))
    {
      result = true;
    }
    
    return result;
  }
}
