/*
 * Removes trailing id-23 clauses from query nodes by moving their data into the WHERE pattern. If
 * the tree holds an id-12 node plus an id-23 or id-13 node, nestValuesClause first moves the
 * top-level query and its trailing clauses into a sub-select. removeSingleBindings then runs
 * repeatedly: each pass finds the first query node ending in an id-23 clause, extractSelectQ
 * locates its select, and removeBindings injects the data block and drops the clause.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

public class BindingsRewriteOptimizer implements SparqlQueryOptimizer {
  /**
   * Pass limit for removeSingleBindings; reaching it raises ParseException.
   */
  private static final int MAX_ITERS = 10000;

  @Override
  public Node optimizeQuery(Node tree) throws RDFException, ParseException {
    boolean didWork = true;
    int numIterations = 0;

    if (OptimizerUtils.containsNodeType(tree, 12) && 
        (OptimizerUtils.containsNodeType(tree, 23) || 
         OptimizerUtils.containsNodeType(tree, 13))) {
      nestValuesClause(tree);
    }

    // Each pass rewrites one clause and removes it, so the same node never matches twice; the loop
    // stops on the first pass that finds none.
    while (didWork && numIterations < MAX_ITERS) {
      didWork = removeSingleBindings(tree);
      ++numIterations;
    }

    if (numIterations >= MAX_ITERS) {
      throw new ParseException("BindingsRewriteOptimizer: entered infinite loop when optimizing query tree");
    }

    return tree;
  }

  // Introduce a subquery for the ValuesClause
  private void nestValuesClause(Node node) throws RDFException, ParseException {
    // FullSPARQLQuery - TopLevelQuery
    //                 - ValuesClause - BindingsClause
    SimpleNode fullQ = (SimpleNode) node.jjtGetChild(0);          // FullSPARQLQuery
    SimpleNode topQ = (SimpleNode) fullQ.jjtGetChild(0);

    ASTTopLevelQueryNode fullTopQ = null;

    // A failed cast is turned into an RDFException naming the unexpected node under the full
    // query.
    try {
      fullTopQ = (ASTTopLevelQueryNode) topQ;
    } catch (Exception e) {
      throw new RDFException("Unexpected node type found under FullSparqlQuery");
    }

    // Collect the children of the top-level query and the trailing clauses of the full query
    List<Node> selectList = new ArrayList<Node>(fullQ.jjtGetNumChildren() + fullTopQ.jjtGetNumChildren());
    
    for (int i = 0; i < fullTopQ.jjtGetNumChildren(); i++) {
      selectList.add (fullTopQ.jjtGetChild(i));
    }

    // Starts at 1 because slot 0 is the top-level query itself; the remaining children are its
    // trailing clauses.
    for (int i = 1; i < fullQ.jjtGetNumChildren(); i++) {
      selectList.add (fullQ.jjtGetChild(i));
    }
    
    // Both child lists are rebuilt from slot 0. fullQ keeps only the top-level query, which gets a
    // new id-48 group pattern, so the collected nodes now sit only inside the generated
    // sub-select.
    fullTopQ.jjtSetInitCapacity(1);
    fullQ.jjtSetInitCapacity(1);
    fullQ.jjtAddChild(fullTopQ, 0);

    ASTGroupGraphPattern subSelectPattern = new ASTGroupGraphPattern(48);
    subSelectPattern.jjtSetParent(fullTopQ);
    fullTopQ.jjtAddChild(subSelectPattern, 0);

    List<Node> groupBy = Collections.emptyList();

    Set groupByVars = null;

    // Group-by variables are passed only when there is a GROUP BY; otherwise null.
    if (fullTopQ.getsolnMod().hasGroupBy())
      groupByVars = fullTopQ.getsolnMod().getGroupByVars();

    // While we're at it, also move the group by clauses and other solution modifiers to the subselect from the main select
    ASTSelectQuery newSubSelect = OptimizerUtils.genSelectQuery (selectList, groupBy, false, groupByVars);

    newSubSelect.jjtSetParent(subSelectPattern);
    subSelectPattern.jjtAddChild(newSubSelect, 0);

    // Shift the solution modifiers to the subselect
    newSubSelect.setsolnMod(fullTopQ.getsolnMod());

    // The outer query gets an empty modifier, so the moved modifiers apply only inside the
    // sub-select.
    fullTopQ.setsolnMod(new SparqlSolnModDesc());
  }

  /**
   * One breadth-first pass that stops at the first id-5 or id-7 node whose last child has id 23,
   * rewrites it and returns true. If that clause's first child is not id 25, it throws
   * ParseException. Children are queued only while nothing has been rewritten.
   */
  private boolean removeSingleBindings(Node tree) throws ParseException {
    boolean didWork = false;
    Queue<Node> bfsQueue = new LinkedList<Node>();

    bfsQueue.offer(tree);

    while (!bfsQueue.isEmpty() && !didWork) {
      SimpleNode curr = (SimpleNode) bfsQueue.remove();
      
      if (curr.id == 5 || curr.id== 7) {
        // JJTQueryNodes - TopLevelQueryNode | FullSPARQLQuery 
        // Check if ValuesClause appears as trailing clause
        SimpleNode nextDown = (SimpleNode) curr.jjtGetChild(curr.jjtGetNumChildren() - 1);

        if (nextDown.id == 23) {
          SimpleNode bindings = (SimpleNode) nextDown.jjtGetChild(0);

          if (bindings.id != 25) {
            throw new ParseException("BindingsRewriteOptimizer: unexpected node type found under JJTValuesClause");
          } else {
            didWork = true;
            // One-element array through which extractSelectQ returns the select's child index; it
            // stays 0 when the node is itself the select.
            int [] selectQIndex = new int[1];
            ASTSelectQuery selectQuery = extractSelectQ(curr, selectQIndex);
            removeBindings(curr, selectQuery, selectQIndex[0], bindings);
          }
        }
      }

      if (!didWork) {
        for (int i = 0; i < curr.jjtGetNumChildren(); ++i) {
          bfsQueue.offer(curr.jjtGetChild(i));
        }
      }
    }

    return didWork;
  }
  
  // Extract a JJTSelectQuery node from a JJTQueryNodes node 
  private ASTSelectQuery extractSelectQ(SimpleNode curr, int [] index) {
    if (curr.id == 7) {
      return (ASTSelectQuery) curr;
    }
    
    ASTSelectQuery result = null;
    for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
      SimpleNode selectNode = (SimpleNode) curr.jjtGetChild(i);
      if (selectNode.id == 7) {
        index[0] = i;
        result = (ASTSelectQuery) selectNode;
        break;
      }
    }
    
    return result;
  }

  // Inject the BindingsClause within the JJTValuesClause under the WHERE clause
  private void removeBindings(Node toplevel, ASTSelectQuery select, int toplevelidx, Node bindings) throws ParseException {
      if (select.getselDesc().containsAggregate()) {
        // 1) Convert the bindings to JJTGraphPatternNotTriples for JJTSelect query
        // 2) Wrap the aggregate query with a wrapper query containing the datablock
        SimpleNode groupNode = (SimpleNode) toplevel;
        // When the matched node is itself the select, the wrapper belongs in its parent instead.
        if (((SimpleNode) toplevel).id == 7) {
          groupNode = (SimpleNode) toplevel.jjtGetParent();
        }
        
        ASTGraphPatternNotTriples bindingsGPNT = OptimizerUtils.nestDataBlock(bindings);
        List<Node> bindingsNodes = new ArrayList<Node>();
        bindingsNodes.add(bindingsGPNT);
        
        ASTSelectQuery wrapperSelect = OptimizerUtils.genWrapperSelect(select, bindingsNodes);
        
        groupNode.jjtAddChild(wrapperSelect, toplevelidx);
        wrapperSelect.jjtSetParent(groupNode);
  
      } else {
        boolean didWork = false;
      
        for (int i = 0; i < select.jjtGetNumChildren() && !didWork; ++i) {
          SimpleNode node = (SimpleNode) select.jjtGetChild(i);

          if (node.id == 48) {
            didWork = true;
            ASTGroupGraphPattern group = (ASTGroupGraphPattern) node; 

            // Clone the part upto and including group
            ASTGroupGraphPattern groupClone = (ASTGroupGraphPattern)group.cloneSubTree();
            // Wrap the cloned subtree in a JJTGraphPatternNotTriples
            ASTGraphPatternNotTriples groupClone2 = new ASTGraphPatternNotTriples(49);
            groupClone2.jjtAddChild(groupClone, 0);
            groupClone.jjtSetParent(groupClone2);

            ASTGraphPatternNotTriples valuesPattern = OptimizerUtils.nestDataBlock(bindings);

            // Before clearing out the children, ensure Datablock is appended after the graph pattern
            group.jjtSetInitCapacity(2);
            group.jjtAddChild(groupClone2, 0);
            groupClone2.jjtSetParent(group);
            group.jjtAddChild(valuesPattern, 1);
            valuesPattern.jjtSetParent(group);
          }
        }
      }
      
    boolean foundTrailingBindings = false;

    // Only the last child is checked, matching the test in removeSingleBindings; removing it stops
    // later passes from matching this node again.
    if (((SimpleNode) toplevel.jjtGetChild(toplevel.jjtGetNumChildren() - 1)).id == 23) {
      foundTrailingBindings = true;
    }

    if (!foundTrailingBindings) {
      throw new ParseException("BindingsRewriteOptimizer: Trailing JJTBindingsClause not found under parent");
    } else {
      toplevel.jjtRemoveChild(toplevel.jjtGetNumChildren() - 1);
    } 
  }
}
