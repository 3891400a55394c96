package oracle.dbtools.dispatch;

/**
 * How well a {@link Dispatchable} can handle a request. Scores are ordered so that the greater
 * score is the better match; every matching score is greater than one that does not match.
 */
public interface DispatchScore extends Comparable<DispatchScore> {

    /**
     * @return true if the request can be dispatched with this score
     */
    boolean isMatch();

    /**
     * The score of a dispatcher that cannot handle a request.
     */
    DispatchScore CANNOT_DISPATCH = new DispatchScore() {

        @Override
        public int compareTo(DispatchScore other) {
            // Returns 0 against null or any non-matching score and -1 against a matching one. It
            // is never positive, so this score never outranks another.
            return other == null || !other.isMatch() ? 0 : -1;
        }

        @Override
        public boolean isMatch() {
            return false;
        }

        @Override
        public String toString() {
            return "CANNOT_DISPATCH";
        }
    };
}
