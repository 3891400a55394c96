/*
 * Rewrites BIND clauses that sit directly inside group graph patterns (id 48) and whose first
 * child is a triple atom of type 1 to 6. optimizeQuery runs removeBind passes until one removes
 * nothing. Each pass checks the siblings before the BIND for an earlier definition and retags
 * later uses as bind variables (type 9). It then drops the BIND if isProjected finds it projected,
 * or otherwise wraps it in a sub-select. Each handled BIND id is recorded on the top-level node
 * held in tqn.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTBind;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class BindVarRewriteOptimizer implements SparqlQueryOptimizer {
  /**
   * Pass limit for removeBind; reaching it is reported as a ParseException.
   */
  private static final int MAX_ITERS = 10000;
  
  /**
   * Set in optimizeQuery before any pass, because removeBind records every handled BIND id on it
   * through addBindVar.
   */
  private ASTTopLevelQueryNode tqn = null;

  @Override
  public Node optimizeQuery(Node tree) throws RDFException, ParseException {
    // Only trees whose first child has id 5 are rewritten; any other tree is returned unchanged.
    if (((SimpleNode) tree.jjtGetChild(0)).id != 5) {
      return tree;
    }
    
    int numIterations = 0;
    boolean foundBind = true;
    
    tqn = ((ASTTopLevelQueryNode)tree.jjtGetChild(0).jjtGetChild(0));

    // A removal shifts sibling indexes, so removeBind returns right after one and the next pass
    // restarts from the root; the loop ends on the first pass that removes nothing.
    while (foundBind && numIterations < MAX_ITERS) {
      foundBind = removeBind(tree);
      ++numIterations;
    }

    if (numIterations >= MAX_ITERS) {
      throw new ParseException("BindVarRewriteOptimizer: entered infinite loop when optimizing query tree");
    }

    return tree;
  }
    
  /**
   * One pass: under each id-48 node, children are scanned left to right and non-BIND children are
   * pushed for later visits. Returns true only after a BIND was removed; wrapping a BIND in a
   * sub-select lets the scan go on.
   */
  private boolean removeBind (Node tree) throws RDFException, ParseException {
    
    Stack<Node> bfsQueue = new Stack<Node>();
    boolean removedBind = false;
    
    bfsQueue.push(tree);
    
    while (!bfsQueue.isEmpty() && !removedBind) {
      Node curr = bfsQueue.pop();
      
      if (((SimpleNode) curr).id == 48) {
        int index = 0;
        while (index < curr.jjtGetNumChildren() && !removedBind) {
          if(isReplaceableGPNTBind(curr.jjtGetChild(index))) {
            // We found a BIND clause
            int bindId = ((ASTBind) curr.jjtGetChild(index).jjtGetChild(0)).bindId;
            ASTTripleAtom bindVar = (ASTTripleAtom) curr.jjtGetChild(index).jjtGetChild(0).jjtGetChild(1);
            String varName = bindVar.name;
            
            // Is this variable redefined prior to the bind appearing?
            for (int i = 0; i < index; i++) {
              // Filters before the BIND get their uses retagged. In any other earlier sibling,
              // replaceWithBindVar throws on a plain variable (type 0) of that name, or on a
              // sub-select projecting it.
              if (OptimizerUtils.isGPNTFilter(curr.jjtGetChild(i))) {
                replaceWithBindVar(curr.jjtGetChild(i), varName, bindId, true, true);
              } else {
                replaceWithBindVar(curr.jjtGetChild(i), varName, bindId, false, false);
              }
            }
            
            // Is this variable redefined after the bind appearing?
            for (int i = index+1; i < curr.jjtGetNumChildren(); i++) {
              replaceWithBindVar(curr.jjtGetChild(i), varName, bindId, true, true);
            }
            
            // Is the BIND variable projected?
            boolean isBindVarProjected[] = new boolean[1];
            isBindVarProjected[0] = false;
            
            for (int i = index+1; i < curr.jjtGetNumChildren() && !isBindVarProjected[0]; i++) {
              isProjected(curr.jjtGetChild(i), varName, isBindVarProjected);
            }
            
            // If a later sibling projects the retagged variable, the BIND node is removed.
            // Otherwise its own variable is retagged and a generated sub-select holding the BIND
            // is placed at child slot 0 of the wrapper, where the BIND was.
            if (isBindVarProjected[0]) {
              ((SimpleNode)curr).jjtRemoveChild(index);
              removedBind = true;
            } else {
              // Re-write to a sub-select query
              updateBindVar(bindVar, bindId);
              List<Node> binds = new ArrayList<Node>();
              binds.add(curr.jjtGetChild(index).jjtGetChild(0));
              ASTSelectQuery subSelectQ = OptimizerUtils.genSelectQuery(new ArrayList(), binds);
              curr.jjtGetChild(index).jjtAddChild(subSelectQ, 0);
              subSelectQ.jjtSetParent(curr.jjtGetChild(index));
            }
            tqn.addBindVar(bindId);
          } else {
            bfsQueue.push(curr.jjtGetChild(index));
          }
            ++index;
        }
      } else {
          for (int i = 0; i < curr.jjtGetNumChildren(); ++i) {
            bfsQueue.push(curr.jjtGetChild(i));
        }
      }
    }
    return removedBind;
  }

  /**
   * Matches an id-49 node whose only child is an id-53 node whose first child is an atom (id 73)
   * of type 1 to 6.
   */
  private boolean isReplaceableGPNTBind(Node node) {
    boolean result = false;
    
    // GraphPatternNotTriples - Bind - (Expr, Var)
    if (((SimpleNode) node).id == 49 && node.jjtGetNumChildren() == 1 && 
        ((SimpleNode) node.jjtGetChild(0)).id == 53) {
      SimpleNode expr = (SimpleNode) node.jjtGetChild(0).jjtGetChild(0);
      if (expr.id == 73) {
        ASTTripleAtom atom = (ASTTripleAtom) expr;
        if (atom.type == 1 || atom.type == 2 || 
            atom.type == 3 || atom.type == 4 || 
            atom.type == 5 || atom.type == 6) {
          result = true;
        } 
      } 
    }
    return result;
  }

  private void updateBindVar(ASTTripleAtom bind, int bindId) {
    bind.type = 9;
    bind.bindId = bindId;
  }

  /**
   * Walks tree for atoms named varName. With afterBind false, a type-0 match or a sub-select (id
   * 7) listing the name throws RDFException. With afterBind and canRewrite true, matches are
   * retagged. Sub-selects are never descended into.
   */
  private void replaceWithBindVar(Node tree, String varName, int bindId, boolean afterBind, boolean canRewrite) throws RDFException {
    if (((SimpleNode) tree).id == 73) {
      ASTTripleAtom atom = (ASTTripleAtom) tree;
      if (atom.type == 0 && atom.name.equals(varName)) {
        if (!afterBind) {
          throw new RDFException("Bind variable ?"+varName+" is already defined");
        } else {
          if (canRewrite) {
            updateBindVar(atom, bindId);
          }
        }
      } 
    } else {
      switch (((SimpleNode) tree).id) {
        case 7:
          if (!afterBind && ((ASTSelectQuery) tree).getselDesc().getSelectList().contains(varName)) {
            throw new RDFException("Bind variable ?"+varName+" is already defined");
          }
          break;
        default: 
          for (int i = 0; i < tree.jjtGetNumChildren(); ++i) {
            replaceWithBindVar(tree.jjtGetChild(i), varName, bindId, afterBind, canRewrite);
          }
          break;
      }
    }
  }

  /**
   * Sets isProjected[0] when a type-9 atom named varName is any child of an id-47 node or the
   * first child of an id-51 node. The search recurses except below ids 50, 55 and 7.
   */
  private void isProjected (Node tree, String varName, boolean[] isProjected) {
    switch (((SimpleNode) tree).id) {
      case 47:
        for (int i = 0; i < tree.jjtGetNumChildren(); ++i) {
          Node vo = tree.jjtGetChild(i);
          if (((SimpleNode)vo).id == 73) {
            ASTTripleAtom atom = (ASTTripleAtom)vo;
            if (atom.type == 9 && atom.name.equals(varName)) {
              isProjected[0] = true;
              return;
            }
          }
        }
        break;
      case 51: {
        Node vo = tree.jjtGetChild(0);
        if (((SimpleNode)vo).id == 73) {
          ASTTripleAtom atom = (ASTTripleAtom)vo;
          if (atom.type == 9 && atom.name.equals(varName)) {
            isProjected[0] = true;
            return;
          }
        }
      } 
      break;  
      default: 
        break;
    }
    
    if (((SimpleNode)tree).id != 50 && ((SimpleNode)tree).id != 55 &&
        ((SimpleNode)tree).id != 7) {
      for (int i = 0; i < tree.jjtGetNumChildren(); ++i) {
        isProjected(tree.jjtGetChild(i), varName, isProjected);
      }
    } 
  }
}
