/*
 * One application-scoped object is provided as both HttpRequests and HttpResponses. It inherits
 * request copying and adds the making of responses. normalize wraps the container's response in a
 * NormalizedServletResponse through the ContainerResponse adapter. response() builds an in-memory
 * SyntheticHttpResponse. Both get the injected ContentTypes.
 */
package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides {@link HttpRequests} and {@link HttpResponses} to dependency injection.
 */
@Provides({ HttpRequests.class, HttpResponses.class })
@ApplicationScoped
public class HttpRequestsBootstrap extends HttpRequests implements HttpResponses {

    // Passed to every response made here.
    private final ContentTypes contentTypes;

    @Inject
    HttpRequestsBootstrap(ContentTypes contentTypes) {
        this.contentTypes = contentTypes;
    }

    @Override
    public HttpServletResponse normalize(HttpServletRequest request, HttpServletResponse response) {
        // A response that is already normalized is returned as it is, so normalizing twice does
        // not wrap it twice.
        if (response instanceof NormalizedServletResponse) {
            return response;
        }
        return new NormalizedServletResponse(request, contentTypes, new ContainerResponse(response));
    }

    @Override
    public SyntheticHttpResponse response(HttpServletRequest request) {
        // A new response on each call, not tied to any container response.
        return new SyntheticHttpResponse(request, contentTypes);
    }

    /**
     * Hands the operations of a normalized response on to the servlet container's response.
     */
    private static final class ContainerResponse implements HttpServletResponseDelegate {

        private final HttpServletResponse response;

        private ContainerResponse(HttpServletResponse response) {
            this.response = response;
        }

        @Override
        public void addHeader(String name, String value) {
            response.addHeader(name, value);
        }

        @Override
        public void flushBuffer() throws IOException {
            response.flushBuffer();
        }

        @Override
        public int getBufferSize() {
            return response.getBufferSize();
        }

        @Override
        public ServletOutputStream getOutputStream(int bufferSize) throws IOException {
            // The size is changed only if it is positive, differs from the current one and the
            // response is not yet committed, since the servlet API rejects a change after commit;
            // zero or a negative size keeps the container's size.
            if (bufferSize > 0 && bufferSize != response.getBufferSize() && !response.isCommitted()) {
                response.setBufferSize(bufferSize);
            }
            return response.getOutputStream();
        }

        @Override
        public boolean isCommitted() {
            return response.isCommitted();
        }

        @Override
        public void reset() {
            response.reset();
        }

        @Override
        public void resetBuffer() {
            response.resetBuffer();
        }

        @Override
        public void setStatus(int status) {
            response.setStatus(status);
        }
    }
}
