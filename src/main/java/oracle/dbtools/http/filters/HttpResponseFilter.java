package oracle.dbtools.http.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.http.servlet.ServletResponseListener;
import oracle.dbtools.http.servlet.ServletResponseState;

/**
 * A filter that changes the headers of responses when they are sent: it listens to the response
 * before passing the request on.
 */
public abstract class HttpResponseFilter extends HttpFilter implements ServletResponseListener {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        // The listener is registered before the chain runs so that it sees the response as it is
        // sent. A response that is not a ServletResponseState passes through with no listener.
        if (response instanceof ServletResponseState) {
            ((ServletResponseState) response).addListener(this);
        }
        super.doFilter(request, response, chain);
    }
}
