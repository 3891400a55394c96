package oracle.dbtools.http.dispatch.hooks;

/**
 * Makes a dispatch hook that runs before every servlet.
 */
public interface HasDispatchHook {

    /**
     * @return the hook, null for none
     */
    DispatchHook dispatchHook();
}
