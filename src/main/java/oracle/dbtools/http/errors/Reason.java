package oracle.dbtools.http.errors;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * One reason of an HTTP error: what it concerns (a parameter, a header, the pool...) and why.
 */
public class Reason extends oracle.dbtools.common.errors.Reason {

    /**
     * Private, so instances come only from the factory methods.
     */
    private Reason(String target, Translatable message) {
        super(target, message);
    }

    /**
     * @param target what the reason concerns
     * @param message why
     * @return the reason
     */
    public static Reason reason(String target, Translatable message) {
        return new Reason(target, message);
    }

    /**
     * The reasons a failure gives: one for each distinct message along its chain of causes, the
     * translatable message of a {@link TranslatableException}, else the plain message.
     *
     * @param target what the reasons concern
     * @param t the failure
     * @return the reasons, none when no throwable of the chain has a message
     */
    public static Iterable<Reason> reasons(String target, Throwable t) {
        Set<String> seen = new LinkedHashSet<>();
        List<Reason> reasons = new ArrayList<>();
        // The walk ends at the last cause, or at a throwable whose cause is itself.
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            Translatable message = null;
            if (cause instanceof TranslatableException) {
                message = ((TranslatableException) cause).getTranslatableMessage();
            } else if (cause.getMessage() != null) {
                // A throwable without a message adds nothing, but the walk still goes on to its
                // cause.
                message = Translatables.notTranslatable(cause.getMessage());
            }
            // Messages are compared by their text. A wrapper that repeats its cause's message
            // therefore yields one reason, not two. The order runs from the outermost throwable
            // inward.
            if (message != null && seen.add(message.toString())) {
                reasons.add(reason(target, message));
            }
        }
        return reasons;
    }
}
