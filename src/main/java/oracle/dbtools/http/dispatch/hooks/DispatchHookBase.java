package oracle.dbtools.http.dispatch.hooks;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Base of the dispatch hooks, which read how the request was matched from its dispatch score.
 */
public abstract class DispatchHookBase implements DispatchHook {

    protected DispatchHookBase() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * @param e a failure that a hook cannot throw as it is
     * @return the failure as the HTTP error it stands for: the {@link ServletResponseException}
     *         it is or is caused by, else an "Internal Server Error" caused by it
     */
    protected final ServletResponseException adapt(Exception e) {
        // Walks from the outermost failure inward, so the ServletResponseException nearest the top
        // wins.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ServletResponseException) {
                return (ServletResponseException) cause;
            }
            // A cause that names itself would otherwise keep the walk going forever.
            if (cause.getCause() == cause) {
                break;
            }
        }
        // Wraps the original failure, not its deepest cause, so the whole chain stays visible.
        return new InternalServerException(e);
    }

    /**
     * @param request a request being dispatched
     * @return the settings of the resource matched, null if the score of the request has none
     */
    protected final CommonMetaData common(HttpServletRequest request) {
        DispatchScore score = score(request);
        // A null score is no instance of anything, so a request without a score also yields null.
        return score instanceof HasCommonMetaData ? ((HasCommonMetaData) score).common() : null;
    }

    /**
     * @param request a request being dispatched
     * @return the score the request was dispatched with, null if none
     */
    protected final DispatchScore score(HttpServletRequest request) {
        // The attribute must hold a DispatchScore or nothing; any other value fails the cast.
        return (DispatchScore) request.getAttribute(SCORE_ATTRIBUTE);
    }

    /**
     * The request attribute holding the score a request was dispatched with.
     */
    static final String SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";
}
