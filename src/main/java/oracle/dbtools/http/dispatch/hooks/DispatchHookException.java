package oracle.dbtools.http.dispatch.hooks;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;

/**
 * A dispatch hook failed other than by refusing the request: the request fails with "Internal
 * Server Error" (500) naming the hook.
 */
public class DispatchHookException extends InternalServerException {

    /**
     * Transient, so an exception that was serialized and read back returns null from hook().
     */
    private final transient DispatchHook hook;

    public DispatchHookException(DispatchHook hook, Throwable cause) {
        // String.valueOf tolerates a null hook; hooks built on DispatchHookBase print as their
        // simple class name.
        super(cause, Reason.reason("hook", new TranslatableMessage(HttpMessages.class, HttpMessages.DispatcherHookException,
            "The request was aborted by: {0}", new Object[] { String.valueOf(hook) })));
        this.hook = hook;
    }

    /**
     * @return the hook that failed
     */
    public DispatchHook hook() {
        return hook;
    }

    private static final long serialVersionUID = 1L;
}
