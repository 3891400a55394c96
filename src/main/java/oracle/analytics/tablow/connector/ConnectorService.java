/*
 * Serves authenticated GET downloads for three routes: a Tableau data source file and a Power BI
 * template, both built for the analytic view named in the path, and an installer zip chosen from
 * the request. doGet matches the request to one of the declared path templates, sets the content
 * type and attachment file name, then passes the response to one private method that writes the
 * body. Both per-view downloads share one Generate built from the injected database connection.
 * The Tableau route writes characters through the response writer, while the Power BI route writes
 * bytes through the output stream.
 */
package oracle.analytics.tablow.connector;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.analytics.tablow.connector.generate.Generate;
import oracle.analytics.tablow.connector.installer.Installer;
import oracle.analytics.tablow.connector.installer.UserAgent;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

@Provides
@Dispatches({
	@PathTemplate(name = "downloadTDS", value = "_adpanalytics/_tableau/connector/v1/:avname", methods = "GET"),
	@PathTemplate(name = "downloadPowerBI", value = "_adpanalytics/_powerbi/connector/v1/:avname", methods = "GET"),
	@PathTemplate(name = "downloadInstaller", value = "_adpanalytics/_excel/connector/v1", methods = "GET")
})
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@EnabledBy("feature.sdw")
public class ConnectorService extends HttpServlet
{

    // Built once per servlet instance in the constructor and reused by both per-view download
    // methods on every request.
    private final Generate generate;
	private final Log log;
	private final PathTemplates pathTemplates;
	
	private static final long serialVersionUID = -3628106786624709583L;

	@Inject 
	public ConnectorService(final Connection conn, final Log log, final PathTemplates pathTemplates)
	{
    	this.log = log;
		this.pathTemplates = pathTemplates;
        this.generate= new Generate(conn);		
	}


	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// The name of the matched template drives the switch below, so each case label must equal
		// a name declared in @Dispatches.
		PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
		
		// get any template parameter matching a name
		String avName = uriTemplate.parameters(true).get("avname");
		
		switch(uriTemplate.name())
		{
		// Headers are set before the body is generated because they can't change once output has
		// been committed.
		case "downloadTDS":	
			log.finest(String.format("Generating Tableau Data Source for view [%1$s]", avName));
			resp.setContentType("application/xml");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + avName + ".tds\"");
			generateTableauDataSource(avName, resp);
			break;
		case "downloadInstaller":
		    resp.setContentType("application/x-zip-compressed");
			resp.addHeader("Content-Disposition", "attachment; filename=\"oracleplugin.zip\"");
			generateInstaller(req, resp);
			break;
		case "downloadPowerBI":
			log.finest(String.format("Generating Power BI Data Source for view [%1$s]", avName));
			resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + avName + ".pbit\"");
            generatePowerBIDataSource(avName, resp);	
			break;
		// Any other template name sets no headers and writes no body.
		default:
		}
	}


	private void generateInstaller(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		// When UserAgent returns no installer for this request, the zip headers already set remain
		// but no bytes are written.
		Installer installer = UserAgent.getInstance(req);
		if( installer != null )
			installer.generateInstaller(resp.getOutputStream());
	}

	private void generatePowerBIDataSource(String avName, HttpServletResponse resp)
		throws ServletException
	{
		try	
		{
			generate.generate(avName, resp.getOutputStream());
		} 
		catch(Exception e)
		{
			// Rethrown so the container reports the failure instead of returning a partial file.
			log.severe(e);
			throw new ServletException(e);
		}
	}


	private void generateTableauDataSource(String avName, HttpServletResponse resp)
		throws ServletException
	{
		try
		{
			// This route uses the character writer rather than the output stream, and the servlet
			// API does not allow both on one response.
			generate.generate(avName, resp.getWriter());
		} 
		catch(Exception e)
		{
			log.severe(e);
			throw new ServletException(e);
		}
	}
	
}
