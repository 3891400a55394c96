package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

// The sequence transform is applied repeatedly until there is no PP sequence to rewrite.
//
// The optimizer rewrites the following syntax type:
//   *( (tb(term_a | var_a: pp_a_b pp_b_c ... pp_y_z #( (tb...) | ({ groupGraphPattern } | term_z | var_z)))+)
//  to a normalized property path of the form:
//   (tb(term_a | var_a: pp_a_b #((tb var_ab pp_b_c #((tb var_abc pp_c_..

public class PropertyPathSequenceRewriteOptimizer implements SparqlQueryOptimizer {
	/**
	 * Shared by every pass and every query this instance optimizes, so generated names stay
	 * unique, e.g. PP$S$0, PP$S$1, and are never reused.
	 */
	private int varCntr;	// Start index for numbering vars.


	public PropertyPathSequenceRewriteOptimizer() {
		varCntr = 0;
	}


	@Override
	public Node optimizeQuery(Node queryTree) throws RDFException, ParseException {
		boolean didXform;

		// Each pass rewrites only the first match and then changes the tree, so the scan restarts
		// from the root. A sequence nested as an element of another becomes a predicate of its own
		// and is caught on a later pass.
		do {
			didXform = transformOneSequence(queryTree);
		} while (didXform);

		return queryTree;	// Optimizer rewrites parse tree in place...no new tree.
	}


	// 1. Breadth first search tree for path sequence.
	// 2. If found one, xform it in place.
	// 3. Return indication if one was found.
	private boolean transformOneSequence(Node tree) {
		Queue<SimpleNode> q = new LinkedList<SimpleNode>();
		SimpleNode n;
		boolean foundPPS = false;

		q.add((SimpleNode) tree);

		// Once a match is found its children are not queued; the rewritten subtree is rescanned on
		// the next pass.
		while (!q.isEmpty() && !foundPPS) {
			n = q.remove();
			if (isTbWithRewritableSeqPropPath(n)) {
				foundPPS = true;
				transformSequence(n);
			}
			if (!foundPPS) {
				for (int i = 0; i < n.jjtGetNumChildren(); i++)
					q.add((SimpleNode) n.jjtGetChild(i));
			}
		}

		return foundPPS;
	}

	// Only target for rewrite PP sequence that contain one or more: preds, PPSs, PPAs, invPPs, and/or segment constants.
	private boolean isTbWithRewritableSeqPropPath(SimpleNode node) {
		
		// Only a triples block whose predicate child is a path sequence qualifies, and only if at
		// least one direct element has one of the listed ids.
		if (node.id == 47 && node.jjtGetNumChildren() >= 2 &&
				((SimpleNode) node.jjtGetChild(1)).id == 66) {
			SimpleNode pathSeqNode = (SimpleNode) node.jjtGetChild(1);
			if (OptimizerUtils.containsNodeType(pathSeqNode, 57))	// Exclude NPS.
				return false;
			for (int i = 0; i < pathSeqNode.jjtGetNumChildren(); i++) {
				if (((SimpleNode) pathSeqNode.jjtGetChild(i)).id == 73 ||
						((SimpleNode) pathSeqNode.jjtGetChild(i)).id == 65 ||
						((SimpleNode) pathSeqNode.jjtGetChild(i)).id == 67 ||
						((SimpleNode) pathSeqNode.jjtGetChild(i)).id == 68 ||
						((SimpleNode) pathSeqNode.jjtGetChild(i)).id == 66 )
					return true;
			}
		}
		return false;
	}



	private void transformSequence(SimpleNode node) {
		ASTTriplesBlock top = (ASTTriplesBlock) node;
		ASTTripleAtom s = (ASTTripleAtom) top.jjtGetChild(0);
		ASTPathSequence pps = (ASTPathSequence) top.jjtGetChild(1);
		ASTTripleAtom o = (ASTTripleAtom) top.jjtGetChild(2);
		ASTTriplesBlock next = null;
		boolean hasNext = false;
		List<SimpleNode> se;
		ASTTripleAtom newO;


		// The chained block is detached first and reattached under the last new block, so it still
		// follows the whole chain.
		if (top.jjtGetNumChildren() > 3) {
			hasNext = true;
			next = (ASTTriplesBlock) top.jjtGetChild(3); // original child of tb
			top.jjtRemoveChild(3); // Remove from tree.
		}

		se = extractSeqElements(pps);

		int seLen = se.size();
		// Example: ?a p1/p2/p3 ?z with varCntr 0 becomes (?a p1 PP$S$0 (PP$S$0 p2 PP$S$1 (PP$S$1
		// p3 ?z))). Three names are generated, and the last is overwritten by the object, so
		// varCntr ends at 3.
		for (int j = 0; j < seLen; j++) {
			SimpleNode sseIdxj = se.get(j);
			// In the first iteration this writes over s, the sequence and o in the original block.
			// Re-adding s keeps it in place.
			top.jjtAddChild(s, 0);
			s.jjtSetParent(top);
			top.jjtAddChild(sseIdxj, 1);
			sseIdxj.jjtSetParent(top);
			newO = new ASTTripleAtom(73);
			newO.type = 0;
			newO.name = "PP$S$" + Integer.toString(varCntr);
			varCntr++;
			top.jjtAddChild(newO, 2);
			newO.jjtSetParent(top);
			// The next subject is a clone, so one node never has two parents.
			s = (ASTTripleAtom) newO.cloneNode();

			if (j < seLen - 1) {
				ASTTriplesBlock newTb = new ASTTriplesBlock(47);
				top.jjtAddChild(newTb, 3);
				newTb.jjtSetParent(top);
				top = newTb;
			}
		}
		// Replaces the last generated variable with the original object, so a one-element sequence
		// just loses its sequence wrapper.
		top.jjtAddChild(o, 2);
		o.jjtSetParent(top);

		if (hasNext) { 
			top.jjtAddChild(next, 3);
			next.jjtSetParent(top);
		}

	}


	private List<SimpleNode> extractSeqElements(ASTPathSequence pps) {

		List<SimpleNode> se = new ArrayList<SimpleNode>();
		SimpleNode n = null;

		for (int i = 0; i < pps.jjtGetNumChildren(); i++) {
			n = (SimpleNode) pps.jjtGetChild(i);
			se.add(n);

		}

		return se;
	}

}
