/*
 * Rewrites a SELECT query whose only aggregate is a single GROUP_CONCAT DISTINCT so that the
 * deduplication happens in a nested subquery. optimizeQuery walks the parse tree depth first,
 * counts the aggregates in each SELECT node, and passes a query that qualifies to rewriteSelQuery.
 * That method builds a new SELECT from the original WHERE pattern. The new SELECT projects the
 * other select items plus the aggregate's argument, and groups by the original conditions plus
 * that argument. The new SELECT then takes the place of the original WHERE pattern, and the
 * DISTINCT marker is cleared from the outer aggregate.
 */
package oracle.spatial.rdf.server;

import oracle.spatial.rdf.server.parser.sparql.ASTAggregate;
import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupClause;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupCondition;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Holds no state; every rewrite is made in place on the tree passed to optimizeQuery.
 */
public class DistGroupConcatRewriteOptimizer implements SparqlQueryOptimizer {

  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException {
    // We're only interested in running this on a SELECT query
    if (((SimpleNode) n).id == 7) {
      ASTSelectQuery select = (ASTSelectQuery) n;
      int numDistinctGC = 0;
      // Counts only select expressions whose root is an aggregate node; any such aggregate that is
      // not a DISTINCT GROUP_CONCAT blocks the rewrite.
      int numOtherAgg = 0;
      for (SelectExpression se : select.getselDesc().getSelectExpressions()) {
        if (se.getExprTree() != null) {
          if (isDistinctGroupConcat(se.getExprTree())) {
            numDistinctGC++;
          } else if (((SimpleNode) se.getExprTree()).id == 89) {
            numOtherAgg++;
          }
        }
      }

      // Only run the optimization when the query has only one GROUP_CONCAT DISTINCT expression
      if ((numDistinctGC == 1) && (numOtherAgg == 0)) {
        // Example: SELECT ?s (GROUP_CONCAT(DISTINCT ?o)) WHERE P GROUP BY ?s becomes SELECT ?s
        // (GROUP_CONCAT(?o)) WHERE { SELECT ?s ?o WHERE P GROUP BY ?s ?o } GROUP BY ?s.
        rewriteSelQuery(select);
      }
    }

    // Optimize children nodes recursively
    int children = ((SimpleNode) n).jjtGetNumChildren();
    for (int i = 0; i < children; i++) {
      // After a rewrite, the children include the new subquery, so it is visited as well.
      optimizeQuery((SimpleNode) n.jjtGetChild(i));
    }

    return n;
  }

  private void rewriteSelQuery(ASTSelectQuery oldQuery) throws RDFException, ParseException {
    // Create the new inner subquery
    ASTGroupGraphPattern outerGGP = new ASTGroupGraphPattern(48);
    ASTSelectQuery newQuery = new ASTSelectQuery(7);
    outerGGP.jjtAddChild(newQuery, 0);
    newQuery.jjtSetParent(outerGGP);

    ASTSelectClause selClause = new ASTSelectClause(8);
    newQuery.jjtAddChild(selClause, 0);
    selClause.jjtSetParent(newQuery);
    int selClauseExpr = 0;

    ASTSolutionModifier outSM = new ASTSolutionModifier(13);
    newQuery.jjtAddChild(outSM, 2);
    outSM.jjtSetParent(newQuery);

    ASTGroupClause outGC = new ASTGroupClause(14);
    outSM.jjtAddChild(outGC, 0);
    outGC.jjtSetParent(outSM);
    int outGCCond = 0;
    int innerGCNumConditions = oldQuery.getsolnMod().getGroupByConds().size();
    outGC.jjtSetInitCapacity(innerGCNumConditions + 1);

    // Copy select expressions that are not GROUP_CONCAT DISTINCT to the inner subquery, rewrite the others
    int c = oldQuery.jjtGetNumChildren();
    for (int i = 0; i < c; i++) {
      if (((SimpleNode) oldQuery.jjtGetChild(i)).id == 8) {
        ASTSelectClause oldSelClause = (ASTSelectClause) oldQuery.jjtGetChild(i);
        for (int j = 0; j < oldSelClause.jjtGetNumChildren(); j++) {
          SimpleNode se = (SimpleNode) oldSelClause.jjtGetChild(j);
          if ((se.id == 9) && isDistinctGroupConcat(se.jjtGetChild(0))) {

            SimpleNode fc = (SimpleNode) se.jjtGetChild(0);
            SimpleNode argument = (SimpleNode) fc.jjtGetChild(0);
            Node substConstraint = null;
            Node substVariable = null;
            Node freshVariableExpr = null;
            
            ASTGroupCondition innerGroupCondition = new ASTGroupCondition(15);
            outGC.jjtAddChild(innerGroupCondition, innerGCNumConditions);
            if ((argument.id == 73) && (((ASTTripleAtom) argument).type == 0)) {
              // If the argument is a variable we can use it itself in the inner subquery's GROUP BY clause
              substConstraint = argument.cloneSubTree();
              // Two separate clones are needed because one goes under the group condition and one
              // under the select clause, and each node has a single parent.
              substVariable = substConstraint.cloneSubTree();
            } else {
              // Argument is not a variable, we use a fresh variable instead
              substConstraint = argument.cloneSubTree();
              ASTTripleAtom freshVariable = new ASTTripleAtom(73);
              freshVariable.type = 0;
              freshVariable.name = "GC$1";
              // The group condition holds the argument expression at child 0 and the fresh
              // variable at child 1, so the subquery projects the variable instead of the
              // expression.
              innerGroupCondition.jjtAddChild(freshVariable, 1);
              freshVariable.jjtSetParent(innerGroupCondition);
              substVariable = freshVariable.cloneSubTree();
              Node freshVariableRef = freshVariable.cloneSubTree();
              // A STR(?var) argument keeps its STR call around the fresh variable
              if ((argument.id == 88) && ((ASTBuiltInCall) argument).name.equals("STR")
                      && (argument.jjtGetNumChildren() == 1) && (((SimpleNode) argument.jjtGetChild(0)).id == 73)
                      && (((ASTTripleAtom) argument.jjtGetChild(0)).type == 0)) {
                // For STR(?x), the outer aggregate becomes STR(?GC$1): the cloned call has its
                // only child replaced by the fresh variable.
                freshVariableExpr = argument.cloneSubTree();
                freshVariableExpr.jjtAddChild(freshVariableRef, 0);
                freshVariableRef.jjtSetParent(freshVariableExpr);
              } else {
                freshVariableExpr = freshVariableRef;
              }
              // Replaces the argument in the select clause tree; the loop below does the same for
              // the expression trees held by the select descriptor.
              fc.jjtAddChild(freshVariableExpr, 0);
              freshVariableExpr.jjtSetParent(fc);
              // Use the fresh variable expression as argument of the
              // GROUP_CONCAT DISTINCT select expressions of the original query
              for (SelectExpression sexp : oldQuery.getselDesc().getSelectExpressions()) {
                if (sexp.getExprTree() != null) {
                  if (isDistinctGroupConcat(sexp.getExprTree())) {
                    ASTAggregate newFC = (ASTAggregate) sexp.getExprTree();
                    Node argumentClone = freshVariableExpr.cloneSubTree();
                    newFC.jjtAddChild(argumentClone, 0);
                    argumentClone.jjtSetParent(newFC);
                  }
                }
              }
            }
            // Group the inner subquery by the argument and project the substituted variable
            innerGroupCondition.jjtAddChild(substConstraint, 0);
            substConstraint.jjtSetParent(innerGroupCondition);
            selClause.jjtAddChild(substVariable, selClauseExpr++);
            substVariable.jjtSetParent(selClause);
          } else {
            // Select items other than the DISTINCT GROUP_CONCAT are copied unchanged into the
            // subquery projection.
            SimpleNode se2 = (SimpleNode) se.cloneSubTree();
            selClause.jjtAddChild(se2, selClauseExpr++);
            se2.jjtSetParent(selClause);
          }
        }
      } else if (((SimpleNode) oldQuery.jjtGetChild(i)).id == 48) {
        ASTGroupGraphPattern innerGGP = (ASTGroupGraphPattern) oldQuery.jjtGetChild(i);
        // Moves the original WHERE pattern under the subquery, then puts the wrapper in its old
        // slot, so the outer query now reads from the subquery.
        newQuery.jjtAddChild(innerGGP, 1);
        innerGGP.jjtSetParent(newQuery);
        oldQuery.jjtAddChild(outerGGP, i);
        outerGGP.jjtSetParent(oldQuery);
      } else if (((SimpleNode) oldQuery.jjtGetChild(i)).id == 13) {
        ASTSolutionModifier oldSM = (ASTSolutionModifier) oldQuery.jjtGetChild(i);
        for (int j = oldSM.jjtGetNumChildren() - 1; j >= 0; j--) {
          if (((SimpleNode) oldSM.jjtGetChild(j)).id == 14) {
            ASTGroupClause oldGC = (ASTGroupClause) oldSM.jjtGetChild(j);
            for (int k = 0; k < oldGC.jjtGetNumChildren(); k++) {
              // Clones, so the outer query keeps its own GROUP BY conditions, which occupy the
              // first slots of the subquery's group clause.
              Node oldGC_k = oldGC.jjtGetChild(k).cloneSubTree();
              outGC.jjtAddChild(oldGC_k, k);
              oldGC_k.jjtSetParent(outGC);
            }
          }
        }
      }
    }

    // Grouping by the argument already yields one row per distinct value per group, so DISTINCT is
    // no longer needed on the outer aggregate.
    removeDistinctGCFromSelect(oldQuery);

    // The subquery was assembled by hand, so its select descriptor and solution modifier must be
    // filled in from the tree before later stages read them.
    newQuery.getselDesc().populateSelDesc(newQuery, false);
    newQuery.getsolnMod().populateSolnMod(newQuery);
    newQuery.getsolnMod().setSolnModExists(true);
  }

  private static boolean isDistinctGroupConcat(Node n) {
    boolean result = false;

    // The aggregate counts as DISTINCT when its distinct field is not empty; removeDistinctGC
    // clears that field.
    if ((((SimpleNode) n).id == 89)
            && (((ASTAggregate) n).name.equals("GROUP_CONCAT"))
            && (!(((ASTAggregate) n).distinct.equals("")))) {
      result = true;
    }

    return result;
  }

  private static void removeDistinctGC(Node n) {
    if (isDistinctGroupConcat(n)) {
      ((ASTAggregate) n).distinct = "";
    }
  }

  private static void removeDistinctGCFromSelect(ASTSelectQuery q) {
    // Clears the marker both in the select descriptor's expressions and in the select clause tree,
    // so both views agree after the rewrite.
    for (SelectExpression sexp : q.getselDesc().getSelectExpressions()) {
      if (sexp.getExprTree() != null) {
        removeDistinctGC(sexp.getExprTree());
      }
    }

    int c = q.jjtGetNumChildren();
    for (int i = 0; i < c; i++) {
      if (((SimpleNode) q.jjtGetChild(i)).id == 8) {
        Node oldSelClause = q.jjtGetChild(i);

        for (int j = 0; j < oldSelClause.jjtGetNumChildren(); j++) {
          SimpleNode se = (SimpleNode) oldSelClause.jjtGetChild(j);
          if (se.id == 9) {
            removeDistinctGC(se.jjtGetChild(0));
          }
        }
      }
    }
  }
}
