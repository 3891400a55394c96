package oracle.spatial.geometry;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.PriorityQueue;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * <p>Abstract base class for R-Tree implementations in this package, defining 
 * the type T, the search of the tree and common tree walking and searches.
 * No mutator operations (add, remove, etc.) are provided.
 * </p>
 * <p>There are three types of search defined for R-Trees.
 * <ol>
 * <li>A boolean predicate is applied to each {@link Mer} which defines the space
 * of an R-Tree node. The predicate is applied to all child nodes, and when working
 * on a leaf, the predicate is applied to the data items' {@link Mer}s. A stream
 * of all nodes matching the predicate is returned. These searches are unordered.
 * <li>A Comparator is applied to the child array members or the data in leaf nodes.
 * The items are returned in the order of the Comparator, using a priority queue
 * for the pending nodes and data.
 * <li>A function returning a double is applied to the child array members or the
 * data in leaf nodes. The returned double is the value by which the data is sorted.
 * Data valued -Infinity is returned at once, and nodes or data valued +Infinity
 * are skipped.
 * </ol>
 * <p>The sorted searches use {@link oracle.spatial.geometry.AbstractRTree.DFPriorityQueue},
 * a heap combined with a stack holding the current least items.
 * </p>
 * <p>Each search produces one item at a time, using
 * {@link java.util.Spliterators.AbstractSpliterator} as the starting point,
 * and is returned as a Java {@link java.util.stream.Stream Stream}.
 * </p>
 */

public abstract class AbstractRTree<T extends RNode> extends AbstractCollection<T>
implements RTreeInterface<T> {

	/** Debug flag, currently off. */
	private static final boolean DEBUG = false;
	/** Print about tree splits. */
	private static final boolean DEBUG_SPLITS = false;
	
	/** The counts of modifications. This is used for the fast fail optimization
	 * used in Java Collections inner classes so that iteration will fail with
	 * an exception if the underlying collection is modified during iteration.
	 * Not thread safe. */
	protected transient int modCount = 0;

	abstract protected Internal<T> getRoot();

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}
	
	//=============================================================================
	//= start of Iterators

	/**
	 * Return a stream of the node in this collection which match the
	 * {@link Mer} filter (predicate). Not sorted, fastest iterator of all.
	 */
	@Override
	public Stream<T> searchMer(Predicate<? super Mer> merFilter) {
		 if (isEmpty()) 
			 return Stream.empty();
		 Internal<T> root = getRoot();
		 // The root's own Mer is never tested; only its children, data or subtrees, are filtered.
		 return StreamSupport.stream(new TreeWalker<RNode>(
				 merFilter, root, 0, root.numChildren(), size()), false);
	}
	/** Walks the tree depth first, returning the data whose {@link Mer} passes
	 * the filter. Uses the path of internal nodes together with place and
	 * endPlace, the current and end child index at each depth.
	 * <p>A split hands the later half of the matching children at the shallowest
	 * level that has any to a new TreeWalker. If no level has such children, the
	 * walker descends into the current child before trying the next level.
	 * <p>A modification of the tree during the walk triggers a
	 * {@link ConcurrentModificationException}.
	 */
	protected class TreeWalker<Q extends RNode> extends Spliterators.AbstractSpliterator<T>{
		/** A copy of the modification count for the collection. */
		int expectedModCount;
		/** An estimated size for the result. */
		int estimatedSize;
		/** The predicated which will be applied to individual nodes
		 * for selection, or subclasses of Mer, to control the search. */
		Predicate<? super Mer> merFilter;

		/** The stack of internal nodes, path[0] being the starting node. */
		ArrayList<Internal<T>> path;
		/** The current depth in this walker instance. */
		int depth;
		/** The current child index of the node at each depth. */
		int [] place;
		/** The end child index (exclusive) of the node at each depth. */
		int [] endPlace;

		/** The initial values when this walker is started. */
		TreeWalker(Predicate<? super Mer> merFilter, 
				Internal<T> root, int start, int end, int estimatedSize) {
			super(estimatedSize, 0);
			this.path = new ArrayList<Internal<T>>();
			this.expectedModCount = AbstractRTree.this.modCount;
			this.place = new int[8];
			this.endPlace = new int[8];
			this.estimatedSize = estimatedSize;
			this.merFilter = merFilter;
			
			this.path.add(root);
			this.depth = 0;
			this.place[this.depth] = start;
			this.endPlace[this.depth] = end;
		}

		@Override
		public long estimateSize() {
			return this.estimatedSize;
		}

		@Override
		public Spliterator<T> trySplit() {
			if (this.expectedModCount != modCount)
				throw new ConcurrentModificationException();
			int nEst;
			// look for two points in this to keep and approximate the size
			for (int depth = 0; depth <= this.depth; depth++) {
				AbstractRTree.this.nodesVisited++;
				Internal<T> node = this.path.get(depth);
				int nInt = 0;
				// Only children after place are counted. The current child stays with this walker,
				// since it may already be partly walked.
				for (int cur = this.place[depth]+1; cur < this.endPlace[depth]; cur++) {
					if (this.merFilter.test(node.getMer(cur)))
						nInt++;
				}
				if (nInt > 0) {
					// Nodes at depth
					assert this.depth == this.path.size()-1;
					assert depth >= 0 && depth <= this.depth;
					// Worked example: place 2, end 10, and matching children at 4, 5, 7 and 9 give
					// nInt 4, nDel 2 and cLast 5. This walker keeps children up to 5, and the new
					// one takes 6 to 9. With nInt 1, nDel is 0 and cLast stays at place, so the
					// single match goes to the new walker.
					int nDel = nInt/2;
					assert nDel >= 0 && nDel < node.numChildren();
					int cLast = this.place[depth];
					int nInt2 = 0;
					for (int cur = this.place[depth]+1; nInt2<nDel; cur++) {
						if (this.merFilter.test(node.getMer(cur))) {
							cLast = cur;
							nInt2++;
						}
					}
					int endOld = this.endPlace[depth];
					// The new walker takes the rounded-up half: an estimate of 7 gives 4 away and
					// keeps 3.
					nEst = (this.estimatedSize+1)/2;
					this.estimatedSize -= nEst;
					this.endPlace[depth] = cLast+1;
					// The new walker's path starts at this node, so it never climbs above it.
					return new TreeWalker<T>(
						this.merFilter, node, cLast+1, endOld, nEst);
				} else if (depth == this.depth) {
					// At a leaf with no matches after place there is nothing to hand off.
					if (node.isLeaf())
						continue;
					Mer mer = node.getMer(this.place[this.depth]);
					// Descending leaves the same state tryAdvance reaches on entering this child,
					// so the two methods can be called in any order.
					if(this.merFilter.test(mer)) {
						// descend into the current child
						Internal<T> sub = node.getSubTree(this.place[this.depth]);
						path.add(sub);
						this.depth++;
						if (this.depth >= this.place.length) {
							this.place = Arrays.copyOf(this.place, 2*this.place.length);
							this.endPlace = Arrays.copyOf(this.endPlace, this.place.length);
						}
						this.place[this.depth] = 0;
						this.endPlace[this.depth] = this.path.get(this.depth).numChildren();
					}
				}
			}
			// No level found with children left to split off.
			return null;
		}

		@Override
		public boolean tryAdvance(Consumer<? super T> action) {
			if (this.expectedModCount != modCount)
				throw new ConcurrentModificationException();
			assert (this.depth < 0 && (this.path==null || this.path.size() == 0)) 
				|| this.depth==this.path.size()-1;
			while (this.depth >= 0) {
				Internal<T> node = this.path.get(this.depth);
				INNER: while (this.place[this.depth] < this.endPlace[this.depth]) {
					if(node.isLeaf()) {
						T data = node.getData(this.place[this.depth]);
						final int placeMe = this.place[this.depth];
						// place is advanced before the test, so that a return resumes at the next
						// item.
						this.place[this.depth]++;
						if (this.merFilter.test(data.getMer())) {
							action.accept(node.getData(placeMe));
							AbstractRTree.this.nodesReturned++;
							return true;
						}
						continue INNER;
					} else {
						// internal node
						Internal<T> sub = node.getSubTree(this.place[this.depth]);
						AbstractRTree.this.nodesVisited++;
						// The parent's place stays on this child while it is walked, and is
						// advanced when the level is popped.
						if (this.merFilter.test(sub.getMer())) {
							this.path.add(sub);
							this.depth++;
							// place and endPlace start with room for 8 levels and double when the
							// depth reaches their length.
							if (this.depth >= this.place.length) {
								this.place = Arrays.copyOf(this.place, 2*this.place.length);
								this.endPlace = Arrays.copyOf(this.endPlace, this.place.length);
							}
							this.place[this.depth] = 0;
							this.endPlace[this.depth] = sub.numChildren();
							node = sub;
							continue INNER;
						} else {
							this.place[this.depth]++;
							continue INNER;
						}
					}
				}
				this.path.remove(this.depth);
				this.depth--;
				if (this.depth >= 0) {
					this.place[this.depth]++;
				}
			}
			assert this.depth < 0;
			// depth stays -1, so later calls return false without touching the released fields.
			place = null;
			endPlace = null;
			path = null;
			return false;
		}
	}

	/**
	 * Return a stream of the elements in this collection, ordered according 
	 * to the provided Comparator, which is applied to the nodes as well as
	 * to the data.
	 */
	@Override
	public Stream<T> search(Comparator<? super RNode> compareFunc) {
		if (isEmpty()) 
			return Stream.<T>empty();
		final int expectedModCount = AbstractRTree.this.modCount;
		
		return StreamSupport.stream(new Spliterators.AbstractSpliterator<T>(size(), Spliterator.ORDERED) {
			// Priority queue with tie breaker
			DFPriorityQueue<PQItem> pq = new DFPriorityQueue<PQItem>((i0, i1) -> {
				// Distinct items never compare equal because their tie breakers differ, so among
				// items the comparator ranks equal, the one queued earlier comes first.
				final int compare = compareFunc.compare(i0.getNode(), i1.getNode());
				if (compare == 0) {
					return Integer.compare(i0.getTieBreaker(), i1.getTieBreaker());
				}
				return compare;
			});
			// When equal, tie is broken by this counter
			int countPQ = Integer.MIN_VALUE;
			{
				pq.add(new PQItem(getRoot(), false, ++countPQ));
			}
			
			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				if (expectedModCount != AbstractRTree.this.modCount)
					throw new ConcurrentModificationException();
				if (pq == null)
					return false;
				PQItem pi = this.pq.poll();
				// consume all non-leaves, shrinking the priority queue
				while (pi != null) {
					AbstractRTree.this.nodesVisited++;
					// PQItem.isLeaf marks a data item to return, while node.isLeaf() below marks a
					// leaf node whose data is then queued. The output follows the comparator only
					// if no node ranks after an item beneath it.
					if (pi.isLeaf()) {
						// return this next
						RNode node = pi.getNode();
						AbstractRTree.this.nodesReturned++;
						action.accept((T) node);
						return true;
					} else {
						Internal<T> node = (Internal<T>)pi.getNode();
						int nChildren = node.numChildren();
						if (node.isLeaf()) {
							// Read in the data in a straight order.
							for (int i = 0; i < nChildren; i++) {
								this.pq.add(new PQItem(node.getData(i), true, ++countPQ));
							}
						} else {
							for (int i = 0; i < nChildren; i++) {
								this.pq.add(new PQItem(node.getSubTree(i), false, ++countPQ));
							}
						}
					}
					pi = pq.poll();
				}
				this.pq = null;
				return false;
			}	
		}, false);
	}
	
	/** Minimal node wrapper: the node, whether it is a data item, and a
	 * tie breaker for the ordering. */
	protected class PQItem {
		RNode node;
		boolean isLeaf;
		int tieBreaker;
		/** Create a wrapped node with type indication. */
		PQItem(RNode node, boolean isLeaf, int tieBreaker) {
			this.node = node; this.isLeaf = isLeaf; this.tieBreaker = tieBreaker;
		}
		/** Return the node stored in this item. */
		protected RNode getNode() { return this.node; };
		/** Return the flag indicating if the node is a data item for return. */
		protected boolean isLeaf() { return this.isLeaf; };
		/** Return the tie breaker used when the comparator finds items equal. */
		protected int getTieBreaker() { return this.tieBreaker; };
	}
	
	/**
	 * Search the spatial tree and return the single best item from among
	 * the elements of this collection, given the Comparator which ranks
	 * the elements for ordering in the returned Stream.
	 * <p>The search begins with {@link #getRoot()}. Returns null if nothing
	 * is found.
	 */
	@Override
	public T searchNearest(Comparator<? super RNode> distFunc) {
		return search(distFunc).findFirst().orElse(null);
	}
	
	//_______ Operators using a scalar function to drive the sort ____

	/** Dual role of actual double element and node return. */
	protected static class DoubleRNode implements Comparable<DoubleRNode>{
		/** The double value to be used for sorting. */
		private double dval;
		/** An indication if the item is a data item or node. */
		private boolean isData;
		/** The node stored in this item. */
		private RNode node;
		/** Create a wrapped node with type indication. */
		DoubleRNode(double dval, boolean isData, RNode node) {
			this.dval = dval;
			this.isData = isData;
			this.node = node;
		}
		@Override
		public int compareTo(DoubleRNode pi1) {
			// Equal values put data before nodes, so a data item is returned before a subtree with
			// the same value is expanded. Two data items, or two nodes, with equal values compare
			// 0, and DFPriorityQueue then returns them in last in, first out order.
			final int dc = Double.compare(this.dval, pi1.dval);
			if (dc != 0) return dc;
			if (this.isData == pi1.isData)
				return 0;
			return isData ? -1 : 1;
		}
		/** Return the double valued measure used for the sort. */
		protected double getVal() { return this.dval; };
		/** Return the node stored in this item. */
		protected RNode getNode() { return this.node; };
		@Override
		public String toString() {
			return this.dval+" "+this.isData+" "+this.node;
		}
	}

	/**
	 * Return a stream of the elements in this collection, sorted according
	 * to the provided function. Data valued -Infinity is returned immediately,
	 * nodes and data valued +Infinity are skipped.
	 */
	@Override
	public Stream<T> search(ToDoubleFunction<? super RNode> compareFunc) {
		final int expectedModCount = AbstractRTree.this.modCount;
		if (isEmpty())
			return Stream.<T>empty();

		final Internal<T> root = getRoot();
		return StreamSupport.stream(new Spliterators.AbstractSpliterator<T>(size(), Spliterator.ORDERED) {
			/** PQ for ordered picks  */
			DFPriorityQueue<DoubleRNode> pq = new DFPriorityQueue<DoubleRNode>();
			// The leaf being read and the next index in it
			Internal<T> curLeaf = null;
			int curLeafIdx;
			{
				// The root itself is scored, so a root valued +Infinity leaves the queue empty and
				// the stream yields nothing.
				double dval = compareFunc.applyAsDouble(root);
				if (dval != Double.POSITIVE_INFINITY)
					this.pq.add(new DoubleRNode(dval, false, root));
			}
			
			@Override
			public boolean tryAdvance(Consumer<? super T> action) {
				if (expectedModCount != AbstractRTree.this.modCount)
					throw new ConcurrentModificationException();
				if (pq == null)
					return false;
				/** First try to process a previously selected leaf. */
				if (curLeaf != null)
					if (processLeaf(curLeaf, curLeafIdx, action))
						return true;
				// processLeaf clears curLeaf whenever it returns false, which this assert relies
				// on.
				assert (curLeaf == null);
						
				DoubleRNode pi = this.pq.poll();
				// consume all unused nodes, consuming the priority queue
				while (pi != null) {
					AbstractRTree.this.nodesVisited++;
					RNode node = pi.getNode();
					if (pi.isData) {
						// return this next
						AbstractRTree.this.nodesReturned++;
						action.accept((T) node);
						return true;
					} else {
						// Only leaves and subnodes are pushed into the PQ
						Internal<T> innode = (Internal<T>)node;
						// Leaves are queued as nodes under their own value, and their data is
						// scored and queued only when the leaf is polled. The output is sorted
						// only if no node is valued above any item beneath it.
						if (innode.isLeaf()) {
							// Descend to a leaf
							AbstractRTree.this.nodesVisited++;
							if (processLeaf(innode, 0, action))
								return true;
						} else {
							// Add the children.
							final int nChildren = innode.numChildren();
							for (int i = 0; i < nChildren; i++) {
								Internal<T> iNode = innode.getSubTree(i);
								double dval = compareFunc.applyAsDouble(iNode);
								// A subtree valued +Infinity is pruned whole, without reading its
								// children.
								if (dval != Double.POSITIVE_INFINITY)
									this.pq.add(new DoubleRNode(dval, false, iNode));
							};
						}
					}
					pi = pq.poll();
				}
				this.pq = null;
				return false;
			}
			
			/** Read the items of this leaf from leafIdx on, returning a -Infinity
			 * item at once and queueing the others. */
			@SuppressWarnings("unchecked")
			boolean processLeaf(Internal<T> innode, int leafIdx, Consumer<? super T> action) {
				assert innode.isLeaf();
				// curLeaf and curLeafIdx are kept when a -Infinity item returns early, so the next
				// tryAdvance resumes this leaf at the following index before polling the queue.
				this.curLeaf = innode;
				this.curLeafIdx = leafIdx;
				final int nChildren = this.curLeaf.numChildren();
				// skip to next leaf if finished here.
				while (this.curLeafIdx < nChildren) {
					// read next item
					T datum = this.curLeaf.getData(this.curLeafIdx);
					this.curLeafIdx++;
					double dval = compareFunc.applyAsDouble(datum);
					if (dval == Double.NEGATIVE_INFINITY) {
						AbstractRTree.this.nodesReturned++;
						action.accept(datum);
						return true;
					} else if (dval == Double.POSITIVE_INFINITY) {
						continue;
					} else {
						this.pq.add(new DoubleRNode(dval, true, datum));
					}
				}
				this.curLeaf = null;
				return false;
			}
		}, false);
	}
	
	@Override
	public T searchNearest(ToDoubleFunction<? super RNode> sortMetric) {
		return search(sortMetric).findFirst().orElse(null);
	}

	/**
	 * Return a stream over the join of this tree with the given tree rhs.
	 * The two trees are walked side by side, descending each pair of
	 * interacting branches, producing the pairs of interacting data.
	 * @param rhs The RTree to join with this one.
	 * @param interacts The predicate applied to the Mers of both trees.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <Q extends RNode> Stream<Pair<T,Q>> join(
			RTreeInterface<Q> rhs, final Predicate<? super Mer> interacts) {
		// rhs must be an AbstractRTree, or this cast throws ClassCastException.
		AbstractRTree<Q> rhstree = (AbstractRTree<Q>)rhs;
		// The product is taken in long: two trees of 100000 items give 10^10, beyond the int
		// range.
		long nOutMax = (long)this.size() * (long)rhs.size();
		// Start with the root nodes on the stack
		JoinWalkerLevel<T,Q> walkerLevel = new JoinWalkerLevel<T,Q>(
			this.getRoot(), 0, this.getRoot().numChildren(),
			rhstree.getRoot(), 0, rhstree.getRoot().numChildren()
		);
		Stream<Pair<T,Q>> jStream = StreamSupport.stream(new JoinWalker<T, Q>(interacts, walkerLevel, nOutMax), false);
		return jStream;
	}

	static <T> T [] DELETE_TODO(T p, T q, Class cls) {
		T[] z = (T[])Array.newInstance(cls, 2);
		z[0] = p; z[1] = q;
		return z;
		
	}

	/** Walk the join of two trees, using a stack of levels each holding a
	 * node and child range from both trees. */	
	protected class JoinWalker<T extends RNode,Q extends RNode> extends Spliterators.AbstractSpliterator<Pair<T,Q>>{
		/** A copy of the modification count for the collection. */
		int expectedModCount;
		/** An estimated size for the result. */
		long estimatedSize;
		/** The predicated which will be applied to individual nodes
		 * for selection, or subclasses of Mer, to control the search. */
		Predicate<? super Mer> merFilter;

		/** The stack of levels driving sequences to test for interaction. */
		ArrayList<JoinWalkerLevel<T, Q>> path = new ArrayList<JoinWalkerLevel<T,Q>>();

		/** The initial values when this walker is started. */
		JoinWalker(Predicate<? super Mer> merFilter0, 
				JoinWalkerLevel<T,Q> a1, long estimatedSize) {
			super(estimatedSize, 0);
			this.expectedModCount = AbstractRTree.this.modCount;
			this.estimatedSize = estimatedSize;
			this.merFilter = merFilter0;
			this.path.add(a1);
		}

		/** A copy constructor; each level of the stack is copied. */
		@SuppressWarnings("unchecked")
		private JoinWalker(JoinWalker<T, Q> toClone) {
			super(toClone.estimatedSize, 0);
			this.estimatedSize = toClone.estimatedSize;
			this.expectedModCount = toClone.expectedModCount;
			this.merFilter = toClone.merFilter;
			
			this.path = new ArrayList<JoinWalkerLevel<T,Q>>();
			for (int i = 0; i < toClone.path.size(); i++) {
				this.path.add(new JoinWalkerLevel<T,Q>(toClone.path.get(i)));
			}		 
		}
		
		@Override
		public long estimateSize() {
			return this.estimatedSize;
		}

		/** Split this Spliterator by removing a portion of it. At each level
		 * of the path the ranges of both trees are narrowed to the interacting
		 * entries, and the later half of one range is handed to a new walker.
		 */
		@Override
		public Spliterator<Pair<T,Q>> trySplit() {
			if (this.expectedModCount != modCount)
				throw new ConcurrentModificationException();
			if (this.path == null || this.path.size() == 0)
				return null;
			
			/** Walk the path in the stack, and decide where to split the branch. */
			BRANCH:
			for (int dep = 0; dep < this.path.size(); dep++) {
				JoinWalkerLevel<T,Q> nSide = null;

				// S0, tree0 splits test
				JoinWalkerLevel<T,Q> dNode = this.path.get(dep);
				// tree0 is split only when at least two tree0 entries and at least one tree1 entry
				// are left.
				if (dNode.cur0+1 < dNode.num0 && dNode.cur1 < dNode.num1) {
					// A Mer containing all of the selected tree1 entries
					Mer s1Mer = dNode.rtree1.getMer(dNode.cur1);
					// The current tree1 entry is included without the filter test, and the others
					// from start1 on only when they pass it.
					Mer mmer = new Mer(s1Mer);
					for (int icn = dNode.start1; icn < dNode.num1; icn++) {
						Mer im = dNode.rtree1.getMer(icn);				
						if (merFilter.test(im))
							mmer.extend(im);
					}
					// narrow the tree0 range to the entries interacting with mmer
					int first = dNode.num0; int last = dNode.cur0;
					for (int icn = dNode.cur0; icn < dNode.num0; icn++) {
						Mer im = dNode.rtree0.getMer(icn);
						if (! merFilter.test(im))
							continue;		// predicate false
						if (! im.interacts(mmer))
							continue;		// no interaction with mmer
	
						last = icn+1;
						if (icn < first)
							first = icn;
					}
					
					if (first != dNode.cur0)
						dNode.cur1 = dNode.start1;
					dNode.cur0 = first;
					dNode.num0 = last;
					// Do a split, if some are within
					int split = dNode.num0-(dNode.num0-dNode.cur0)/2;
					if (split > first && split < last) {
						nSide = new JoinWalkerLevel<T,Q>(dNode);
						nSide.cur0 = split;
						nSide.cur1 = nSide.start1;
						dNode.num0 = split;
					}
				}
	
				// S1, tree1 splits test
				if (nSide == null && dNode.cur1+1 < dNode.num1 && dNode.cur0 < dNode.num0) {
					Mer s0Mer = dNode.rtree0.getMer(dNode.cur0);
					Mer mmer = new Mer(s0Mer);
					// A Mer containing all of the selected tree0 entries
					for (int icn = dNode.cur0 + 1; icn < dNode.num0; icn++) {
						Mer im = dNode.rtree0.getMer(icn);				
						if (merFilter.test(im))
							mmer.extend(im);
					}
					int first = dNode.num1; int last = dNode.cur1;
					for (int icn = dNode.cur1; icn < dNode.num1; icn++) {
						Mer im = dNode.rtree1.getMer(icn);
						if (! merFilter.test(im))
							continue;		// predicate false
						if (! im.interacts(mmer))
							continue;		// no interaction with mmer
						
						last = icn+1;
						if (icn < first)
							first = icn;
					}
					
					dNode.cur1 = first;
					dNode.num1 = last;
					// Do a split, if some are within
					int ssplit = dNode.num1-(dNode.num1-dNode.cur1)/2;
					if (ssplit > first && ssplit < last) {
						nSide = new JoinWalkerLevel<T,Q>(dNode);
						nSide.cur1 = ssplit;
						dNode.num1 = ssplit;
					}
				}

				if (nSide != null) {
					// Hand the split off range to a new spliterator
					final long nEst = (this.estimatedSize+1)/2;
					this.estimatedSize -= nEst;
					return new JoinWalker<T,Q>(merFilter, nSide, nEst);
				} else {
					// at the tip of the path, descend while a single pair remains
					if (dep == this.path.size()-1) {
						JoinWalkerLevel<T,Q> pathTip = this.path.get(dep);

						// Drill as far as possible to get a pair of interacting data items.
						while (dNode.cur0 == dNode.num0-1 && dNode.cur1 == dNode.num1-1 
									&& merFilter.test(dNode.rtree0.getMer(dNode.cur0))
									&& merFilter.test(dNode.rtree1.getMer(dNode.cur1))
									&& dNode.rtree0.getMer(dNode.cur0).interacts(dNode.rtree1.getMer(dNode.cur1))) {
							pathTip = dNode.descendLevel();
							if (pathTip == null)
								break;
							// cur1 is advanced at the parent level, as tryAdvance does, so the
							// pair is not walked again when the child level is popped.
							dNode.cur1++;
							this.path.add(pathTip);
							dNode = pathTip;
						}
						// The added levels are tried in the next iterations.
						continue BRANCH;
							
					}
				}
	
			}
			// Nothing left to split at.
			return null;
		}

		/** Advance to the next pair of interacting data items. */ 
		@Override
		public boolean tryAdvance(
				Consumer<? super Pair<T, Q>> action) {
			if (this.expectedModCount != modCount)
				throw new ConcurrentModificationException();
			
			while (this.path != null && this.path.size() > 0) { // not an idle stack
				JoinWalkerLevel<T,Q> dNode = this.path.get(this.path.size()-1);
				while (dNode.cur0 < dNode.num0) {
					Mer s0Mer = dNode.rtree0.getMer(dNode.cur0);
					// A tree0 entry failing the filter skips the inner loop; cur1 is then reset
					// and cur0 advanced.
					while (merFilter.test(s0Mer) && dNode.cur1 < dNode.num1){
						Mer s1Mer = dNode.rtree1.getMer(dNode.cur1);

						if (merFilter.test(s1Mer) && s0Mer.interacts(s1Mer)) {
							JoinWalkerLevel<T,Q> goDep = dNode.descendLevel();
							if (goDep == null) {
								PairDebug<T,Q> pi = new PairDebug<T,Q>(
									dNode.rtree0.getData(dNode.cur0), dNode.rtree1.getData(dNode.cur1));
								// The comments record the cur..num range of each side when the
								// pair was made, such as "3..7".
								pi.setPComment(dNode.cur0+".."+dNode.num0); 
								pi.setQComment(dNode.cur1+".."+dNode.num1); 
								action.accept(pi);
								// advance one time on terminal levels.
								dNode.cur1++;
								return true;
							}
							// descend the tree one level, search as needed below current.
							dNode.cur1++;
							dNode = goDep;
							this.path.add(dNode);
							// s0Mer is re-read from the new level, since the inner loop continues
							// there.
							s0Mer = dNode.rtree0.getMer(dNode.cur0);
						} else {
							dNode.cur1++;
						}
					}
					// advance primary position, resuming secondary side
					dNode.cur1 = dNode.start1;
					dNode.cur0++;
				}
				this.path.remove(this.path.size()-1);
			}
			// A null path makes later calls to tryAdvance and trySplit return at once.
			this.path = null;
			return false;
		}
	}

	/** A labelled pair implementation, providing a displayable pair of data. This
	 * stores the position in a Join. */
	public static class PairDebug<P,Q> extends Pair<P,Q>{

		String pComment, qComment;
		
		PairDebug(P a0, Q a1) {
			super(a0, a1);
		}

		PairDebug(P a0, String pComment, Q a1, String qComment) {
			super(a0, a1);
			this.pComment = pComment;
			this.qComment = qComment;
		}

		void setPComment(String comment) {pComment = comment;}
		String getPComment() {return this.pComment;}
		void setQComment(String comment) {qComment = comment;}
		String getQComment() {return this.qComment;}

		@Override
			public String toString() {
				return "{"+pComment+", "+qComment+"} "+super.toString();
			}
		};

	/** One level of the join walk: a node, current index and end index
	 * for each of the two trees. */
	protected static class JoinWalkerLevel<T extends RNode,Q extends RNode> {
		Internal<T> rtree0;
		int cur0;
		int num0;
		Internal<Q> rtree1;
		int cur1;
		int num1;
		/** The first tree1 index of each row, where cur1 restarts. */
		int start1;

		/** A level over the given child ranges of both nodes. */
		JoinWalkerLevel(Internal<T> node0, int c0, int n0, Internal<Q> node1, int c1, int n1) {
			this.rtree0 = node0;
			this.cur0 = c0;
			this.num0 = n0;
			this.rtree1 = node1;
			this.cur1 = c1;
			this.num1 = n1;
			this.start1 = c1;
		}

		/** A level with rtree1 == null and an empty tree1 range, to be
		 * filled in by the caller. */
		JoinWalkerLevel(Internal<T> node0, int c0, int n0) {
			this.rtree0 = node0;
			this.cur0 = c0;
			this.num0 = n0;
			this.rtree1 = null;
			// With these values cur1 < num1 is false, so the level yields no tree1 entries until
			// the caller sets them.
			this.cur1 = Integer.MAX_VALUE;
			this.num1 = Integer.MIN_VALUE;
		}

		/** A copy of the given level. */
		JoinWalkerLevel(JoinWalkerLevel<T,Q> in) {
			this.rtree0 = in.rtree0; this.cur0 = in.cur0; this.num0 = in.num0;
			this.rtree1 = in.rtree1; this.cur1 = in.cur1; this.num1 = in.num1;
			this.start1 = in.start1;
		}
		
		/** Descend into the current child of each non-leaf tree, or return
		 * null when both are leaves. */
		JoinWalkerLevel<T,Q> descendLevel() {
			// A null result, when both sides are leaves, tells the caller that the current pair is
			// a pair of data items.
			JoinWalkerLevel<T,Q> result = null;
			if (! rtree0.isLeaf()) {
				Internal<T> tree0kid = rtree0.getSubTree(cur0);
				result = new JoinWalkerLevel<T,Q>(
					tree0kid, 0, tree0kid.numChildren(), this.rtree1, cur1, cur1+1);
			}
			if (! rtree1.isLeaf()) {
				if (result == null)
					result = 
						new JoinWalkerLevel<T,Q>(this.rtree0, cur0, cur0+1);
				Internal<Q> tree1kid = rtree1.getSubTree(cur1);
				result.rtree1 = tree1kid;
				result.cur1 = 0;
				result.start1 = 0;
				result.num1 = tree1kid.numChildren();
			}
			return result;
		}
	}

	/** A sorting priority queue which keeps the current least elements on a
	 * stack, with a backing heap for the other elements. Elements equal to the
	 * least are pushed on the stack, so that they are returned in last in,
	 * first out order.
	 */
	private final class DFPriorityQueue<PQT> {
		/** The heap holding the elements which are not least. */
		PriorityQueue<PQT> pq;
		/** The stack of least elements. */
		ArrayDeque<PQT> stack;
		/** The ordering, or null for the natural ordering. */
		Comparator<? super PQT> comparator;

		/** Construct a queue sorted by the given comparator */
		private DFPriorityQueue(Comparator<? super PQT> comparator) {
			this.pq = new PriorityQueue<PQT>(comparator);
			this.stack = new ArrayDeque<PQT>(10);
			this.comparator = comparator;
		}
		/** Construct a queue based on the natural ordering of items. */
		private DFPriorityQueue() {
			this(null);
		}

		/** The comparison according to the comparator or the {@link java.lang.Comparable} ordering. */
		private final int compare(PQT x, PQT y) {
			// With no comparator the elements must be Comparable, or this cast throws
			// ClassCastException.
			return (comparator==null) ?  ((Comparable)x).compareTo(y) : comparator.compare(x, y);
		}

		/** Add an element. An element less than the top of the stack moves the
		 * stack into the heap and starts a new stack; an equal one is pushed
		 * on the stack; a greater one goes into the heap. */
		private void add(PQT nextPQ) {
			// The invariant kept is that the stack top is the least element overall and every
			// stack element compares equal to it. An empty stack always means an empty heap, which
			// the assert below relies on.
			PQT fringe = stack.peekFirst();
			if (fringe == null) {
				assert pq.isEmpty();
				stack.addFirst(nextPQ);
			} else {
				int c = compare(nextPQ, fringe);
				if (c < 0) {
					// drain the stack as this is now earlier.
					while (! stack.isEmpty())
						pq.add(stack.pollFirst());
					
					// just add it first.
					stack.addFirst(nextPQ);
				} else if (c == 0) {
					stack.addFirst(nextPQ);
				} else {
					// put it in the sorted heap, have to be here or later
					pq.add(nextPQ);
				}
			}
		}

		/**
		 * Remove the least element, taken from the stack. When the stack
		 * becomes empty, the least element of the heap is moved onto it.
		 */
		private PQT poll() {
			// Whenever the stack empties, the heap's least element is moved onto it, which keeps
			// the empty-stack-means-empty-heap rule that add asserts. On an empty queue both polls
			// return null, so null marks the end. ArrayDeque rejects null elements, so a null item
			// can never be queued.
			PQT result = stack.pollFirst();
			if (stack.isEmpty()) {
				// move first pq to begin stack
				PQT earliest = pq.poll();
				if (earliest != null) {
					stack.addFirst(earliest);
				}
			}
			return result;
		}
	}

	/** A node of the tree: either a leaf holding data or an internal node
	 * holding subtrees. */
	interface Internal<Q extends RNode> extends RNode {
		boolean isLeaf();

		int numChildren();

		Internal<Q> getSubTree(int p0) throws IndexOutOfBoundsException;

		Q getData(int p0) throws IndexOutOfBoundsException;

		/** The Mer of the i-th child, data in a leaf or a subtree otherwise. */
		default Mer getMer(int i) {
			if (isLeaf()) {
				return getData(i).getMer();
			}
			return getSubTree(i).getMer();
		}
	}

	//============= end of Iterators ===========================================
	//=== Search ===
	
	/**
	 * Return true if an element equal to the given object is in the tree.
	 * Only the entries whose Mer covers the object's Mer are searched.
	 */
	@Override
	public boolean contains(Object o) {
		// A non-RNode, including null, gives false without a search.
		if (o instanceof RNode) {
			Mer target = ((RNode)o).getMer();
			// Only entries whose Mer covers the target's Mer are walked, and a match must then
			// also pass equals.
			Stream<T> matches = searchMer(mer -> mer.covers(target));
			return matches.filter(leaf -> o.equals(leaf)).findFirst().isPresent();
		}
		return false;
	}
	
	/**
	 * Check each object of the collection with {@link #contains(Object)}.
	 * @param c The collection of objects to search for; another R-Tree is
	 * not supported.
	 * @return true if all of the items supplied are in this collection
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		// An empty collection gives true.
		if (c instanceof RTreeInterface)
			throw new UnsupportedOperationException();

		for (Object o : c) {
			if (! contains(o))
				return false;
		}
		return true;
	}
	

	/** Search using a predicated which controls the stream of children walked
	 * in a linear tree search for reaching all of the data elements.
	 */	
	@Override
	public void forEach(Predicate<? super Mer> filter, Consumer<? super T> action) {
		Stream<T> stream = searchMer(filter);
		stream.forEach(action);
	}
	
	//============= end of Search functions ===========================================
	
	protected long nodesVisited = 0;
	protected long nodesReturned = 0;
}
