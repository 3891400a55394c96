package oracle.spatial.geometry;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

/**
 * A collection of items indexed by an R-tree over their {@link Mer}s, with its searches.
 */
public interface RTreeInterface<T extends RNode> extends Collection<T> {

    /**
     * The items whose Mer, and whose nodes' Mers, pass the filter; unordered.
     */
    Stream<T> searchMer(Predicate<? super Mer> merFilter);

    /**
     * The items in the order of the comparator, which is applied to the nodes as well.
     */
    Stream<T> search(Comparator<? super RNode> compareFunc);

    /**
     * The first item in the order of the comparator, or null for an empty tree.
     */
    T searchNearest(Comparator<? super RNode> distFunc);

    /**
     * The items in the order of the value the function gives the nodes and items; those valued
     * +Infinity are skipped.
     */
    Stream<T> search(ToDoubleFunction<? super RNode> compareFunc);

    /**
     * The item of the least value, or null for an empty tree.
     */
    T searchNearest(ToDoubleFunction<? super RNode> sortMetric);

    /**
     * The pairs of items of this tree and the other whose Mers interact and pass the predicate.
     */
    <Q extends RNode> Stream<Pair<T, Q>> join(RTreeInterface<Q> rhs, Predicate<? super Mer> interacts);

    /**
     * Applies the action to each item found by {@link #searchMer(Predicate)}.
     */
    void forEach(Predicate<? super Mer> filter, Consumer<? super T> action);
}
