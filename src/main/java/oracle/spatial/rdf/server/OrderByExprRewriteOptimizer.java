/*
 * Rewrites SPARQL select queries whose ORDER BY holds aggregate expressions, when the query also
 * has GROUP BY or aggregates in its select list. optimizeQuery walks the parse tree depth first.
 * At each qualifying select node, rewriteSelect moves each aggregate order expression into the
 * select clause under a generated variable and orders by that variable instead. The descriptor's
 * order conditions are then replaced by a list rebuilt from the rewritten tree.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTOrderClause;
import oracle.spatial.rdf.server.parser.sparql.ASTOrderCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectExpression;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

public class OrderByExprRewriteOptimizer implements SparqlQueryOptimizer {

  /**
   * Generated variables are named A$1, A$2 and so on from this counter; it is never reset, so
   * names stay distinct across every select handled by the same instance.
   */
  int totalVars = 0;

  public Node optimizeQuery(Node nd) throws RDFException, ParseException {

    // 7 = select query node
    if (((SimpleNode) nd).id == 7) {
      ASTSelectQuery selQuery = (ASTSelectQuery)nd;
      if (selQuery.solnMod.getOrderConds().size() > 0 &&
           (selQuery.solnMod.hasGroupBy() || selQuery.getselDesc().containsAggregate()) ) {
        // Select of the form 
        // select .. from .. group by .. order by expression
        // Or select of the form
        // select aggregate ... order by expression

        rewriteSelect(selQuery);

      }
    }

    // Children are visited after the rewrite, so nested subqueries are checked as well.
    int nc = ((SimpleNode) nd).jjtGetNumChildren();
    for (int i = 0; i < nc; i++) {
      optimizeQuery((SimpleNode) nd.jjtGetChild(i));
    }

    return nd;
  }

  private void rewriteSelect(ASTSelectQuery selQuery) {

    int nc = selQuery.jjtGetNumChildren();
    
    // One OrderCond per order condition, in source order, each holding its direction and either a
    // variable or an expression tree.
    List<OrderCond> orderConds = new ArrayList();

    ASTSelectClause selClause = null;

    for (int i = 0; i < nc; i++) {
      // 8 = select clause, 13 = solution modifier
      if (((SimpleNode)selQuery.jjtGetChild(i)).id == 8) {
        selClause = (ASTSelectClause)selQuery.jjtGetChild(i);
      }
      else if (((SimpleNode)selQuery.jjtGetChild(i)).id == 13) {
        ASTSolutionModifier solnMod = (ASTSolutionModifier)selQuery.jjtGetChild(i);
        int solnModCount = solnMod.jjtGetNumChildren();
        for (int j = 0; j < solnModCount; j++) {
          // 18 = order clause
          if (((SimpleNode)solnMod.jjtGetChild(j)).id == 18) {
            ASTOrderClause orderClause = (ASTOrderClause)solnMod.jjtGetChild(j);
            int orderClauseCount = orderClause.jjtGetNumChildren();
            for (int k = 0; k < orderClauseCount; k++) {
              // 19 = order condition
              if (((SimpleNode)orderClause.jjtGetChild(k)).id == 19) {
                ASTOrderCondition orderCond = (ASTOrderCondition)orderClause.jjtGetChild(k);
                OrderCond oc = new OrderCond();
                oc.setDir(orderCond.dir);
                orderConds.add(oc);
                SimpleNode n = (SimpleNode)orderCond.jjtGetChild(0);
                // 73 = triple atom
                if (n.id != 73) {
                  if (OptimizerUtils.containsAggregate(n)) { 
                    // Aggregate 

                    // Create Select expression 
                    ASTSelectExpression selExpr = new ASTSelectExpression(9);
                    selExpr.jjtSetInitCapacity(2);
                    selExpr.jjtAddChild(n,0);
                    n.jjtSetParent(selExpr);

                    totalVars++;

                    // After two earlier rewrites by this instance, this gives "A$3".
                    String exprVarName = "A$" + totalVars;

                    // Variable that will replace the expression in the order condition
                    ASTTripleAtom variable = new ASTTripleAtom(73);
                    variable.type = 0;
                    variable.name = exprVarName;
                    selExpr.jjtAddChild(variable,1);
                    variable.jjtSetParent(selExpr);

                    // Add the select expression to the select clause
                    selClause.jjtAddChild(selExpr, selClause.jjtGetNumChildren());
                    selExpr.jjtSetParent(selClause);

                    // Register the selection in the select descriptor
                    selQuery.getselDesc().addSelection(variable, n, null);

                    selQuery.selDesc.setHasExpression();

                    // A clone goes into the order condition because the original variable node
                    // already has the select expression as its parent.
                    ASTTripleAtom newVarT = (ASTTripleAtom)variable.cloneNode();

                    // Index 0 is where the aggregate expression stood; that expression now lives
                    // under the select expression.
                    orderCond.jjtAddChild(newVarT,0);
                    newVarT.jjtSetParent(orderCond);

                    oc.setVar(newVarT);
                  } else {
                    oc.setExprTree(n);
                  }
                } else if (((ASTTripleAtom)n).type == 0) {
                  // Variable in order clause
                  oc.setVar((ASTTripleAtom)n);
                } else {
                  // Non-variable in order clause 
                  oc.setExprTree(n);
                }
              }
            }
          }
        }
      }
    }


    // The rebuilt list replaces the descriptor's conditions only when the counter is positive;
    // since it counts across this instance, a later select with no aggregate order terms also gets
    // its list replaced.
    if (totalVars > 0) {
      selQuery.getsolnMod().setOrderConds(orderConds);
    }
  }

}
