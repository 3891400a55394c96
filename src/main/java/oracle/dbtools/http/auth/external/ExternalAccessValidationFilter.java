/*
 * Servlet filter that, when a header name is configured, requires that header on each request to
 * parse as boolean true, and otherwise raises RemoteValidationException before the rest of the
 * chain runs. Without the setting, every request passes through untouched.
 */
package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.auth.RemoteValidationException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring = 0, value = 2147483645)
public class ExternalAccessValidationFilter extends HttpFilter implements Filter {

    @Inject
    public ExternalAccessValidationFilter(Log log,
            @Optional @Named("security.externalAccessValidatedHeader") String accessValidatedHeader) {
        this.log = log;
        this.accessValidatedHeader = accessValidatedHeader;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = request;

        // Null means the optional setting was absent, which disables the check.
        if (accessValidatedHeader != null) {
            String accessValidatedValue = request.getHeader(accessValidatedHeader);

            // A missing or empty value only adds a warning here. The check below still rejects it,
            // because parseBoolean of null or empty text is false.
            if (NullOrEmpty.nullOrEmpty(accessValidatedValue)) {
                log.warning("Can not find a value for " + accessValidatedHeader
                        + " header in the http request. "
                        + "This is a required header and MUST be provided by jetty AclFilter which gets the value from broker. "
                        + "Please check the broker and jetty logs.");
            }

            // Reject the request unless the mandatory header value is true.
            if (!Boolean.parseBoolean(accessValidatedValue)) {
                throw new RemoteValidationException();
            }
        }

        // req is never reassigned, so the original request continues down the chain.
        chain.doFilter(req, response);
    }

    private final String accessValidatedHeader;

    private final Log log;
}
