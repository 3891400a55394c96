package oracle.dbtools.http.resources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Serves the static resources below a base path.
 */
public interface HttpResourceHandler extends HasDynamicAuthorization {

    /**
     * The constraint of the servlet serving the resources applies.
     */
    @Override
    AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException;

    /**
     * Answers a request for a resource with the resource.
     *
     * @param request the request
     * @param response the response
     * @throws oracle.dbtools.http.errors.NotFoundException if there is no such resource
     */
    void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
