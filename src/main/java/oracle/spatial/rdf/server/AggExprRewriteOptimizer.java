/*
 * Rewrites grouped or aggregating SELECT queries whose select expressions refer to another
 * expression's alias. Each distinct aggregate found in the select list or HAVING is bound to a
 * generated E$n variable. The original WHERE and GROUP BY move into a nested subquery that
 * projects the group-by variables plus those bindings. The outer query reads that subquery, with
 * each HAVING condition turned into a FILTER. Aggregates must be extracted before they are
 * replaced, because replacement looks each one up by its printed SPARQL text.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectClause;
import oracle.spatial.rdf.server.parser.sparql.ASTSelectQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTSolutionModifier;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.SparqlSelectDescriptor;
import oracle.spatial.rdf.server.parser.sparql.SparqlSolnModDesc;

public class AggExprRewriteOptimizer implements SparqlQueryOptimizer {
	
	private static final String GEN_AGG_EXPR_VAR_PFX = "E$";
	/**
	 * Shared by every rewrite this instance performs and never reset, so generated names stay
	 * distinct across nested queries in one tree.
	 */
	int aggExprCntr = 0;
	
	@Override
	public Node optimizeQuery(Node aTree) throws RDFException, ParseException {
		SimpleNode snode = (SimpleNode) aTree;
		
		// select query
		if (snode.id == 7) {
			ASTSelectQuery currQuery = (ASTSelectQuery) aTree;
			
			// Both the aggregate-or-group-by test and the alias-reference test must hold;
			// otherwise the query is left unchanged.
			if (currQuery.getselDesc().containsAggregate() || currQuery.getsolnMod().hasGroupBy()) {
				if (hasExprAliasReference(currQuery.getselDesc())) {
					rewriteAggExprs(currQuery);
				}
			}
		}

		
		// The count is read after any rewrite, so the recursion also descends into the newly built
		// subquery.
		final int nchildren = snode.jjtGetNumChildren();
	    for ( int i = 0; i < nchildren; i++ )
	      optimizeQuery((SimpleNode)aTree.jjtGetChild(i));
		
		return aTree;
		
	}
	
	private void rewriteAggExprs(ASTSelectQuery currQuery) throws ParseException {
		Map<String, SimpleNode> aggregates;
		List<SimpleNode> gbVars;
		
		aggregates = extractAggregates(currQuery);
		
		// Group-by conditions whose getVar is null are left out of the subquery's projection.
		gbVars = currQuery.getsolnMod().getGroupByConds().stream()
				.map(SelectExpression::getVar)
				.filter( v -> null != v)
				.collect(Collectors.toList());
		
		// get query components we need for rewrite: select clause, where clause, group by and having
		SimpleNode origSel = extractQueryComponent(currQuery, 8);
		// extractQueryComponent returns null when a component is absent, which is why HAVING and
		// GROUP BY are null-checked later.
		SimpleNode origWhere = extractQueryComponent(currQuery, 48);
		SimpleNode origGroupBy = extractQueryComponent(currQuery, 13, 14);
		SimpleNode origHaving = extractQueryComponent(currQuery, 13, 16);
		
		// replace aggregates in select clause and having clause with variable references
		replaceAggregates(origSel, aggregates);
		// HAVING is optional, so aggregates are replaced there only when it exists.
		if(null != origHaving)
			replaceAggregates(origHaving, aggregates);
		
		// build sub query
		ASTSelectQuery subQ = buildNestedGbSubQ(gbVars, aggregates, origWhere, origGroupBy);
		
		// construct new where clause with original having turned into sequence of filters
		ASTGroupGraphPattern wherePattern = buildWhereClauseForSubQ(subQ, origHaving);
		
		// remove group by and having
		// replace where 
		updateOrigSelectWithSubQ(currQuery, wherePattern);
	}
	
	/**
	 * Iterative depth-first walk using two parallel stacks: one holds nodes and the other holds
	 * each node's index in its parent. Writing the replacement at that index with jjtAddChild
	 * overwrites the aggregate in its parent's slot.
	 */
	private void replaceAggregates(SimpleNode orderBy, Map<String, SimpleNode> aggregates) throws ParseException {
		Stack<SimpleNode> stack = new Stack<>();
		Stack<Integer> idxStack = new Stack<>();
		SimpleNode child;
		int idx;
		
		stack.push(orderBy);
		idxStack.push(0);
		while (! stack.isEmpty()) {
			SimpleNode node = stack.pop();
			idx = idxStack.pop();
			// aggregate
			if (node.id == 89 || node.id == 90) {
				// The key matches only if the printed text equals what extractAggregates recorded,
				// so textually identical aggregates share one generated variable.
				SimpleNode repl = aggregates.get(node.printSPARQLText());
				if (repl != null) {
					// Each occurrence receives its own clone of the variable, so one node is never
					// attached under two parents.
					repl = (SimpleNode) ((SimpleNode) repl.jjtGetChild(1)).cloneNode(); //clone the generated variable of the select expression
					SimpleNode parent = (SimpleNode) node.jjtGetParent();
					parent.jjtAddChild(repl, idx);
					repl.jjtSetParent(parent);
				}
			}
			
			// recurse
			for(int i = 0; i < node.jjtGetNumChildren(); i++) {
				child = (SimpleNode) node.jjtGetChild(i);
				stack.push(child);
				idxStack.push(i);
			}
		}
	}
	
	/**
	 * Returns true as soon as any select expression's variables intersect the alias set. For
	 * example, with (SUM(?x) AS ?s) and ((?s*2) AS ?d), the second expression references ?s, so
	 * this yields true.
	 */
	private boolean hasExprAliasReference(SparqlSelectDescriptor selDesc) {
		List<SelectExpression> selExprs = selDesc.getSelectExpressions();
		
		Set<String> aliases = selExprs.stream()
				.filter(e -> e.isAliased())
				.map(SelectExpression::getVarStr)
				.collect(Collectors.toSet());
		
		for(SelectExpression e : selExprs) {
			Node eTree = e.getExprTree();
			if (eTree != null) {
				//get the variables that the expression depends upon
				List<ASTTripleAtom> varRefs = OptimizerUtils.collectAllVariables(eTree);
				// map to an uppercase set
				Set<String> refSet = varRefs.stream().map(var -> var.name.toUpperCase()).collect(Collectors.toSet());
				// any that reference aliases
				Set<String> commonElems = QueryUtils.getCommonVars(refSet, aliases);
				if( ! commonElems.isEmpty()) {
					// found a reference to an alias, we need to rewrite
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps each aggregate's printed text to a new select expression binding a cloned aggregate to
	 * E$n. If COUNT(?a) appears in both the select list and HAVING, it gets one entry, E$0, and
	 * the next distinct aggregate gets E$1.
	 */
	private Map<String, SimpleNode> extractAggregates(ASTSelectQuery currQuery) throws ParseException {
		Map<String, SimpleNode> aggregates = new HashMap<>();
		List<SimpleNode> nodeLst;
		List<Node> targetNodeLst = new ArrayList<>();
		String aggGenVarName;
		
		//select aggregates
		List<SelectExpression> sexprs = currQuery.getselDesc().getSelectExpressions(); 
		for(SelectExpression sexpr : sexprs) {
			Node exprTree = sexpr.getExprTree();
			if (exprTree != null) {
				targetNodeLst.add(exprTree);
			}
		}
		
		// having node
		Node havingNode = currQuery.getsolnMod().getHavingTree();
		if (havingNode != null) {
			// HAVING is scanned together with the select expressions so that its aggregates also
			// get generated variables.
			targetNodeLst.add(havingNode);
		}
		
		for(Node exprNode : targetNodeLst) {
			// user defined and spatial aggregates
			nodeLst = OptimizerUtils.collectUserDefinedAndSpatialAggregates(exprNode);
			// generic aggregates
			nodeLst.addAll(OptimizerUtils.collectNodesOfType(exprNode, new int[]{89}));
			for (SimpleNode node : nodeLst) {
				// The clone is stored, so the original node can later be overwritten in place
				// without affecting the map's entry.
				SimpleNode cloned = (SimpleNode) node.cloneSubTree();
				String key = cloned.printSPARQLText();
				System.out.println("key [" + key + "]");
				
				if (! aggregates.containsKey(key)) {
					System.out.println("... adding key");
					aggGenVarName = GEN_AGG_EXPR_VAR_PFX + aggExprCntr;
					aggExprCntr++;
					aggregates.put(key, OptimizerUtils.buildSelExpr(cloned, aggGenVarName));
				}
			}
		}

		return aggregates;
	}
	
	private SimpleNode extractQueryComponent(ASTSelectQuery q, int bodyComponentType) {
		return extractQueryComponent(q, bodyComponentType, -1);
	}
	
	/**
	 * With child below zero, returns the first direct child of the given type. Otherwise, returns
	 * the first grandchild of type child under a matching child, or null if none is found.
	 */
	private SimpleNode extractQueryComponent(ASTSelectQuery q, int bodyComponentType, int child) {
		for(int i = 0; i < q.jjtGetNumChildren(); i++) {
			SimpleNode comp = (SimpleNode) q.jjtGetChild(i);
			if (comp.id == bodyComponentType) {
				if(child < 0) {
					return comp;
				}
				
				for(int j = 0; j < comp.jjtGetNumChildren(); j++) {
					SimpleNode subComp = (SimpleNode) comp.jjtGetChild(j);
					if (subComp.id == child)
						return subComp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Moves, rather than copies, the group-by variables, the aggregate expressions, the WHERE
	 * pattern and the GROUP BY into a new select query. The projected columns are the group-by
	 * variables first, then the aggregates in map iteration order.
	 */
	private ASTSelectQuery buildNestedGbSubQ(List<SimpleNode> gbVars, Map<String, SimpleNode> aggregates, SimpleNode bodyGrpPattern, SimpleNode subGroupBy) {
		// New select clause holding the group by variables and the generated aggregate expressions
		ASTSelectClause selClause = new ASTSelectClause(8);
		selClause.jjtSetInitCapacity(gbVars.size() + aggregates.size());
		int idx = 0;
		for (SimpleNode gbExpr : gbVars) {
			gbExpr.jjtSetParent(selClause);
			selClause.jjtAddChild(gbExpr, idx);
			idx++;
		}
		
		for (SimpleNode aggrNode : aggregates.values()) {
			aggrNode.jjtSetParent(selClause);
			selClause.jjtAddChild(aggrNode, idx);
			idx++;
		}
		
		// subquery, child 0 select clause 1 where clause 2 solution modifier
		ASTSelectQuery innerQuery = new ASTSelectQuery(7);
		innerQuery.noGraphMask = true;
		innerQuery.jjtAddChild(selClause, 0);
		selClause.jjtSetParent(innerQuery);
		
		bodyGrpPattern.jjtSetParent(innerQuery);
		innerQuery.jjtAddChild(bodyGrpPattern, 1);
		
		// The descriptor is populated only after the select clause and the WHERE pattern are
		// attached, because it is derived from the children.
		innerQuery.getselDesc().populateSelDesc(innerQuery, false);
		
		// A solution modifier is created only when a GROUP BY exists, and its descriptor is
		// populated after the GROUP BY is attached.
		if(null != subGroupBy) {
			// construct solution modifier
			ASTSolutionModifier solnMod = new ASTSolutionModifier(13);
			innerQuery.jjtAddChild(solnMod, 2);
			solnMod.jjtSetParent(innerQuery);
			solnMod.jjtAddChild(subGroupBy, 0);
			subGroupBy.jjtSetParent(solnMod);
			innerQuery.getsolnMod().populateSolnMod(innerQuery);
		}
		
		return innerQuery;
		
	}
	
	
	/**
	 * Builds a WHERE whose child 0 is the subquery wrapped in a group pattern inside a container.
	 * Each HAVING condition becomes a filter in its own container at positions 1 to n. For
	 * example, two conditions give three children: the subquery, filter one and filter two.
	 */
	private ASTGroupGraphPattern buildWhereClauseForSubQ(SimpleNode innerQuery, 
												SimpleNode subHaving) 
	{
		ASTGroupGraphPattern whereClause = new ASTGroupGraphPattern(48);
		
		ASTGraphPatternNotTriples subQContainer = new ASTGraphPatternNotTriples(49);
		whereClause.jjtAddChild(subQContainer, 0);
		subQContainer.jjtSetParent(whereClause);
		
		ASTGroupGraphPattern subQgrpPattern = new ASTGroupGraphPattern(48);
		subQContainer.jjtAddChild(subQgrpPattern, 0);
		subQgrpPattern.jjtSetParent(subQContainer);
		
		subQgrpPattern.jjtAddChild(innerQuery, 0);
		innerQuery.jjtSetParent(subQgrpPattern);
		
		if(null != subHaving) {
			// The conditions are the children of HAVING's first child.
			SimpleNode havings = (SimpleNode) subHaving.jjtGetChild(0);
		
			for (int i = 0; i < havings.jjtGetNumChildren(); i++) {
				subQContainer = new ASTGraphPatternNotTriples(49);
				ASTFilter subHavingNode = new ASTFilter(56);	
				
				SimpleNode havingNode = (SimpleNode) havings.jjtGetChild(i);
				subHavingNode.jjtAddChild(havingNode, 0);
				havingNode.jjtSetParent(subHavingNode);
				
				subQContainer.jjtAddChild(subHavingNode, 0);
				subHavingNode.jjtSetParent(subQContainer);
				
				whereClause.jjtAddChild(subQContainer, i + 1); // right after the subquery
				subQContainer.jjtSetParent(whereClause);
			}
		}
		return whereClause;
	}
	
	/**
	 * Swaps in the new WHERE at the old one's index and strips group-by and HAVING from the
	 * solution modifier. Both descriptors are then rebuilt, since the select clause now refers to
	 * generated variables.
	 */
	private void updateOrigSelectWithSubQ(ASTSelectQuery parentQuery, 
											ASTGroupGraphPattern newWhereClause) {
		// replace the where clause with the new one wrapping the subquery
		for(int i = 0; i < parentQuery.jjtGetNumChildren(); i++) {
			SimpleNode comp = (SimpleNode) parentQuery.jjtGetChild(i);
			
			if (comp.id == 48) {
				parentQuery.jjtAddChild(newWhereClause, i);
				newWhereClause.jjtSetParent(parentQuery);
			}
			// remove group by / having
			if (comp.id == 13) {
				for(int j = 0; j < comp.jjtGetNumChildren(); j++) {
					SimpleNode subComp = (SimpleNode) comp.jjtGetChild(j);
					// remove group by
					if (subComp.id == 14) {
						// Removing a child shifts later indices, so the loop stops here and HAVING
						// is searched for in a fresh pass.
						comp.jjtRemoveChild(j);
						break;
					}
				}
				for(int j = 0; j < comp.jjtGetNumChildren(); j++) {
					SimpleNode subComp = (SimpleNode) comp.jjtGetChild(j);
					// remove having
					if (subComp.id == 16) {
						comp.jjtRemoveChild(j);
						break;
					}
				}
			}
		}

		// rewrite descriptor for the fact that we may have added/removed columns
		SparqlSelectDescriptor newDesc = new SparqlSelectDescriptor();
		// The select modifier and the top-select flag are carried over from the old descriptor,
		// because the tree walk alone does not supply them.
		newDesc.setSelectModifier(parentQuery.getselDesc().getSelectModifier());
		newDesc.setIsTopSelect(parentQuery.getselDesc().getIsTopSelect());
		newDesc.populateSelDesc(parentQuery, false);
		parentQuery.setselDesc(newDesc); 
		
		SparqlSolnModDesc newMod = new SparqlSolnModDesc();
		newMod.populateSolnMod(parentQuery);
		parentQuery.setsolnMod(newMod);
		
	}
}
