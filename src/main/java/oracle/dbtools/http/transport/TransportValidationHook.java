/*
 * Before a request is dispatched, its common metadata is read from the request and the transport
 * policy in it is passed to TransportValidation, whose exception propagates out of before;
 * otherwise the request continues unchanged.
 */
package oracle.dbtools.http.transport;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Refuses a request for a resource that requires a secure transport when the request did not come
 * over one.
 */
@Provides
@Priority(Integer.MAX_VALUE - 1)
public class TransportValidationHook extends DispatchHookBase implements DispatchHook {

    private final TransportValidation transport;

    @Inject
    TransportValidationHook(TransportValidation transport) {
        this.transport = transport;
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException {
        CommonMetaData common = common(request);
        // With no common metadata there is no policy to check, so the request passes unchecked.
        if (common != null) {
            transport.validate(request, common.transport());
        }
        // The same request is returned, so this hook never replaces it for later steps.
        return request;
    }
}
