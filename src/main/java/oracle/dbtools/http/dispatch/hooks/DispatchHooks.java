/*
 * Assembles the dispatch hook chain once, from the injected hooks followed by hooks supplied by
 * factories, and runs it for each request. When the request's dispatch score carries common
 * metadata naming a hook, that hook is appended after all the others in a fresh copy of the chain,
 * used for that request only.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides(DispatchHooks.class)
public class DispatchHooks implements DispatchHook {

    private final DispatchHookChain hooks;
    
    @Inject
    DispatchHooks(
            Log log,
            Iterable<DispatchHook> hooks,
            Iterable<HasDispatchHook> hookFactories) {
        DispatchHookChain availableHooks = new DispatchHookChain(log, hooks);
        DispatchHookChain.Builder modified = availableHooks.modify();
        for (HasDispatchHook factory : hookFactories) {
            DispatchHook hook = factory.dispatchHook();
            // A factory may return null to contribute nothing.
            if (hook != null) {
                modified.add(hook);
            }
        }
        this.hooks = modified.build();
    }
    
    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletResponseException, IOException {
        DispatchHook metadataHook = hook(request);
        if (metadataHook == null) {
            return hooks.before(servlet, request, response);
        } else {
            // A new chain is built for each such request, so the shared chain is never changed by
            // hooks that apply to a single request.
            return hooks.modify().add(metadataHook).build().before(servlet, request, response);
        }
    }

    protected DispatchHook hook(HttpServletRequest request) {
        DispatchScore score = score(request);
        if (score instanceof HasCommonMetaData) {
            DispatchHook hook = ((HasCommonMetaData)score).common().hook();
            return hook;
        }
        return null;
    }
    
    protected final DispatchScore score(HttpServletRequest request) {
        DispatchScore score = (DispatchScore) request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
        // The score attribute is required: without it, hook and therefore before fail with a
        // NullPointerException.
        Objects.requireNonNull(score);
        return score;
    }

}
