/*
 * Serves a resource by building a Script from the request with an XML recognizer, running it
 * through a SQLExecutor, and writing the results as JSON. A single SQLDependencies instance,
 * injected once, is shared by the recognizer, writer and executor on every request. An
 * IllegalArgumentException thrown anywhere in that sequence becomes a 400 response.
 */
package oracle.dbtools.restsql.serverside;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorDescription;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLRecognizer;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.ResponseFormatImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.SQLMessages;
import oracle.dbtools.restsql.response.JSONSQLWriter;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.runner.SQLExecutor;

@Provides
@Named(SQLScriptGenerator.SQL_SCRIPT_GENERATOR_TYPE)
@ResourceGeneratorDescription(label=@TranslatableText(type=ResourceGeneratorMessages.class, id="SQL_SCRIPT_LABEL"), 
                            description = @TranslatableText(type=SQLMessages.class, id="SQL_SCRIPT_DESCRIPTION"),
                             example="<script><statements id=\"1\"><query id=\"1\" minversion=\"11\" maxversion=\"11.99.99.99.99\"><sql><![CDATA[SELECT :meid as MEID, :collectiontime as CollectionTime FROM DUAL]]></sql></query></script>")
public class SQLScriptGenerator implements ResourceGenerator {

	public static final String SQL_SCRIPT_GENERATOR_TYPE = "sql/script";

	private final SQLDependencies sqlDeps;

	/**
	 * Package-private constructor for the injector; the dependencies it receives are reused by
	 * every call to service.
	 */
	@Inject
	SQLScriptGenerator(SQLDependencies sqlDeps) {
		this.sqlDeps =sqlDeps;
	}
	
	@Override
    public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	response.getWriter();
    	Script s = null;
    	try{
	        // A new recognizer is built per request from the resource metadata and the incoming
	        // request.
	        InputRecognizer r = new XMLRecognizer(metadata, sqlDeps, request); 
	        s = r.getScript();
	        // Set before the JSON writer is created, so the content type is in place before any
	        // output.
	        response.setContentType(ContentTypes.JSON.mediaType());
			// Turns off binds, result-set metadata, statement information and statement text in
			// the JSON output.
			ResponseFormat responseFormat = new ResponseFormatImpl.Builder()
			.setBinds(false)
			.setResultSetMetaData(false)
			.setStatementInformation(false)
			.setStatementText(false)
			.build();
			SQLResponseWriter w = new JSONSQLWriter(request, response, sqlDeps, responseFormat);
			SQLExecutor sqlExecutor = new SQLExecutor(sqlDeps);
			sqlExecutor.executeScript(s, w, request, response);
    	} catch (IllegalArgumentException iae) {
    		// Any IllegalArgumentException from parsing, writing or execution ends here as a plain
    		// 400 with no message.
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    		// Commits the error response immediately.
    		response.flushBuffer();
    	}
	}
	
}
