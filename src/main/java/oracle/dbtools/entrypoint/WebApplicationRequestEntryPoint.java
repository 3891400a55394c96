package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * The servlet that every request of the web application reaches: it hands the request to the
 * {@link WebApplicationRequestDispatcher} of the application's services. The services are those
 * {@link WebApplicationEntryPoint} started with the servlet context, or they are started when the
 * servlet starts.
 */
public class WebApplicationRequestEntryPoint extends HttpServlet {

    private transient WebApplicationRequestDispatcher dispatcher;

    public WebApplicationRequestEntryPoint() {
    }

    @Override
    public void init() throws ServletException {
        try {
            // Starts the application context if the listener hasn't, so the servlet also works
            // when no listener is registered.
            ApplicationContext app = WebApplicationEntryPoint.applicationContext(getServletContext());
            dispatcher = app.services().acquire(WebApplicationRequestDispatcher.class);
        } catch (IOException | RuntimeException e) {
            getServletContext().log("The web application could not be started", e);
            // UnavailableException takes the servlet out of service. Only the cause's text is kept
            // in it, so the cause is logged in full first.
            throw new UnavailableException(e.toString());
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // init has set the dispatcher before the container routes any request here.
        dispatcher.service(getServletConfig(), request, response);
    }

    private static final long serialVersionUID = 1L;
}
