/*
 * Exposes two read-only URIs under the database scheduler path: the job collection and a single
 * job addressed by job_key. Both are answered by a resource module loaded from an XML definition
 * at construction. The service method hands each GET to that module and falls back to standard
 * HttpServlet dispatch only when the module declines. Job links built by the pluggable-database
 * servlet, of the form "owner,job", land on the job-item template here.
 */
package oracle.dbtools.dbapi.scheduler;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

@Provides
@Dispatches({
    // The two templates are named so they can be addressed separately; the job-item template takes
    // job_key from the final path segment.
    @PathTemplate(
            name="schedulerJobs", 
            value = SchedulerServlet.URI + "jobs/",
            methods = {javax.ws.rs.HttpMethod.GET}
           ),
    @PathTemplate(
            name="schedulerJobItem", 
            value = SchedulerServlet.URI + "jobs/:job_key",
            methods = {javax.ws.rs.HttpMethod.GET})
})
@BelongsTo("ords-db-api")
@IntroducedSince("24.1.0")
public class SchedulerServlet extends HttpServlet {
    private final ResourceModuleDelegate delegate;
    private final Log log;
    private final PathTemplates pathTemplates;
    public static final String URI = "/database/scheduler/";
    private static final long serialVersionUID = -1384053450685268687L;
    private static final String SCHEDULER_XML_RESOURCE_MODULE =  "META-INF/modules/dbapi/sections/scheduler/database.scheduler.jobs.xml";

    @Inject
    SchedulerServlet(PathTemplates pathTemplates, Log log, ResourceModuleDelegates resourceModules) {
        this.pathTemplates = pathTemplates;
        this.log = log;
     
        try {
            // Loading happens at construction, so a missing or unreadable module makes servlet
            // creation fail with InternalServerException.
            this.delegate = resourceModules.using(SCHEDULER_XML_RESOURCE_MODULE);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse resp)
                    throws ServletException, IOException {
        if(!(req instanceof HttpServletRequest)) {
            throw new ServletException("non-HTTP request or response");
        }
        
        HttpServletRequest request = (HttpServletRequest)req;
        
        // Short-circuit: the delegate is called only for GET; a false result means it did not
        // handle the request.
        boolean isDelegatedToResourceModule = 
                request.getMethod().equals(javax.ws.rs.HttpMethod.GET)
                && delegate.service(req, resp);
        
        // No doGet or doPost is overridden here, so anything the delegate declines gets the
        // default HttpServlet handling.
        if (!isDelegatedToResourceModule) {
            super.service(req, resp);
        }
    }
}
