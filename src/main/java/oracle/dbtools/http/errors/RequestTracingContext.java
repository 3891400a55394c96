package oracle.dbtools.http.errors;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.logging.LogMessage;

/**
 * What the log and the error pages tell about a request: its correlation id (ECID), its method,
 * host and path, and, once the request is mapped to one, its tenant.
 */
public class RequestTracingContext implements LogMessage.Request {

    private final ECID ecid;
    private final String host;
    private final String method;
    private final String safePath;
    /**
     * Volatile because the tenant is set after construction; this makes a tenant set later visible
     * to every thread that reads the context.
     */
    private volatile TenantIdentifier tenant;

    private RequestTracingContext(ECID ecid, String method, String host, String safePath) {
        this.ecid = ecid;
        this.method = method;
        this.host = host;
        this.safePath = safePath;
    }

    /**
     * The path is taken without the query string, which may hold values that must not be logged.
     *
     * @param request the request
     * @param ecid the correlation id of the request
     * @return the tracing context of the request
     */
    public static RequestTracingContext from(HttpServletRequest request, ECID ecid) {
        // Null values from the request become empty strings, so method(), host() and safePath()
        // never return null.
        String method = request.getMethod() == null ? "" : request.getMethod();
        String host = request.getServerName() == null ? "" : request.getServerName();
        // getRequestURI holds no query string: for /ords/x?a=1 the path is /ords/x.
        String path = request.getRequestURI() == null ? "" : request.getRequestURI();
        return new RequestTracingContext(ecid, method, host, path);
    }

    public ECID ecid() {
        return ecid;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public String safePath() {
        return safePath;
    }

    /**
     * @return the tenant the request was mapped to, if it has been mapped
     */
    public Optional<TenantIdentifier> tenant() {
        return Optional.ofNullable(tenant);
    }

    /**
     * @param tenant the tenant the request is mapped to
     * @return this context
     */
    public RequestTracingContext tenant(TenantIdentifier tenant) {
        // Changes this instance rather than making a copy; returning this allows chaining.
        this.tenant = tenant;
        return this;
    }

    @Override
    public String toString() {
        // The tenant part is left out until a tenant has been set.
        return "RequestTracingContext [ecid=" + ecid + ", method=" + method + ", host=" + host + ", path=" + safePath
            + (tenant == null ? "" : ", tenant=" + tenant) + "]";
    }
}
