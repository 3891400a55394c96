/*
 * Walks a SPARQL parse tree and rewrites each triples block node that carries a Turtle-style
 * predicate or object list into a chain of triples blocks holding one subject, predicate and
 * object each. optimizeQuery hands the tree to expandAST, which recurses until it meets a node
 * with id 47 and passes it to expandTriplesBlock. That method reads children by position, builds
 * the new blocks through expandPropertyList and expandObjectList, and splices them into the tree.
 * Each new block becomes child 3 of the one before it, and any trailing block is expanded
 * recursively afterwards.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Expands Turtle-style predicate and object lists in the triples blocks of a SPARQL AST
 * into a chain of triples blocks holding one triple each.
 */
public class TurtleExpandOptimizer implements SparqlQueryOptimizer {

    @Override
    public Node optimizeQuery(Node ast) throws RDFException, ParseException {
    	// The tree is changed in place, so the node returned is the same root that was passed in.
    	expandAST(ast);
    	return ast;
    }
    
    private void expandAST(Node e) throws ParseException {
    	// 47: triples block node
    	if (  ((SimpleNode)e).id == 47 ) {
    		// Recursion stops here: children of a triples block are not walked by expandAST, and
    		// chained blocks are reached through the remainder handling instead.
    		expandTriplesBlock((ASTTriplesBlock)e);
    	} else {
    		for ( int i = 0; i < e.jjtGetNumChildren(); i++ ) {
    			expandAST(e.jjtGetChild(i));
    		}
    	}
    }
    
    private void expandTriplesBlock( ASTTriplesBlock tBlock ) throws ParseException {
    	// tBlock is a block of the form s [ p o ] ...
		List<ASTTriplesBlock> newBlocks = new ArrayList<ASTTriplesBlock>(); 
			ASTTripleAtom subj;
			Node pred = null;
			ASTTriplesBlock remainder = null;
			boolean didExpansion = false;
			// subject parsing: <s1>, 73: triple atom node
			if ( ((SimpleNode)(tBlock.jjtGetChild(0))).id != 73 ) {
				throw new ParseException("Unexpected child type in subject position of ASTTriplesBlock");
			} else {
				// The subject is cloned here and cloned again for every generated block, so no two
				// blocks share a subject node.
				subj = (ASTTripleAtom) (((SimpleNode)(tBlock.jjtGetChild(0))).cloneNode());
			}
			// predicate parsing, either single <p1>...<pn> sequence, or a list to expand
			if ( tBlock.jjtGetNumChildren() > 1 ) {
				if ( ((SimpleNode)(tBlock.jjtGetChild(1))).id == 63 || 
					 ((SimpleNode)(tBlock.jjtGetChild(1))).id == 60 ) {
					// Children with id 63 or 60 hold alternating predicates and objects, so the
					// property list yields complete triples on its own and pred stays null.
					newBlocks.addAll( expandPropertyList(subj, (SimpleNode)(tBlock.jjtGetChild(1))) );
					didExpansion = true;
				} else {
					// either single atom or simple node group - process as a single pred or pred group
					pred = ((SimpleNode)(tBlock.jjtGetChild(1))).cloneSubTree();
				}
				// check object list for expansion
				if ( tBlock.jjtGetNumChildren() > 2 ) {
					if ( ((SimpleNode)(tBlock.jjtGetChild(2))).id == 62 || 
						 ((SimpleNode)(tBlock.jjtGetChild(2))).id == 61 ) {
						newBlocks.addAll( expandObjectList( subj, pred, (SimpleNode)(tBlock.jjtGetChild(2)) ) );
						didExpansion = true;
					} else if ( ((SimpleNode)(tBlock.jjtGetChild(2))).id == 47 ) {
						// A triples block in the object position is the next block in the
						// sequence, not an object, so it is kept as the remainder.
						remainder = (ASTTriplesBlock)((SimpleNode)(tBlock.jjtGetChild(2)));
					} else if ( ((SimpleNode)(tBlock.jjtGetChild(2))).id == 73 ) {
						// a single object atom needs no expansion
					} else {
						throw new ParseException("Unexpected child type in object position of ASTTriplesBlock");
					}
				}
				if ( tBlock.jjtGetNumChildren() > 3 ) {
					if ( ((SimpleNode)(tBlock.jjtGetChild(3))).id == 47 ) {
						remainder = (ASTTriplesBlock)((SimpleNode)(tBlock.jjtGetChild(3)));
					} else {
						throw new ParseException("Unexpected child type in fourth position of ASTTriplesBlock");
					}
				}
			} else {
				// A block with only a subject child is rejected.
				throw new ParseException("Unexpected number of children under ASTTriplesBlock");
			}
			if ( didExpansion ) {
				// the first expanded triple replaces the children of tBlock, the rest are chained below it
				tBlock.children = null;
				ASTTriplesBlock firstBlock = newBlocks.get(0);
				// Capacity 3 covers a single triple; 4 leaves room for the link to the next block
				// in slot 3.
				tBlock.jjtSetInitCapacity(newBlocks.size() == 1 ? 3 : 4);
				tBlock.jjtAddChild( firstBlock.jjtGetChild(0), 0 );
				tBlock.jjtGetChild(0).jjtSetParent(tBlock);
				tBlock.jjtAddChild( firstBlock.jjtGetChild(1), 1 );
				tBlock.jjtGetChild(1).jjtSetParent(tBlock);
				tBlock.jjtAddChild( firstBlock.jjtGetChild(2), 2 );
				tBlock.jjtGetChild(2).jjtSetParent(tBlock);
				ASTTriplesBlock lastBlock = tBlock;
				for ( int k = 1; k < newBlocks.size(); k++ ) {
					ASTTriplesBlock nextBlock = newBlocks.get(k);
					lastBlock.jjtAddChild( nextBlock, 3 );
					nextBlock.jjtSetParent(lastBlock);
					lastBlock = nextBlock;
				}
				if ( remainder != null ) {
					lastBlock.jjtAddChild(remainder, 3);
					remainder.jjtSetParent(lastBlock);
				}
			}
			// expand the remainder, if any
			if ( remainder != null ) {
				// This runs whether or not an expansion happened, so every block further down the
				// original chain is also processed.
				expandTriplesBlock(remainder);
			}
	}
    
    /**
     * Children at even indexes are predicates and each following odd index is their object or
     * object list. For example, p1 o1 p2 (o2, o3) yields s p1 o1, s p2 o2 and s p2 o3 in that
     * order.
     */
    private List<ASTTriplesBlock> expandPropertyList(ASTTripleAtom subj, SimpleNode propertyList) throws ParseException {
    	List<ASTTriplesBlock> expandedList = new ArrayList<ASTTriplesBlock>();
		Node pred = null;
		for ( int i = 0; i < propertyList.jjtGetNumChildren(); i++ ) {
			if ( i % 2 == 0 ) {
				pred = propertyList.jjtGetChild(i);
			} else {
				// object list or single object atom
				if ( ((SimpleNode)(propertyList.jjtGetChild(i))).id == 62 || 
					 ((SimpleNode)(propertyList.jjtGetChild(i))).id == 61 ) {
					expandedList.addAll( expandObjectList(subj, pred, (SimpleNode)(propertyList.jjtGetChild(i))) );
				} else if ( ((SimpleNode)(propertyList.jjtGetChild(i))).id == 73 ) {
					ASTTriplesBlock nb = new ASTTriplesBlock( subj.parser, 47 );
				    nb.jjtSetInitCapacity(3);
				    nb.jjtAddChild( subj.cloneNode(), 0 );
				    nb.jjtGetChild(0).jjtSetParent(nb);
				    nb.jjtAddChild( pred.cloneSubTree(), 1 );
				    nb.jjtGetChild(1).jjtSetParent(nb);
				    // The predicate subtree and the object are cloned, so the new block does not
				    // take nodes away from the property list.
				    nb.jjtAddChild( propertyList.jjtGetChild(i).cloneNode(), 2 );
				    nb.jjtGetChild(2).jjtSetParent(nb);
				    expandedList.add(nb);
				} else {
					// The exception names the node type of the unexpected child, looked up by its
					// id.
					throw new ParseException("Unexpected child type under " + sparqlParseTreeConstants.jjtNodeName[((SimpleNode)(propertyList.jjtGetChild(i))).id]);
				}
			}
		}
    	
    	return expandedList;
    }
    
    private List<ASTTriplesBlock> expandObjectList(ASTTripleAtom subj, Node pred, SimpleNode objList) throws ParseException {
    	List<ASTTriplesBlock> expandedList = new ArrayList<ASTTriplesBlock>();
		for ( int i = 0; i < objList.jjtGetNumChildren(); i++ ) {
			// object list: {o_1 , o_2 , ... , o_n} - all translate to {[<s>, <p>, o_1][<s>, <p>, o_2]...[<s>, <p>, o_n]}
			ASTTripleAtom objectAtom;
			// Only triple atoms are accepted as list entries; any other child stops the expansion
			// with a ParseException.
			if ( ((SimpleNode)(objList.jjtGetChild(i))).id == 73 ) {
				objectAtom = (ASTTripleAtom)objList.jjtGetChild(i);
			} else {
				throw new ParseException("Unexpected child type under " + sparqlParseTreeConstants.jjtNodeName[((SimpleNode)(objList.jjtGetChild(i))).id]);
			}
			// Each new block is created with id 47 and the subject's parser, so later passes see
			// it as an ordinary triples block.
			ASTTriplesBlock nb = new ASTTriplesBlock( subj.parser, 47 );
		    nb.jjtSetInitCapacity(3);
		    nb.jjtAddChild( subj.cloneNode(), 0 );
		    nb.jjtGetChild(0).jjtSetParent(nb);
		    nb.jjtAddChild( pred.cloneSubTree(), 1 );
		    nb.jjtGetChild(1).jjtSetParent(nb);
		    nb.jjtAddChild( objectAtom.cloneNode(), 2 );
		    nb.jjtGetChild(2).jjtSetParent(nb);
		    expandedList.add(nb);
		}
		return expandedList;
    }
}
