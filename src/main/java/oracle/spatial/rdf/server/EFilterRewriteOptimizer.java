package oracle.spatial.rdf.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTBuiltInCall;
import oracle.spatial.rdf.server.parser.sparql.ASTEFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTFilter;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTGraphPatternNotTriples;
import oracle.spatial.rdf.server.parser.sparql.ASTGroupGraphPattern;
import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.ASTTriplesBlock;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * Rewrites each EFILTER on a triple into a GRAPH pattern over a fresh graph variable, with the
 * atoms used in the filter bound through extra triples on that graph.
 */
public class EFilterRewriteOptimizer implements SparqlQueryOptimizer {
  @Override
  public Node optimizeQuery(Node n) throws RDFException, ParseException {
    boolean changed = false;
    // Shared across passes so every G$n and V$m name is unique in the query; e.g. a first rewrite
    // with two filter atoms uses G$0, V$1 and V$2, and the next starts at G$3.
    int currentGPId[] = new int[1];
    currentGPId[0] = 0;
    /* Process and rewrite any EFILTER subclauses */
    changed = transformSingleEFilter(n, currentGPId);
    // Each pass rewrites at most one EFILTER and then restarts from the root, because a rewrite
    // rebuilds the child arrays being walked.
    while (changed) {
      changed =  transformSingleEFilter(n, currentGPId);
    }
    
    return n;
  }
  
  private boolean transformSingleEFilter(Node n, int currentGPId[]) throws RDFException {
    ASTGroupGraphPattern currentGGP = null;
    boolean changed = false;
    
    Queue<Node> ggps = new LinkedList<Node>();
    ggps.offer(n);
  
    // Breadth-first over the whole tree, stopping at the first change.
    while (!changed && !ggps.isEmpty()) {
      Node current = ggps.remove();
      /* Check the node */
      if (((SimpleNode)current).id == 48) {
        /* Process the node */        
        int c = current.jjtGetNumChildren();
        for (int i = 0; !changed && i < c; i++) {
          currentGGP = (ASTGroupGraphPattern)current;
          // The child's position lets rewriteEFilter split this GGP's children around it.
          changed = rewriteEFilter(currentGGP, current.jjtGetChild(i), i, currentGPId);
        }
      }
      /* If we have not invoked process on this node, process children */
      if (!changed) {
        // Nested GGPs are queued here, so each one is later searched with its own child positions.
        for (int i = 0; i < current.jjtGetNumChildren(); i ++) {
          ggps.offer(current.jjtGetChild(i));        
        }
      }
    }
    return changed;
  }
  
  /*
   *  rewriteEFilter rewrites the first rewritable EFILTER triples block found under current
   */
  private boolean rewriteEFilter(ASTGroupGraphPattern currentGGP, Node current, int current_pos, int currentGPId[]) throws RDFException { 
    SimpleNode parent = null;
    ASTGraphPatternNotTriples gpntToAdd;
    boolean fourthChild = false;
    boolean isEFilter = false;
    ASTTriplesBlock currentEFilterChild = null;
    
    Queue<Node> triplesBlocks = new LinkedList<Node>();
    
    triplesBlocks.offer(current);
    while (!isEFilter && !triplesBlocks.isEmpty()) {
      Node currentNode = triplesBlocks.remove();
      if (OptimizerUtils.isRewritableEFilterTB(currentNode)) {
        /* Found the rewritable filter node; pick it up and perform our transformation */
        isEFilter = true;
        currentEFilterChild = (ASTTriplesBlock)currentNode;
        /* Check that EFilter triples block doesn't occur inside edges */
        if (OptimizerUtils.hasAncestorType(currentEFilterChild, 51)) {
          throw new RDFException("EFILTER clauses are not supported inside EDGE clauses");
        }
      }
      /* If currentNode is not a GGP, add its children to the queue */
      if (!(((SimpleNode)currentNode).id == 48)) {
        // Nested GGPs are not entered here; the outer walk reaches them itself.
        for (int i = 0; i < currentNode.jjtGetNumChildren(); i++) {
          triplesBlocks.offer(currentNode.jjtGetChild(i));
        }
      }
    }
    
    if (isEFilter) {
      // Only a subject atom, a predicate node of id 67 or 64, and an object atom are rewritten.
      if (!((((SimpleNode)currentEFilterChild.jjtGetChild(0)).id == 73) &&
        (((((SimpleNode)currentEFilterChild.jjtGetChild(1)).id == 67) || 
         (((SimpleNode)currentEFilterChild.jjtGetChild(1)).id == 64))) &&
        (((SimpleNode)currentEFilterChild.jjtGetChild(2)).id == 73))) {
        return false;
      }
      
      gpntToAdd = buildEFilterGPNT((ASTTripleAtom)currentEFilterChild.jjtGetChild(0),
                                   (SimpleNode)currentEFilterChild.jjtGetChild(1),
                                   (ASTTripleAtom)currentEFilterChild.jjtGetChild(2),
                                   currentGPId);
      
      /* Remember whether the EFilter has a fourth child */
      if (currentEFilterChild.jjtGetNumChildren() == 4) {
        // Child 3 of a triples block is the chained block holding the triples that follow it; it
        // must be kept once this block is detached.
        fourthChild = true;
      }
       parent = (SimpleNode)currentEFilterChild.jjtGetParent();
      // parent can be a triples block or a GGP
      
      if (parent.id == 47) {
        // remove the EFilter (fourth child) from the parent TB 
        parent.jjtRemoveChild(3);
        
        // Insert new GRAPH clause after the child
        Node[] previousGGPChildren = new Node[current_pos + 1];
        // The block at current_pos keeps the triples ahead of the EFILTER, so it stays and the new
        // pattern goes after it; e.g. children [A, B, C] at position 1 become [A, B, GPNT, rest,
        // C].
        Node[] followingGGPChildren = new Node[currentGGP.jjtGetNumChildren() - (current_pos+1)];
        
        // GGP is broken in previous children and following children (relative to the child position)
        for (int j = 0; j < current_pos+1; j++){
          // Children are saved before jjtSetInitCapacity because all of them are re-added from
          // index 0.
          previousGGPChildren[j] = currentGGP.jjtGetChild(j);
        }
        int k = 0;
        for(int j=current_pos + 1; j < currentGGP.jjtGetNumChildren(); j++) {
          followingGGPChildren[k++] = currentGGP.jjtGetChild(j);
        }
        // Rebuild the GGP children:
        // size current ggp children + rewritten node + fourth child of the EFilter (if any)
        int previousGGPChildernSize = currentGGP.jjtGetNumChildren();
        // E.g. 3 children plus a chained rest give 5.
        currentGGP.jjtSetInitCapacity(previousGGPChildernSize + ((fourthChild)? 2 : 1));
        // copy original previous children
        for (int j = 0; j < previousGGPChildren.length; j++) {
          currentGGP.jjtAddChild(previousGGPChildren[j], j);        
        }
        // gpnt (EFilter rewrite)
        currentGGP.jjtAddChild(gpntToAdd, previousGGPChildren.length);
        gpntToAdd.jjtSetParent(currentGGP);
        
        // Reattach original fourth child of the EFilter (if any)
        k=previousGGPChildren.length + 1;
        if (fourthChild) {
          Node otherNode = currentEFilterChild.jjtGetChild(3);
          currentGGP.jjtAddChild(otherNode, k++);
          otherNode.jjtSetParent(currentGGP);
        }
        
        // copy original following children
        int childrenOffset = k;
        for (int j = 0; j < followingGGPChildren.length; j++) {
            currentGGP.jjtAddChild(followingGGPChildren[j], childrenOffset+j);
        }
      } else if (parent.id == 48) {
        // The EFilter block is replaced by the new GRAPH clause
        Node[] previousGGPChildren = new Node[current_pos];
        // Here the child at current_pos is the EFILTER block itself and is dropped: [A, X, C]
        // becomes [A, GPNT, rest, C].
        Node[] followingGGPChildren = new Node[currentGGP.jjtGetNumChildren() - (current_pos+1)];
        
        for (int j = 0; j < current_pos; j++){
          previousGGPChildren[j] = currentGGP.jjtGetChild(j);
        }
        int k = 0;
        for(int j=current_pos + 1; j < currentGGP.jjtGetNumChildren(); j++) {
          followingGGPChildren[k++] = currentGGP.jjtGetChild(j);
        }
        // Rebuild the GGP children:
        // size current ggp children + fourth child of the EFilter (if any)
        int newGGPChildrenSize = currentGGP.jjtGetNumChildren() + ((fourthChild)? 1 : 0);
        // One child is replaced, so the count grows only by the chained rest.
        currentGGP.jjtSetInitCapacity(newGGPChildrenSize);
        // copy original previous children
        for (int j = 0; j < previousGGPChildren.length; j++) {
          currentGGP.jjtAddChild(previousGGPChildren[j], j);        
        }
        // gpnt (EFilter rewrite)
        currentGGP.jjtAddChild(gpntToAdd, previousGGPChildren.length);
        gpntToAdd.jjtSetParent(currentGGP);
        
        // Reattach original fourth child of the EFilter (if any)
        k=previousGGPChildren.length + 1;
        if (fourthChild) {
          Node otherNode = currentEFilterChild.jjtGetChild(3);
          currentGGP.jjtAddChild(otherNode, k++);
          otherNode.jjtSetParent(currentGGP);
        }
        
        // copy original following children
        int childrenOffset = k;
        for (int j = 0; j < followingGGPChildren.length; j++) {
            currentGGP.jjtAddChild(followingGGPChildren[j], childrenOffset+j);
        }
      }
      return true;
    }  
    return false;
  }
  
  /**
   * Moves l, the predicate's atom and r into the new triples block rather than cloning them. Uses
   * one id for the graph variable and one per distinct filter atom.
   */
  private ASTGraphPatternNotTriples buildEFilterGPNT(ASTTripleAtom l, SimpleNode e, ASTTripleAtom r, int currentId[]) 
      throws RDFException {
    ASTGraphPatternNotTriples gpnt = new ASTGraphPatternNotTriples(49);
    // new structure :
    // GPNT
    //    GRAPH ?G$n
    //        GGP
    //            TB: l p r, followed by nested TBs ?G$n <atom> ?V$m for each replaced filter atom
    //            GPNT
    //                FILTER
    ASTGraphGraphPattern g = new ASTGraphGraphPattern(51);
    gpnt.jjtAddChild(g, 0);
    g.jjtSetParent(gpnt);
    // named graph variable
    ASTTripleAtom nodeGraph = new ASTTripleAtom(73);
    nodeGraph.type = 0;
    nodeGraph.name = "G$" + currentId[0];
    currentId[0]++;
    g.jjtAddChild(nodeGraph, 0);
    nodeGraph.jjtSetParent(g);
    // GGP
    ASTGroupGraphPattern nodeGGP = new ASTGroupGraphPattern(48);
    g.jjtAddChild(nodeGGP, 1);
    nodeGGP.jjtSetParent(g);
    // TB
    ASTTriplesBlock tb = new ASTTriplesBlock(47);
    tb.jjtAddChild(l, 0);
    l.jjtSetParent(tb);
    
    if (e.jjtGetNumChildren() != 2) {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected number of children under predicate");
    }
    if (((SimpleNode)e.jjtGetChild(0)).id == 73 || ((SimpleNode)e.jjtGetChild(1)).id == 57){
      ASTTripleAtom dstAtom = (ASTTripleAtom)e.jjtGetChild(0);
      // Child 0 of the predicate node is the atom used as predicate; child 1 is the EFILTER.
      tb.jjtAddChild(dstAtom, 1);
      dstAtom.jjtSetParent(tb);
      tb.jjtAddChild(r, 2);
      r.jjtSetParent(tb);     
    } else {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected node type under predicate");
    }
    
    nodeGGP.jjtAddChild(tb, 0);
    tb.jjtSetParent(nodeGGP);
    /* Add the filter*/
    ASTEFilter filter = (ASTEFilter)e.jjtGetChild(1);
    /* It should contain exactly 1 node */
    if (filter.jjtGetNumChildren() != 1) {
      throw new RDFException("EFilterRewriteOptimizer: Unexpected number of children under ASTEFilter");
    }
    ASTFilter filterCopy = new ASTFilter(56);
    Node filterChild = filter.jjtGetChild(0);
    filterCopy.jjtAddChild(filterChild, 0);
    filterChild.jjtSetParent(filterCopy);
    /* Replace the EFilter under the predicate with the new filter */
    e.jjtAddChild(filterCopy, 1);
    filterCopy.jjtSetParent(e);
    /* Replace the referenced atoms of the filter by fresh variables */
    Set<String> filterPredicates = getFilterPredicates(filterCopy);
    // The set holds no duplicates, so an atom used twice in the filter maps to one fresh variable.
    Map<String,String> replacements = new HashMap<String,String>();
    for (String s : filterPredicates) {
      replacements.put(s, "V$" + currentId[0]);
      currentId[0]++;
    }
    updateFilterPredicates(filterCopy, replacements);
    /* Add additional constraints to the TB for each element in the replacements map */
    /* Update the tb variable with the new base */
    ASTTriplesBlock bodyTB = tb;
    // One block ?G$n <atom> ?V$m per replaced atom, in HashMap order, each chained at index 3 of
    // the one before; for instance atoms a and b under G$0 can give ?G$0 a ?V$1 and ?G$0 b ?V$2.
    // With no atoms the block holds only l, the predicate and r.
    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      ASTTriplesBlock nestedTB = new ASTTriplesBlock(47);
      // Each chained block gets its own copy of the graph variable node.
      Node nested_nodeGraph = nodeGraph.cloneNode();
      ASTTripleAtom factVar = new ASTTripleAtom(73);
      factVar.type = 1;
      factVar.name = entry.getKey(); 
      ASTTripleAtom existVar = new ASTTripleAtom(73);
      existVar.type = 0;
      existVar.name = entry.getValue();
      nestedTB.jjtAddChild(nested_nodeGraph, 0);
      nested_nodeGraph.jjtSetParent(nestedTB);
      nestedTB.jjtAddChild(factVar, 1);
      factVar.jjtSetParent(nestedTB);
      nestedTB.jjtAddChild(existVar, 2);
      existVar.jjtSetParent(nestedTB);
      bodyTB.jjtAddChild(nestedTB, 3);
      nestedTB.jjtSetParent(bodyTB);
      bodyTB = nestedTB;
    }
    
    ASTGraphPatternNotTriples ggpnt = new ASTGraphPatternNotTriples(49);
    nodeGGP.jjtAddChild(ggpnt, 1);
    ggpnt.jjtSetParent(nodeGGP);
    ggpnt.jjtAddChild(filterCopy, 0);
    filterCopy.jjtSetParent(ggpnt);
    return gpnt;
  }
  
  /**
   * Collects the names of type 1 atoms in the filter. It must skip the same children as
   * updateFilterPredicates, since an atom rewritten there but not collected here would get a null
   * name.
   */
  private Set<String> getFilterPredicates(ASTFilter filterCopy) throws RDFException { 
    Set<String> existingVars = new HashSet<String>();
    Queue<Node> nodes = new LinkedList<Node>();
    nodes.offer(filterCopy);
    SimpleNode current = null;
    SimpleNode rand = null;
    SimpleNode randMax = null;
    SimpleNode randMin = null;
    
    while(!nodes.isEmpty()) {
      current = (SimpleNode)nodes.remove();
      switch (current.id) {
        case 58:
        case 90:
          /* Skip the first child */
          for (int i = 1; i < current.jjtGetNumChildren(); i++) {
            nodes.offer(current.jjtGetChild(i));
          }
          break;
        case 73:
          ASTTripleAtom casted = (ASTTripleAtom)current;
          if (casted.type == 1) {
            existingVars.add(casted.name);
          }
          break;
        case 88:
          ASTBuiltInCall c = (ASTBuiltInCall)current;
          if (c.name.equals("EXISTS") || c.name.equals("NOT EXISTS")) {
            throw new RDFException("EXISTS statements are not supported inside EFILTER clauses");
          }
        // Built-in calls other than EXISTS and NOT EXISTS fall through to here, so their children
        // are searched as well.
        default:
          /* Push all children */
          for (int i = 0; i < current.jjtGetNumChildren(); i++) {
            nodes.offer(current.jjtGetChild(i));
          }
      }
    } 
    return existingVars;
  }

  
  private void updateFilterPredicates(ASTFilter filterCopy, Map<String, String> replacements) throws RDFException {
    Queue<Node> nodes = new LinkedList<Node>();
    nodes.offer(filterCopy);
    SimpleNode current = null;
    SimpleNode rand = null;
    SimpleNode randMax = null;
    SimpleNode randMin = null;
    
    while(!nodes.isEmpty()) {
      current = (SimpleNode)nodes.remove();
      switch (current.id) {
        case 58:
        case 90:
          /* Skip the first child */
          for (int i = 1; i < current.jjtGetNumChildren(); i++) {
            nodes.offer(current.jjtGetChild(i));
          }
          break;
        case 73:
          ASTTripleAtom casted = (ASTTripleAtom)current;
          if (casted.type == 1) {
            casted.type = 0;
            casted.name = replacements.get(casted.name);
          } 
          break;
        default:
          /* Push all children */
          for (int i = 0; i < current.jjtGetNumChildren(); i++) {
            nodes.offer(current.jjtGetChild(i));
          }
      }
    }
  }
}
