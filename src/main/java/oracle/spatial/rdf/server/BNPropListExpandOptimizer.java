package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Expands blank-node property lists in triples blocks into separate triples blocks with a
 * generated blank-node subject, and chains those blocks into the tree.
 */
public class BNPropListExpandOptimizer implements SparqlQueryOptimizer  {

	/**
	 * Counts generated blank nodes; nothing here reads the count.
	 */
	private int newBlankNodes = 0;
	
	@Override
	public Node optimizeQuery(Node aTree) throws RDFException, ParseException {
		int nchildren;
		
		SimpleNode snode = (SimpleNode) aTree;
		// triples block
		if(snode.id == 47) {
			expandTriplesBlock((ASTTriplesBlock)aTree);
		}
		
		// The child count is read after expansion, so appended and nested blocks are themselves
		// expanded.
		nchildren = snode.jjtGetNumChildren();
		
		for (int i = 0; i < nchildren; i++) {
			optimizeQuery(aTree.jjtGetChild(i));
		}
		
		return aTree;
		
	}
	
	/**
	 * Subject expansion runs first and rebuilds the child layout. The later checks on children 1
	 * and 2 are independent ifs that see that new layout.
	 */
	private void expandTriplesBlock(ASTTriplesBlock tBlock) throws RDFException {
		SimpleNode subject = (SimpleNode) tBlock.jjtGetChild(0);
		SimpleNode pathList;

		// blank node property list (path) as subject
		if (subject.id == 75 
				|| subject.id == 74) {
			expandShortcutSubject(tBlock);
		} 
		
		List<ASTTriplesBlock> blocks;
		if (tBlock.jjtGetNumChildren() > 1) {
			pathList = (SimpleNode) tBlock.jjtGetChild(1);
			// property list (path) not empty
			if (pathList.id == 63
					|| pathList.id == 60) {
				blocks = expandPropertyListNotEmptyPath(pathList);
				if(blocks.size() > 0) {
					addTriples(tBlock, blocks);
				}
			}
		} if (tBlock.jjtGetNumChildren() > 2) {
			pathList = (SimpleNode) tBlock.jjtGetChild(2);
			if (pathList.id == 75 
					|| pathList.id == 74) {
				expandShortcutObject(tBlock);
			} else if (pathList.id == 62 
					|| pathList.id == 61) {
				// object list (path)
				blocks = expandObjectListPath(pathList);
				if(blocks.size() > 0) {
					addTriples(tBlock, blocks);
				}
			}
		}
	}
	
	/**
	 * Afterwards tBlock holds the expanded list (generated subject plus its properties). Any
	 * former children from index 1 on move into a trailing block whose subject is a fresh atom
	 * with the same blank-node name.
	 */
	private void expandShortcutSubject(ASTTriplesBlock tBlock) throws RDFException {
		// in the event that the triples block has subsequent triples, we need to make them last child when we re-org
		
		ASTTriplesBlock bprop = expandBNPLP((SimpleNode)tBlock.jjtGetChild(0));
		ASTTriplesBlock pend = null;
		int tChildren = tBlock.jjtGetNumChildren(); //number of children of tBlock
		
		// move subsequent nodes into a new trailing block
		if (tChildren > 1) {
			pend = new ASTTriplesBlock(tBlock.parser, 47);
			pend.jjtSetInitCapacity(tChildren);
			
			// the new block's subject is the generated blank node
			ASTTripleAtom vorTerm = new ASTTripleAtom(73);
			vorTerm.type = 11;
			vorTerm.name = ((ASTTripleAtom) bprop.jjtGetChild(0)).name;
			pend.jjtAddChild(vorTerm, 0);
			pend.jjtGetChild(0).jjtSetParent(pend);
			
			for (int i = 1; i < tChildren; i++) {
				pend.jjtAddChild(tBlock.jjtGetChild(i), i);
				pend.jjtGetChild(i).jjtSetParent(pend);
			}
		}
			
		// remove children
		for (int i =  tChildren - 1; i >= 0; i--) {
			// Children are removed from last to first so that the remaining indices stay valid.
			tBlock.jjtRemoveChild(i);
		}
		
		// attach in new order, expanded version first
		int bChildren = bprop.jjtGetNumChildren(); //number of children of Block Node Property List after expand
		int i;
		for (i = 0; i < bChildren; i++) {
			tBlock.jjtAddChild(bprop.jjtGetChild(i), i);
			tBlock.jjtGetChild(i).jjtSetParent(tBlock);
		}
		
		if (tChildren > 1) {
			tBlock.jjtAddChild(pend, i);
			tBlock.jjtGetChild(i).jjtSetParent(tBlock);
		}
	}	
	
	/**
	 * The object at index 2 is replaced by a blank-node reference, and the expanded block goes to
	 * index 3. A former child 3 is first re-hung at the end of that block so it stays last.
	 */
	private void expandShortcutObject(ASTTriplesBlock tBlock) throws RDFException {
		ASTTriplesBlock bprop = expandBNPLP((SimpleNode)tBlock.jjtGetChild(2));
		int bChildren = bprop.jjtGetNumChildren(); //number of children of Block Node Property List after expand
		
		if (tBlock.jjtGetNumChildren() > 3) {
			// attach the trailing child of tBlock to the expanded block first
			bprop.jjtAddChild(tBlock.jjtGetChild(3), bChildren);
			bprop.jjtGetChild(bChildren).jjtSetParent(bprop);
		}
		
		// now detach all of tblock's children except for subject and predicate
		for (int i =  tBlock.jjtGetNumChildren() - 1; i >= 2; i--) {
			tBlock.jjtRemoveChild(i);
		}
		
		// attach in new order, expanded version second
		ASTTripleAtom vorTerm = new ASTTripleAtom(73);
		vorTerm.type = 11;
		vorTerm.name = ((ASTTripleAtom) bprop.jjtGetChild(0)).name;
		
		tBlock.jjtAddChild(vorTerm, 2);
		tBlock.jjtGetChild(2).jjtSetParent(tBlock);
		
		// the expanded block follows the new object
		tBlock.jjtAddChild(bprop, 3);
		tBlock.jjtGetChild(3).jjtSetParent(tBlock);
	}
	
	private List<ASTTriplesBlock> expandPropertyListNotEmptyPath(SimpleNode plpne) throws RDFException {
		List<ASTTriplesBlock> blocks = new ArrayList<ASTTriplesBlock>();
		// Children alternate verb and object, so objects sit at odd indices. For example, 4
		// children give objects at 1 and 3, and an odd trailing child is not visited.
		int ne = plpne.jjtGetNumChildren()/2; //get number of verb / object pairs
	
		List<ASTTriplesBlock> bprops;
		// children alternate between verb and object
		for (int i = 0; i < ne; i++) {
			int index = 2 * i + 1;
			SimpleNode node = (SimpleNode) plpne.jjtGetChild(index); //skip verb, get object part of the pair
			if (node.id == 75
					|| node.id == 74) {
				ASTTriplesBlock bnode = expandBNPLP(node);
				blocks.add(bnode);
				// replace the nested list with a reference to its new blank node
				ASTTripleAtom vorTerm = new ASTTripleAtom(73);
				vorTerm.type = 11;
				vorTerm.name = ((ASTTripleAtom) bnode.jjtGetChild(0)).name;
				// A new atom is created rather than reusing the block's subject node, because a
				// node has only one parent.
				plpne.jjtAddChild(vorTerm, index);
				plpne.jjtGetChild(index).jjtSetParent(plpne);
			} else if (node.id == 62
					|| node.id == 61) {
				bprops = expandObjectListPath(node);
				if (bprops.size() > 0) {
					blocks.addAll(bprops);
				}
			}
		}
			
		return blocks; // list of only the new triple blocks
	}
			
	private List<ASTTriplesBlock> expandObjectListPath(SimpleNode olp) throws RDFException {
		List<ASTTriplesBlock> blocks = new ArrayList<ASTTriplesBlock>();
		int cn = olp.jjtGetNumChildren(); //get number of nested objects
	
		ASTTriplesBlock blist;
		
		for (int i = 0; i < cn; i++) {
			SimpleNode chNode = (SimpleNode) olp.jjtGetChild(i);
			if (chNode.id == 75
					|| chNode.id == 74) {
				blist = expandBNPLP(chNode);
				blocks.add(blist);
				// replace the nested list with a reference to its new blank node
				ASTTripleAtom vorTerm = new ASTTripleAtom(73);
				vorTerm.type = 11;
				vorTerm.name = ((ASTTripleAtom) blist.jjtGetChild(0)).name;
				olp.jjtAddChild(vorTerm, i);
				olp.jjtGetChild(i).jjtSetParent(olp);
			}
		}
				
		return blocks;
	}
	
	/**
	 * Requires a non-empty list. Links tBlock → first new block → next → ... → last, and a
	 * pre-existing trailing block of tBlock is moved under the last new block. For example, with
	 * blocks A, B and tail T you get tBlock→A→B→T.
	 */
	private void addTriples(ASTTriplesBlock tBlock, List<ASTTriplesBlock> btriples) {
		int tnum = tBlock.jjtGetNumChildren() - 1;  //subtract one for index offset
		SimpleNode tlast = (SimpleNode) tBlock.jjtGetChild(tnum);
		
		if (tlast.id == 47) {
			addLastChild(btriples.get(btriples.size() - 1), tlast); //add preexisting final triple to pb bottom
			tBlock.jjtRemoveChild(tnum); // remove final triple
		} 
		
		//finally add the first blank node from newly expanded property list (recursively contains either next or terminal)
		addLastChild(tBlock, btriples.get(0));
		
		int len = btriples.size();
		for (int i = 0; i < len; i++) {
			if (i < len - 1) {
				addLastChild(btriples.get(i), btriples.get(i+1));
			} 
		}
	}
	
	private void addLastChild(SimpleNode parent, SimpleNode child) {
		parent.jjtAddChild(child, parent.jjtGetNumChildren());
		child.jjtSetParent(parent);
	}
	
	private ASTTriplesBlock expandBNPLP(SimpleNode bnlp) throws RDFException {
		// ensure that blank nodes do not occur inside SERVICE blocks.
		if (hasAncestorType( bnlp, 52) ) {
			// Fails the whole query when the list lies anywhere under a node of type 52.
			throw new RDFException("Use of blank nodes inside SERVICE is not allowed");
		}
		
		ASTTripleAtom subject = new ASTTripleAtom(73);
		subject.type = 11;
		newBlankNodes++;
		// A random UUID makes the label unique across expansions and queries.
		subject.name = "_:bn" + UUID.randomUUID().toString();

		int bchildren = bnlp.jjtGetNumChildren(); 
		
		ASTTriplesBlock tb = new ASTTriplesBlock((bnlp).parser,
				  47);
		
		// set the capacity of the node so that it can hold all the children that we want to add 
		tb.jjtSetInitCapacity(1+bchildren);

		// Child 0 is the generated subject, and the list's children follow, shifted by one.
		tb.jjtAddChild(subject, 0);
		tb.jjtGetChild(0).jjtSetParent(tb);
		
		for (int i = 0; i < bchildren; i++) {
			tb.jjtAddChild(bnlp.jjtGetChild(i), i+1);
			tb.jjtGetChild(i+1).jjtSetParent(tb);
		}
		
		return tb;
	}
	
	/**
	 * The check starts at the parent, so the node's own type is not tested. A root node returns
	 * false.
	 */
	public static boolean hasAncestorType( Node aNode, int aType) {
		 Node parent = aNode.jjtGetParent();
		 
		 while (parent != null) {
			 if (((SimpleNode)parent).id == aType) {
				 return true;
			 }
			 parent = parent.jjtGetParent();
		 }
		 
		 return false;
	}
}
