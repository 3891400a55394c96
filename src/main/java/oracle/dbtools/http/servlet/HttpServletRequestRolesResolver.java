package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Answers whether a principal holds a role by asking the request it came with, that is, the
 * servlet container that authenticated it.
 */
class HttpServletRequestRolesResolver implements RoleBasedPrincipal.RolesResolver {

    private final HttpServletRequest request;

    HttpServletRequestRolesResolver(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public boolean isUserInRole(String role) {
        // Every check asks the request again; nothing is cached here, so the answer follows the
        // container's view of the request.
        return request.isUserInRole(role);
    }
}
