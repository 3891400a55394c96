/*
 * Serves HTTP requests that create, drop or reconfigure pluggable-database snapshots by turning
 * each request into a PdbSnapshotRequest and running its SQL. DELETE and POST take the snapshot
 * name from the matched path template and build the request directly. PUT deserializes the JSON
 * body through the request's Builder and then forces the operation to PUT. Each handler passes the
 * text from createQuery to the inherited executeQuery. A PUT with getScript true instead returns
 * the statement as JSON without running it.
 */
package oracle.dbtools.dbapi.pdbsnapshot;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.dbapi.connections.PDBSQLDependencies;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * No doGet is defined here, so GET on either template goes to the inherited handler. DELETE is
 * listed only for the template that carries :snapshotName.
 */
@Dispatches(value = {
    @PathTemplate(name = "snapshot", value = PdbSnapshotServlet.URI, methods = { "GET", "POST", "PUT" }),
    @PathTemplate(name = "snapshotWithName", value = PdbSnapshotServlet.SNAPSHOTURI, methods = { "GET", "POST", "DELETE" })})
@BelongsTo("ords-db-api")
@IntroducedSince("22.3.0")
@Provides(HttpServlet.class)
public class PdbSnapshotServlet extends DbAdminServlet {

  private final ObjectMapper  jsonMapper;

  public static final String URI = "/database/snapshots/";
  
  public static final String SNAPSHOTURI = "/database/snapshots/:snapshotName";
  
  // Classpath location of the snapshot resource-module XML, returned by getXMLResources.
  private static final String SNAPSHOT_XML_RESOURCE_MODULE = "META-INF/modules/dbapi/sections/snapshot/database.pluggable.snapshot.xml";

  private static final long serialVersionUID = -7091278039359918839L;

  @Inject
  public PdbSnapshotServlet(PathTemplates pathTemplates, PDBSQLDependencies sqlDeps, ResourceModuleDelegates resourceModules, ObjectMapper jsonMapper) {
    super(pathTemplates, sqlDeps, resourceModules);
    this.jsonMapper = jsonMapper;
  }
  
  @Override
  public String getXMLResources() {
    return SNAPSHOT_XML_RESOURCE_MODULE;
  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // Check the URI for the snapshot name
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    MultiMap<String, String> params = uriTemplate.parameters();

    String snapshotName = params.get(PdbSnapshotRequest.SNAPSHOT_NAME);
    
    // The name comes only from the path. A match without it is rejected with ParameterIsRequired
    // before any SQL is built.
    if (snapshotName == null) {
      throw new BadRequestException(
          Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "ParameterIsRequired",
              "Invalid request parameters", PdbSnapshotRequest.SNAPSHOT_NAME)));
    }

    // The builder validates the path name, and req.getMethod() ("DELETE") makes createQuery emit
    // DROP SNAPSHOT.
    PdbSnapshotRequest snapshotRequest = new PdbSnapshotRequest.Builder().setSnapshotName(snapshotName).setOperation(req.getMethod()).build();
    
    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    executeQuery(resp, snapshotRequest.createQuery().toString());
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    
    // Check the URI for the snapshot name
    PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(req);
    MultiMap<String, String> params = uriTemplate.parameters();
    
    // On the template without :snapshotName this is null, which the builder ignores, so the
    // statement names no snapshot.
    String snapshotName = params.get(PdbSnapshotRequest.SNAPSHOT_NAME);
    
    PdbSnapshotRequest snapshotRequest = new PdbSnapshotRequest.Builder()
        .setSnapshotName(snapshotName)
        .setOperation(req.getMethod())
        .build();
    
    resp.setStatus(HttpServletResponse.SC_CREATED);
    executeQuery(resp, snapshotRequest.createQuery().toString());
    
    // Send the resource location back to the client.
    UriRequest uri = UriRequest.uriRequest(req);
    // After the statement runs, the header named by InternalHeaders.FORWARD is set to this
    // request's absolute URI.
    InternalHeaders.FORWARD.set(resp, uri.getAbsoluteLocation());
  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    PdbSnapshotRequest snapshotRequest;

    // Jackson fills the request through PdbSnapshotRequest.Builder, so validation failures in its
    // setters reach this point wrapped in a JsonMappingException.
    try {
      // Parse request json object into POJO
      snapshotRequest = jsonMapper.readValue(req.getInputStream(), PdbSnapshotRequest.class);
    } catch (JsonMappingException e) {
      Throwable throwable = e.getCause();
      // Rethrowing the wrapped BadRequestException keeps its specific message, such as
      // InvalidParameter for a non-numeric maxSnapshots. Other mapping errors become a generic
      // InvalidFormatException. Malformed JSON raises JsonParseException, which is not a
      // JsonMappingException and propagates as an IOException.
      if (throwable instanceof BadRequestException) {
        throw (BadRequestException) throwable;
      }
      throw new BadRequestException(e,
          Reason.reason("request", new TranslatableMessage(DBAPIMessages.class,
              "InvalidFormatException", "Invalid request parameters")));
    }
    
    // Set the operation for the statement
    snapshotRequest.setOperation(HttpMethod.PUT.method());
    // Because the operation was forced to PUT just above, any operation given in the body is
    // discarded. A PUT can therefore only yield the MAX_PDB_SNAPSHOTS and SNAPSHOT MODE
    // statements.
    String statement = snapshotRequest.createQuery().toString();

    // Execute or return statement
    if (snapshotRequest.getGetScript() != null && snapshotRequest.getGetScript()) {
      // With getScript true, the statement is returned as {"statementText": ...} and never
      // executed, and this branch sets no status.
      resp.setContentType(ContentTypes.JSON.mediaType());
      ServletOutputStream os = resp.getOutputStream();
      JSONStreams jsonStreams = new JSONStreamsProvider();

      // Write JSON String to return object
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The JSON is assembled in memory and flushed there, then copied to the servlet stream in
      // one print.
      JSONWriter jsonWriter = jsonStreams.jsonWriter(bos);
      jsonWriter.startObject();
      jsonWriter.propertyName("statementText");
      jsonWriter.value(statement);
      jsonWriter.endObject();

      // Return response
      jsonWriter.flush();
      os.print(bos.toString());
      os.flush();

    } else {
      // A null or false getScript takes this branch: the status is set to 204 before the statement
      // runs.
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      executeQuery(resp, statement);
    }
  }

}
