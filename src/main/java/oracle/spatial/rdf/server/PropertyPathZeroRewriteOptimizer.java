/*
 * Rewrites property path sequences that mix zero-length steps (modifier ? or *) with ordinary
 * steps into a path alternative that lists every way of keeping or dropping those steps.
 * optimizeQuery walks the tree depth first on a stack and asks hasOptimizablePath whether each
 * triples block qualifies. For a block that does, generatePPAlternate uses isZeroLength,
 * getNonZeroAlt and genSequenceForValue to build one sequence per combination. The result goes
 * into the child slot the old sequence held, so the tree is changed in place and the same root is
 * returned.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.spatial.rdf.server.parser.sparql.ASTPathAlternative;
import oracle.spatial.rdf.server.parser.sparql.ASTPathElt;
import oracle.spatial.rdf.server.parser.sparql.ASTPathSequence;
import oracle.spatial.rdf.server.parser.sparql.ASTSimplePathMod;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

// Descend tree on stack until a triples block is found with a property path sequence that has one or more
// non-zero-length elements and one or more ?/* zero-length elements (at most four).
// The span of the sequence around the zero-length elements is replaced by a path alternative holding every
// combination of including or excluding the non-zero-length form of each zero-length element
// (? drops the modifier, * becomes +).

public class PropertyPathZeroRewriteOptimizer implements SparqlQueryOptimizer {
	/**
	 * n zero-length steps yield 2^n alternatives, so a limit of four allows at most 16.
	 */
	private static final int NUM_ZERO_LIMIT = 4;	// Severely limits potential super exponential blowup.
	
	
	@Override
	public Node optimizeQuery(Node queryTree) throws RDFException, ParseException {
		Stack<Node> s = new Stack<Node> ();
		SimpleNode n;
		
		
		s.push(queryTree);
		while (!s.empty()) {
			n = (SimpleNode) s.pop();
			// A triples block pushes only its fourth child, the chained block. Its subject, path
			// and object are therefore not searched further, and a freshly inserted alternative is
			// never revisited.
			if (n.id == 47) {
				ASTTriplesBlock tb = (ASTTriplesBlock) n;
				if (hasOptimizablePath(tb)) {
					SimpleNode parentNode = tb;
					int kidIdx = 1;
					SimpleNode pathNode = (SimpleNode) tb.jjtGetChild(1);
					// Single-child type 68 wrappers are skipped while the parent and slot are
					// remembered, so the replacement lands where the sequence sat. kidIdx is 1
					// directly under the block and 0 under a wrapper.
					while (pathNode.id == 68 && pathNode.jjtGetNumChildren() == 1) {
						parentNode = pathNode;
						pathNode = (SimpleNode) pathNode.jjtGetChild(0);
						kidIdx = 0;
					}
					if (pathNode.id != 66)
						throw new RDFException("PropertyPathZeroRewriteOptimizer: unexpected child type in predicate position");
					
					SimpleNode altNode = generatePPAlternate((ASTPathSequence) pathNode);
					parentNode.jjtAddChild(altNode, kidIdx);
					altNode.jjtSetParent(parentNode);
				}
				if (tb.jjtGetNumChildren() > 3)	// Optional triples block.
					s.push(tb.jjtGetChild(3));
			} else
				for (int i = 0; i < n.jjtGetNumChildren(); i++)
					s.push(n.jjtGetChild(i));
		}
		
		return queryTree;
	}

	
	private SimpleNode generatePPAlternate(ASTPathSequence pathSeq) throws RDFException {
		List<SimpleNode> zeroAlts = new ArrayList<SimpleNode>();
		// Each position maps to its ordinal among the zero-length steps, or to -1. That ordinal is
		// the bit genSequenceForValue tests.
		int[] zeroIndex = new int[pathSeq.jjtGetNumChildren()];
		int numZero = 0;
		int leftmost = zeroIndex.length - 1;
		int rightmost = 0;
		
		for (int i = 0; i < pathSeq.jjtGetNumChildren(); i++) {
			SimpleNode elt = (SimpleNode) pathSeq.jjtGetChild(i);
			if (isZeroLength(elt)) {
				zeroIndex[i] = numZero;
				numZero++;
				zeroAlts.add(getNonZeroAlt(elt));
				if (i < leftmost) leftmost = i;
				rightmost = i;
			} else
				zeroIndex[i] = -1;
		}
		
		int left = 0;	// Index of first non-zero-length axis or segment to replace or insert a PP alternative instance..
		int right = zeroIndex.length - 1;	// Index of last segment to make up the last PP alternative path element instance.
		// Example: for [a, b*, c?, d], leftmost is 1 and rightmost is 2, giving left 0 and right
		// 2. So a, b* and c? are expanded and d stays outside. When the first step is zero-length,
		// the span instead ends one step past the last zero-length step. Either way the span holds
		// a step that is not zero-length, because hasOptimizablePath requires one.
		if (leftmost > 0) {
			left = leftmost - 1;
			right = rightmost;
		} else if (rightmost < right) {
			right = rightmost + 1;
		}
		
		
		// For the example, two zero-length steps give 4 combinations: (a | a b+ | a c | a b+ c)
		// followed by d.
		int numParts = (int) Math.pow(2, zeroAlts.size());
		SimpleNode[] zalts = new SimpleNode[numParts];
		
		for (int i = 0; i < numParts; i++)
			zalts[i] = genSequenceForValue(i, pathSeq, zeroAlts, zeroIndex, left, right);
		
		// The outer sequence holds the steps before left, then the alternative, then the steps
		// after right. For the example that is 0 + 1 + 1 = 2 children. When the count is 1, the
		// alternative alone is returned.
		int seqNKids = left + 1 + (zeroIndex.length - 1 - right);
			
		int kidNum = 0;
		ASTPathSequence outerSeq = null;
		if (seqNKids > 1) {
			outerSeq = new ASTPathSequence(66);
			outerSeq.jjtSetInitCapacity(left + 1 + (zeroIndex.length - 1 - right));
			for (int i = 0; i < left; i++) {
				// Steps outside the span are moved into the outer sequence, not cloned; only steps
				// inside the span are cloned per combination.
				SimpleNode cloneSimpleNode = (SimpleNode) pathSeq.jjtGetChild(i);
				outerSeq.jjtAddChild(cloneSimpleNode, kidNum);
				kidNum++;
				cloneSimpleNode.jjtSetParent(outerSeq);
			}
		}
		ASTPathAlternative pathAlt = new ASTPathAlternative(65);
		pathAlt.jjtSetInitCapacity(zalts.length);
		for (int i = 0; i < zalts.length; i++) {
			pathAlt.jjtAddChild(zalts[i], i);
			zalts[i].jjtSetParent(pathAlt);
		}
		if (seqNKids > 1) {
			outerSeq.jjtAddChild(pathAlt, kidNum);
			kidNum++;
			pathAlt.jjtSetParent(outerSeq);
			for (int i = right + 1; i < pathSeq.jjtGetNumChildren(); i++) {
				SimpleNode cloneSimpleNode = (SimpleNode) pathSeq.jjtGetChild(i);
				outerSeq.jjtAddChild(cloneSimpleNode, kidNum);
				kidNum++;
				cloneSimpleNode.jjtSetParent(outerSeq);
			}
		}

		
		SimpleNode result = pathAlt;
		if (seqNKids > 1) result = outerSeq;
		return result;
	}
	
	// if bit == 1, the n-th position, include the alt of the zero-length axis in the seqeunce, else exclude.
	private SimpleNode genSequenceForValue(int value, ASTPathSequence pathSeq, List<SimpleNode> zeroAlts,
			int[] zeroIndex, int left, int right) {
		SimpleNode seq = new ASTPathSequence(66);
		int kidNum = 0;
		
		for (int i = left; i <= right; i++) {
			if (zeroIndex[i] < 0) {
				SimpleNode cloneSimpleNode = (SimpleNode) ((SimpleNode) pathSeq.jjtGetChild(i)).cloneSubTree();
				seq.jjtAddChild(cloneSimpleNode, kidNum);
				kidNum++;
				cloneSimpleNode.jjtSetParent(seq);
			} else if (zeroIndex[i] >= 0) {
				// This takes bit k of value, where k is the step's zero-length ordinal. In the
				// example, value 2 has bit 0 clear and bit 1 set, so b* is dropped and c? is kept
				// as c.
				int bit = (int) (Math.floor(((double) value / Math.pow(2, zeroIndex[i]))) % 2);
				if (bit > 0) {
					SimpleNode cloneSimpleNode = (SimpleNode) zeroAlts.get(zeroIndex[i]).cloneSubTree();
					seq.jjtAddChild(cloneSimpleNode, kidNum);
					kidNum++;
					cloneSimpleNode.jjtSetParent(seq);
				}
				
			}
		}
		
			
		// A combination with one step is returned bare instead of as a one-child sequence.
		if (seq.jjtGetNumChildren() == 1)
			seq = (SimpleNode) seq.jjtGetChild(0);
		
		return seq;
	}


	private SimpleNode getNonZeroAlt(SimpleNode elt) throws RDFException {
		SimpleNode newAlt = null;
		
		// A bare path element is cloned in its non-zero form. For a wrapped one, the inner element
		// is swapped in place for its non-zero form and the original wrapper is returned; it is
		// cloned later for each combination.
		if (elt.id == 67) {
			newAlt = getEltAlt((ASTPathElt) elt);
		} else {
			SimpleNode prevElt = elt;
			while (prevElt.id != 67)
				prevElt = (SimpleNode) prevElt.jjtGetChild(0);
			SimpleNode parentElt = (SimpleNode) prevElt.jjtGetParent();
			newAlt = getEltAlt((ASTPathElt) prevElt);
			parentElt.jjtAddChild(newAlt, 0);
			newAlt.jjtSetParent(parentElt);
			
			newAlt = elt;
		}
		
		return newAlt;
	}

	// elt will not be an alternative.
	private SimpleNode getEltAlt(ASTPathElt elt) throws RDFException {
		SimpleNode newAlt = null;
		
		// ? yields a clone of the operand without its modifier, and * yields a clone whose
		// modifier becomes +. Any other shape throws, although isZeroLength only admits ? and *.
		if (elt.jjtGetNumChildren() == 2 && ((SimpleNode) elt.jjtGetChild(1)).id == 69) {
			String pathModStr = ((ASTSimplePathMod) elt.jjtGetChild(1)).name;
			if (pathModStr.equals("?") )
				newAlt = (SimpleNode) ((SimpleNode) elt.jjtGetChild(0)).cloneSubTree();
			else if (pathModStr.equals("*")) {
				newAlt = (SimpleNode) elt.cloneSubTree();
				((ASTSimplePathMod) newAlt.jjtGetChild(1)).name = "+";
			} else
				throw new RDFException("PropertyPathZeroRewriteOptimizer: Unexpected modifier under ASTPathElt");
		} else
			throw new RDFException("PropertyPathZeroRewriteOptimizer: Unexpected children under ASTPathElt");
		
		return newAlt;
	}

	
	// Can pred path expr be checked for at most four ?,* and at least one elements not of those types.
	private boolean hasOptimizablePath(ASTTriplesBlock tb) {
		boolean optimizable;
		SimpleNode n = (SimpleNode) tb.jjtGetChild(1);
		boolean hasNonZero = false;
		boolean hasZero = false;
		int numZero = 0;
		
		// This uses the same unwrapping as optimizeQuery, so both methods reach the same sequence
		// node.
		while (n.id == 68 && n.jjtGetNumChildren() == 1)
			n = (SimpleNode) n.jjtGetChild(0);
		if (n.id == 66) {
			for (int i = 0; i < n.jjtGetNumChildren() && !hasNonZero; i++)
				if (isNonZeroLength((SimpleNode) n.jjtGetChild(i)))
					hasNonZero = true;
			for (int i = 0; i < n.jjtGetNumChildren(); i++) {
				if (isZeroLength((SimpleNode) n.jjtGetChild(i))) {
					hasZero = true;
					numZero++;
				}
			}
			
			// True only with at least one ordinary step, at least one zero-length step, and no
			// more than four zero-length steps.
			optimizable = hasNonZero && hasZero && numZero <= 4;
		} else
			optimizable = false;
		
		return optimizable;
	}
	
	private boolean isNonZeroLength(SimpleNode n) {

			boolean isNZ = false;

			// A step counts as non-zero only if it is a type 73 node, directly or under a chain of
			// 68 wrappers. Other step kinds, such as nested sequences, count as neither zero nor
			// non-zero.
			if (n.id == 73)
				isNZ = true;
			else if (n.id == 68) {
				while (n.id == 68)
					n = (SimpleNode) n.jjtGetChild(0); 	// Could be negated property set or predicates.
				if (n.id == 73)
					isNZ = true;
			}
			return isNZ;
		}

	private boolean isZeroLength(SimpleNode n) {
		boolean zl = false;
		
		while (n.id == 68)
			n = (SimpleNode) n.jjtGetChild(0); // PatheltorInverse
		// A step is zero-length only if it is a path element with exactly two children whose
		// second is a modifier named * or ?. A + modifier does not qualify.
		if (n.id == 67 && n.jjtGetNumChildren() == 2 &&
				((SimpleNode) n.jjtGetChild(1)).id == 69){
			ASTSimplePathMod pathMod = (ASTSimplePathMod) n.jjtGetChild(1);
			if (pathMod.name.equals("*") || pathMod.name.equals("?"))
				zl = true;
		}
		return zl;
	}
	
	
	
}
