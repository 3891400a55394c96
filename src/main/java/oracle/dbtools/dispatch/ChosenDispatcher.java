package oracle.dbtools.dispatch;

/**
 * The dispatcher chosen for a request, with the score it was chosen by.
 *
 * @param <T> the type of the request
 */
public class ChosenDispatcher<T> {

    private final Dispatchable<T> dispatcher;
    private final DispatchScore score;

    /**
     * @param score the score the dispatcher gave the request
     * @param dispatcher the dispatcher, null when none can handle the request
     */
    public ChosenDispatcher(DispatchScore score, Dispatchable<T> dispatcher) {
        // A null score is replaced, so score() never returns null. The dispatcher can still be
        // null.
        this.score = score == null ? DispatchScore.CANNOT_DISPATCH : score;
        this.dispatcher = dispatcher;
    }

    public Dispatchable<T> dispatcher() {
        return dispatcher;
    }

    public DispatchScore score() {
        return score;
    }

    @Override
    public String toString() {
        return "ChosenDispatcher [score=" + score + ", dispatcher=" + dispatcher + "]";
    }
}
