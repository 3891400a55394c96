package oracle.dbtools.dispatch;

import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses, among a set of dispatchers, the one that scores a request best. On equal scores the
 * dispatcher met first is kept.
 *
 * @param <T> the type of the request
 */
public class DispatchableChooser<T> {

    private final Iterable<? extends Dispatchable<T>> dispatchers;
    private final Log log;

    public DispatchableChooser(Log log, Iterable<? extends Dispatchable<T>> dispatchers) {
        this.log = log;
        this.dispatchers = dispatchers;
    }

    /**
     * @param request the request
     * @return the best dispatcher, or a chosen dispatcher without dispatcher and with
     *         {@link DispatchScore#CANNOT_DISPATCH} when none matches
     */
    public ChosenDispatcher<T> choose(T request) {
        Dispatchable<T> best = null;
        DispatchScore bestScore = DispatchScore.CANNOT_DISPATCH;
        for (Dispatchable<T> candidate : dispatchers) {
            DispatchScore score = candidate.canDispatch(request);
            // Null and non-matching scores are dropped before logging, so such candidates are
            // never chosen.
            if (score == null || !score.isMatch()) {
                continue;
            }
            // The log may be null. The level check also avoids building the message unless FINEST
            // is on.
            if (log != null && log.isLoggable(Level.FINEST)) {
                log.finest(candidate + " scored: " + score);
            }
            // The first match is taken without comparing it to CANNOT_DISPATCH. The strict > keeps
            // the earlier candidate on a tie, so iteration order breaks ties.
            if (best == null || score.compareTo(bestScore) > 0) {
                best = candidate;
                bestScore = score;
            }
        }
        // When nothing matched, best is still null and bestScore is still CANNOT_DISPATCH.
        return new ChosenDispatcher<>(bestScore, best);
    }
}
