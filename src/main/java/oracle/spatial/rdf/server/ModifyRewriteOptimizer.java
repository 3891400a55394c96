package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rejects blank nodes in DELETE clauses. When an INSERT template has blank nodes, the following
 * WHERE clause is wrapped in a generated select built from them.
 */
public class ModifyRewriteOptimizer implements SparqlQueryOptimizer {

  public Node optimizeQuery(Node nd) throws RDFException, ParseException {

    // 37 = modify node
    if (((SimpleNode) nd).id == 37) {
      rewriteModify((ASTModify) nd);
    } else {
      int nc = ((SimpleNode) nd).jjtGetNumChildren();
      for (int i = 0; i < nc; i++) {
        optimizeQuery((SimpleNode) nd.jjtGetChild(i));
      }
    }

    return nd;
  }

  private void rewriteModify(ASTModify modify) throws ParseException {

    int nc = modify.jjtGetNumChildren();

    List bnVars = null;

    for (int i = 0; i < nc; i++) {
      SimpleNode n = (SimpleNode) modify.jjtGetChild(i);
      switch(n.id) {

        // Delete clause
        case 38:
          if (OptimizerUtils.hasBNVar(n)) {
            throw new ParseException("Use of Blank nodes is not allowed inside DELETE clause");
          }
          break;

        // Insert clause
        case 39:
          // bnVars is only seen by a WHERE clause that comes after the INSERT clause in child
          // order.
          bnVars = OptimizerUtils.collectBNVars(n);
          break;

        // Where clause
        case 48:

          // Rewrite only if there are blank nodes inside insert clause
          if (bnVars != null && bnVars.size() > 0) {

            List bnList = OptimizerUtils.buildBNListFromBNVars(bnVars);

            // Create select query node 
            List<Node> nodeList = new ArrayList<Node>();
            // For select, all children would be need to be copied to nodeList, and then processed

            int counter;
            // The WHERE children are copied first so that they end up inside the generated select,
            // which then becomes child 0.
            int nwc = n.jjtGetNumChildren();
            for (counter = 0;counter < nwc; counter++) {
              nodeList.add(n.jjtGetChild(counter));
            }

            // Create select query
            ASTSelectQuery selNew = OptimizerUtils.genSelectQuery(nodeList, bnList,true,null);

            // Set child of where clause as select query node 
            n.jjtSetInitCapacity(1);
            n.jjtAddChild(selNew,0);
            selNew.jjtSetParent(n);

          }

          break;

      }
    }

  }

}
