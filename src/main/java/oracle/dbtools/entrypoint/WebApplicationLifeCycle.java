package oracle.dbtools.entrypoint;

import javax.servlet.ServletContext;

/**
 * A service told when the web application starts and when it stops.
 */
public interface WebApplicationLifeCycle {

    /**
     * Called when the web application stops, before its services are closed.
     *
     * @param servletContext the context of the web application
     */
    void shutdown(ServletContext servletContext);

    /**
     * Called when the web application has started, before it serves any request.
     *
     * @param servletContext the context of the web application
     */
    void startup(ServletContext servletContext);
}
