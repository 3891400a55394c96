/*
 * Serves GeoRaster tables, objects, metadata, cell values, images, raster data, import and export
 * jobs, PL/SQL package calls and virtual mosaics as JAX-RS resources under /v1/{datasource}. Most
 * handlers turn the datasource path segment into a JDBC connection through the shared static ds.
 * The constructor picks ds once, choosing between a WebLogic pool lookup and a Tomcat JNDI lookup,
 * unless setDataSource set it first. JSON handlers write through a Jackson generator into a
 * StringWriter and close the connection before answering. Image, cell-value and raster-data
 * handlers return a StreamingOutput, which holds or reopens a connection until the body is
 * written. A GeorRestException's status code becomes the HTTP status, while most other failures
 * become a 500 whose body is the exception message.
 */
package oracle.spatial.georaster.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import oracle.spatial.esapi.DataValidator;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.rest.SdoGeorRestDataAPI.Filter;
import oracle.spatial.georaster.rest.SdoGeorRestDataAPI.Filter.Param;
import oracle.spatial.georaster.rest.SdoGeorRestDataAPI.Format;
import oracle.spatial.georaster.rest.SdoGeorRestDataAPI.RequestInfo;
import oracle.spatial.georaster.util.JsonParser;
import oracle.spatial.georaster.util.JsonParser.Event;
import oracle.spatial.georaster.util.JsonParser.JsonParsingException;
import oracle.spatial.util.Util;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import oracle.sql.NUMBER;

import weblogic.jdbc.common.internal.RmiDataSource;

@Path("/v1/{datasource}")
public class SdoGeorRS {
	
	/**
	 * Resolves the datasource path segment of a request to an open JDBC connection. The caller
	 * owns the returned connection and must close it.
	 */
	public interface SdoGeorRSDataSource{
		public Connection getConnection(String dsName) throws Exception;
	}
	/**
	 * Finds a pooled data source by pool name among the bindings under the JNDI context "jdbc".
	 */
	public static class WeblogicSdoGeorRSDataSource implements SdoGeorRSDataSource{
		InitialContext ic;
		/**
		 * Only stores the context. The constructor in SdoGeorRS has already checked that "jdbc"
		 * can be listed on it before choosing this class.
		 */
		public WeblogicSdoGeorRSDataSource(InitialContext ic) throws NamingException {
			this.ic=ic;
		}
		@Override
		public Connection getConnection(String dsName) throws Exception {
			// Each call walks every binding again, so nothing is cached between requests.
			NamingEnumeration<NameClassPair> list= ic.list("jdbc");
			DataSource datasource=null;
			while(list.hasMore()) {
				NameClassPair nameClassPair=list.next();
				// The value of each binding is looked up to compare its pool name, not its JNDI
				// name, against dsName.
				Object value=ic.lookup("jdbc/"+nameClassPair.getName());
				if(value instanceof RmiDataSource) {
					// getPoolName is called by reflection and compared with dsName.equals, so
					// dsName must not be null. The first binding whose pool name matches wins.
					if(dsName.equals( value.getClass().getMethod("getPoolName").invoke(value))) {
						datasource=(DataSource)value;
						break;
					}
				}
			}
			// An unknown name is reported as 404, so callers answer "resource not found" rather
			// than a server error.
			if(datasource==null) throw new GeorRestException(404,"resource not found");
			return datasource.getConnection();
		}
	}
	/**
	 * Finds a data source whose JNDI name under java:comp/env/jdbc/ equals dsName, in the style of
	 * a Tomcat resource definition.
	 */
	public static class TomcatDataSource implements SdoGeorRSDataSource{
		InitialContext ic;
		public TomcatDataSource(InitialContext ic) {
			this.ic=ic;
		}
		@Override
		public Connection getConnection(String dsName) throws Exception {
			// If no binding matches, datasource stays null and the getConnection call below
			// throws. The catch then turns that into a 404.
			DataSource datasource = null;
			try {
				NamingEnumeration<NameClassPair> list= ic.list("java:comp/env/jdbc/");
				while (list.hasMore()) {
					NameClassPair nameClassPair =list.next();
					if(nameClassPair.getName().equals(dsName)) {
						datasource = (DataSource)ic.lookup("java:comp/env/jdbc/"+nameClassPair.getName());
						break;
					}
				}
				return datasource.getConnection();
			}catch(Exception e) {
				throw new GeorRestException(404,"invalid data source"); 
			}
		}
	}
	/**
	 * Carries an HTTP status code with a message. Handlers copy getStatusCode into the response
	 * status and getMessage into a plain-text body.
	 */
	public static class GeorRestException extends Exception{
		private static final long serialVersionUID = 578776804590574851L;
		private int statusCode;
		/**
		 * The class keeps its own message field and does not pass it to Exception, so getMessage
		 * below is what returns it.
		 */
		private String message;
		public GeorRestException(int statusCode,String message) {
			this.statusCode=statusCode;
			this.message=message;
		}
		public int getStatusCode() {
			return statusCode;
		}
		@Override
		public String getMessage() {
			return message;
		}
	}
	

	/**
	 * Shared by every instance and every request. Whichever implementation is stored here decides
	 * how datasource names are resolved.
	 */
	private static SdoGeorRSDataSource ds;

	/**
	 * Chooses the implementation lazily on the first construction only. If ic.list("jdbc")
	 * succeeds, the WebLogic pool lookup is used; a NamingException selects the Tomcat lookup
	 * instead.
	 */
	public SdoGeorRS() {
		if(ds==null) {
			InitialContext ic=null;
			try {
				ic=new InitialContext();
				// Used only as a probe: the result is thrown away, and only whether it throws
				// NamingException matters.
				ic.list("jdbc");
				ds=new WeblogicSdoGeorRSDataSource(ic);
			} catch (NamingException e) {
				ds=new TomcatDataSource(ic);
			} 
		}
	}
	
	/**
	 * Replaces the shared lookup for all instances. If it is called before the first constructor
	 * runs, the container probe in the constructor is skipped, because ds is no longer null.
	 */
	public static void setDataSource(SdoGeorRSDataSource dataSource) {
		ds=dataSource;
	}
	
	
	/**
	 * GET on the root lists the GeoRaster tables of the datasource, paginated by the limit and
	 * offset query parameters and filtered by q.
	 */
	@GET
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response listTables(@PathParam("datasource") String datasource,@QueryParam("q") String filter,
							   @Context UriInfo info, @Context SecurityContext sc, @Context ServletContext context){
		// The datasource segment "openapi.json" is a reserved name that serves the bundled OpenAPI
		// document instead of opening a connection. If the resource is missing, an empty 200 body
		// is returned.
		if("openapi.json".equals(datasource)) {
			InputStream in= SdoGeorRS.class.getResourceAsStream("georaster_openapi_v1.json");
			String s="";
			if(in!=null) {
				s=new BufferedReader(new InputStreamReader(in)).lines().collect(Collectors.joining("\n"));
			}
			return Response.ok(s,MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}
		StringWriter writer=new StringWriter();
		try (Connection conn= ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				// listGeoRasterTables writes its fields inside this outer object, so the start and
				// end calls must stay around it.
				parser.writeStartObject();
				SdoGeorRestDataAPI.listGeoRasterTables(conn,filter,parser,new PaginatingRequestInfo(info));
				parser.writeEndObject();
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException err) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(err.getStatusCode()).entity(err.getMessage()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	/**
	 * Adapts the request query string to the RequestInfo used by the listing code. Each getter
	 * reads the query parameters again and uses only the first value of a repeated parameter.
	 */
	private static class PaginatingRequestInfo implements RequestInfo{
		private UriInfo uriInfo;
		public PaginatingRequestInfo(UriInfo uriInfo) {
			this.uriInfo=uriInfo;
		}

		@Override
		public boolean hasPagination() throws GeorRestException {
			List<String> limitOBJ=uriInfo.getQueryParameters().get("limit");
			
			if(limitOBJ==null || limitOBJ.isEmpty()) 
				return false;
			else {
				try {
					if(Long.parseLong(limitOBJ.get(0))<1) {
						throw new GeorRestException(400,"limit parameter must be greater or equal to 1");
					}
				}catch(NumberFormatException e) {
					throw new GeorRestException(400,"invalid limit parameter");
				}
			}
			
			List<String> offsetOBJ=uriInfo.getQueryParameters().get("offset");
			if(offsetOBJ!=null && !offsetOBJ.isEmpty()) {
				try {
					if(Long.parseLong(offsetOBJ.get(0))<0) {
						throw new GeorRestException(400,"offset parameter must be greater or equal to 0");
					}
				}catch(NumberFormatException e) {
					throw new GeorRestException(400,"invalid offset parameter");
				}
				
			}
			return true;
		}

		@Override
		public String getURL() {
			return uriInfo.getAbsolutePath().toString();
		}

		@Override
		public long getOffset() {
			List<String> offsetOBJ=uriInfo.getQueryParameters().get("offset");
			if(offsetOBJ!=null && !offsetOBJ.isEmpty()) {
				return Long.parseLong(offsetOBJ.get(0));
			}
			return 0;
		}

		@Override
		public long getLimit() {
			List<String> limitOBJ=uriInfo.getQueryParameters().get("limit");
			if(limitOBJ!=null && !limitOBJ.isEmpty()) {
				return Long.parseLong(limitOBJ.get(0));
			}
			return 0;
		}

		@Override
		public String getQ() {
			List<String> qOBJ=uriInfo.getQueryParameters().get("q");
			if(qOBJ!=null && !qOBJ.isEmpty()) {
				return qOBJ.get(0);
			}
			return null;
		}
	}
	
	/**
	 * Lists the GeoRaster objects stored in one column of one table, with the same pagination and
	 * q filter as listTables.
	 */
	@GET
	@Path("{tableName}/{georasterColumnName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getGeoRasterList(@PathParam("datasource") String datasource,
									@PathParam("tableName") String tableName,
									@PathParam("georasterColumnName") String columnName,
									@QueryParam("q") String filter,
									@Context UriInfo info){
		StringWriter writer = new StringWriter();
		try (Connection conn= ds.getConnection(datasource)){
			// No start or end object calls wrap this call, unlike listTables.
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestDataAPI.listGeoRasterObjects(conn,parser,new PaginatingRequestInfo(info),tableName, columnName, filter);
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException err) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(err.getStatusCode()).entity(err.getMessage()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

	/**
	 * Initializes the GeoRaster column of the single row selected by q. An optional JSON body can
	 * name the raster data table and raster id to use.
	 */
	@PUT
	@Path("{tableName}/{georasterColumnName}")
	public Response putRaster(@PathParam("datasource") String datasource,
			 				  @PathParam("tableName") String tableName,
			 				  @PathParam("georasterColumnName") String columnName,
			 				  @QueryParam("q") String filter,
			 				  String body,
							  @Context UriInfo info, @Context SecurityContext sc
			 				  ){
		// -1 stands for "no raster id given", and init passes the id to the database only when it
		// is not -1.
		String rasterDataTable=null;
		int rasterID=-1;
		if(body!=null) {
			try(StringReader reader= new StringReader(body);JsonParser jsonParser=new JsonParser(reader)) {
				// depth only counts down, so the loop ends at the first END_OBJECT it meets or as
				// soon as both values are found.
				int depth=0;
				if(jsonParser.next()==Event.START_OBJECT) {
					depth++;
					keys: while(depth>0) {
						switch(jsonParser.next()) {
							case END_OBJECT:{
								depth--;
								break;
							}
							case KEY_NAME:{
								String keyName=jsonParser.getString();
								// Keys are matched without regard to case, and both the short and
								// long forms are accepted. For example, {"rdt":"RDT_1","RID":5}
								// gives rasterDataTable "RDT_1" and rasterID 5, and the loop
								// breaks right after the id.
								if("RDT".equalsIgnoreCase(keyName) || "rasterDataTable".equalsIgnoreCase(keyName)) {
									// Advances to the value that follows the key before reading
									// it. The value is taken as it comes, with no check of its
									// JSON type.
									jsonParser.next();
									rasterDataTable=jsonParser.getString();
								}else if("RID".equalsIgnoreCase(keyName)|| "rasterID".equalsIgnoreCase(keyName)) {
									jsonParser.next();
									rasterID=jsonParser.getInt();
								}
								// The labeled break leaves the while loop, not just the switch,
								// once both values have been read.
								if(rasterDataTable!=null && rasterID!=-1) break keys;
								break;
							}
							default:{break;}
						}
					}
				}
			}catch(JsonParsingException e) {
				// Malformed JSON answers 500 with the parser's message, and init is not called.
				return Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
			}
		}
		// A null body reaches init with a null table and -1, which produces SDO_GEOR.INIT().
		return init(datasource, tableName, columnName, rasterDataTable, rasterID, filter, info);
	}

	/**
	 * Runs a count query to check that the q filter selects exactly one row. It then updates that
	 * row's column to MDSYS.SDO_GEOR.INIT with 0, 1 or 2 bind arguments, and returns the resulting
	 * object listing.
	 */
	private Response init(	String datasource,
							String tableName,
							String columnName,
							String rasterDataTable,
							long rasterID,
							String filter,
							UriInfo info){
		try (Connection conn= ds.getConnection(datasource)){
			// Without a dot in tableName, the connection's current schema is used. For
			// "GIS.IMAGES", the schema becomes GIS and the table IMAGES, split at the first dot
			// only.
			String schemaName=conn.getSchema();
			String tableNameOnly=tableName;
			if(tableName.contains(".")) {
				schemaName = tableName.substring(0,tableName.indexOf("."));
				tableNameOnly=tableName.substring(tableName.indexOf(".")+1);
			}
			
			// Schema, table and column are passed through the Util quoting helpers before being
			// concatenated into SQL, because identifiers cannot be bind parameters.
			String canonicalSchema=Util.enquoteNameSQLName(conn,schemaName,true);
			String canonicalTable=Util.enquoteTableName(conn,tableNameOnly);
			String canonicalColumn=Util.enquoteColumnName(conn,columnName);
			
			// Filter turns the q string into WHERE conditions with their own ordered bind
			// parameters. An empty filter adds no WHERE clause, so every row is counted.
			Filter f=new Filter(conn);
			f.processFilter(filter);

			// count(*) over () repeats the total row count on every row, so reading the first row
			// is enough. Any total other than 1 answers 400 before anything is changed.
			try(PreparedStatement pstmt= conn.prepareStatement("SELECT count(*) over () FROM "+canonicalSchema+"."+canonicalTable+" A "+(f.isEmpty()?"":" WHERE "+f.getWhereConditions()))) {
				List<Param> params= f.getParamList();
				for(int k=0;k<params.size();k++) {
					// Filter parameters are bound from position 1 in list order, matching the
					// order of the placeholders in getWhereConditions.
					Param p=params.get(k);
					p.addToStatement(pstmt, k+1);
				}
				try(ResultSet rset=pstmt.executeQuery()){
					rset.next();
					if(rset.getInt(1)!=1)
						return Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity("The provided filter should limit to a single row.").build();
				}
			}
			boolean hasRDT=false;
			boolean hasRID=false;
			String placeholder="";
			// The raster id is used only together with a non-blank table name. An id without a
			// table falls back to INIT() with no arguments. Examples: RDT "RDT_1" and id 5 give
			// INIT(?,?); RDT alone gives INIT(?); neither gives INIT().
			if(rasterDataTable!=null && !rasterDataTable.trim().isEmpty()) {
				hasRDT=true;
				placeholder="?";
				if(rasterID!=-1) {
					hasRID=true;
					placeholder="?,?";
				}
			}
			try(PreparedStatement pstmt= conn.prepareStatement("UPDATE "+canonicalSchema+"."+canonicalTable+" SET "+canonicalColumn+" = MDSYS.SDO_GEOR.INIT("+placeholder+") "+(f.isEmpty()?"":" WHERE "+f.getWhereConditions()))) {
				// The INIT arguments come before the WHERE clause in the SQL text, so they take
				// the first positions. The filter parameters continue from the next index k.
				int k=1;
				if(hasRDT) {
					// The table name is trimmed here, matching the blank check that enabled
					// hasRDT.
					pstmt.setString(k++, rasterDataTable.trim());
					if(hasRID) {
						pstmt.setLong(k++, rasterID);
					}
				}
				List<Param> params= f.getParamList();
				for(int i=0;i<params.size();i++) {
					Param p=params.get(i);
					p.addToStatement(pstmt, k++);
				}
				pstmt.execute();
				int updateCount=pstmt.getUpdateCount();
				if(updateCount<1) {
					return Response.serverError().type(MediaType.TEXT_PLAIN).status(500).entity("No rows where updated.").build();
				}
				// Reaching here means the count check was passed but the update still touched
				// several rows. The rollback undoes it before the 500 is returned.
				if(updateCount>1) {
					conn.rollback();
					return Response.serverError().type(MediaType.TEXT_PLAIN).status(500).entity("More than one row was updated. reverting changes.").build();
				}
			}

			StringWriter writer = new StringWriter();
			try (JsonGenerator parser=getJsonGenerator(writer)){
				// Answers with the listing for the same table, column and filter, so the client
				// sees the newly initialized object.
				SdoGeorRestDataAPI.listGeoRasterObjects(conn,parser,new PaginatingRequestInfo(info),tableName, columnName, filter);
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException err) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(err.getStatusCode()).entity(err.getMessage()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
    /**
     * Each call builds a new ObjectMapper. The generator writes into the given writer or stream,
     * and closing the generator ends the output.
     */
    private JsonGenerator getJsonGenerator(Writer writer) throws IOException {
    	return new ObjectMapper().createGenerator(writer);
	}

    private JsonGenerator getJsonGenerator(OutputStream os) throws IOException {
    	return new ObjectMapper().createGenerator(os);
	}

	/**
	 * Returns the JSON description of one GeoRaster object, identified by raster data table and
	 * raster id. Metadata is included only when includeMetadata=true.
	 */
	@GET
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getGeorasterObject(@PathParam("datasource") String datasource,
									   @PathParam("tableName") String tableName,
									   @PathParam("georasterColumnName") String columnName,
									   @PathParam("rid") int rid,
									   @PathParam("rdt") String rdt,
									   @QueryParam("includeMetadata") @DefaultValue("false") boolean includeMetadata,
									   @Context UriInfo info){
		try (Connection conn= ds.getConnection(datasource)){
			// rid arrives as an int and is wrapped as an Oracle NUMBER for the JGeoRaster
			// constructor.
			JGeoRaster raster=new JGeoRaster(conn,rdt,new NUMBER(rid));
			StringWriter writer = new StringWriter();
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestDataAPI.writeGeoRasterObject(parser, info.getRequestUri().toString(), tableName, columnName, raster,false,includeMetadata);
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeoRasterException e) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(404).entity(e.getMessage()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

	@PUT
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response loadRaster(
							 @PathParam("datasource") String datasource,
							 @PathParam("tableName") String tableName,
							 @PathParam("georasterColumnName") String columnName,
							 @PathParam("rdt") String rdt,
							 @PathParam("rid") int rid,
							 String body){
		try {
			ObjectMapper mapper=new ObjectMapper();
			Map map=mapper.readValue(body, HashMap.class);
			// fileName is required: if it is missing, map.get returns null and toString throws,
			// which the catch below turns into a 500.
			String fileName=map.get("fileName").toString();
			List<String> creationOptions=(List<String>) map.get("creationOption");
			// An absent creationOption becomes an empty list, so the manager never receives null.
			if(creationOptions==null) creationOptions=Collections.emptyList();
			ImportExportManager manager=ImportExportManager.getInstance();
			long id= manager.addImportTask(datasource, tableName, columnName, rdt, rid,fileName,creationOptions);
			return Response.accepted("{\"id\":"+id+"}").type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

	@GET
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/{format}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response exportRaster(
							 @PathParam("datasource") String datasource,
							 @PathParam("tableName") String tableName,
							 @PathParam("georasterColumnName") String columnName,
							 @PathParam("rdt") String rdt,
							 @PathParam("rid") int rid,
							 @PathParam("format") String format,
							 @Context UriInfo info){
		try {
			MultivaluedMap<String,String> params=info.getQueryParameters();
			String fileName=params.getFirst("fileName");
			List<String> creationOptions=params.get("creationOption");
			// A fresh ArrayList is used when no creationOption is given, so the manager gets an
			// empty list rather than null.
			if(creationOptions==null) creationOptions=new ArrayList<String>();

			ImportExportManager manager=ImportExportManager.getInstance();
			// The export task receives neither the table nor the column; only rdt and rid identify
			// the raster.
			long id= manager.addExportTask(datasource, rdt, rid,format,fileName,creationOptions);
			return Response.accepted("{\"id\":"+id+"}").type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

	@GET
	@Path("jobs")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response listJobs(
							 @PathParam("datasource") String datasource,
							 @Context UriInfo info){
		try {
			ImportExportManager manager=ImportExportManager.getInstance();
			StringBuilder json=new StringBuilder();
			// The JSON is assembled as text: listTasks appends the items between the brackets
			// written here, given the request URI to build links from.
			json.append("{\"items\":[");
			manager.listTasks(json,info.getRequestUri().toString());
			json.append("]}");
			return Response.ok(json.toString()).type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Exception e){
			return Response.status(404).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}
	}

	@GET
	@Path("jobs/{id}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response getJobByID(@PathParam("datasource") String datasource, @PathParam("id") long id){
		ImportExportManager manager=ImportExportManager.getInstance();
		try {
			return Response.ok(manager.getTaskStatus(id)).type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Exception e){
			e.printStackTrace();
			return Response.status(404).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}
	}

	@DELETE
	@Path("jobs/{id}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response deleteJobByID(@PathParam("datasource") String datasource, @PathParam("id") long id){
		ImportExportManager manager=ImportExportManager.getInstance();
		try {
			return Response.ok(manager.removeTask(id).JSON()).type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Exception e){
			return Response.status(404).type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}
	}
	
 	@GET
 	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/metadata")
 	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON,MediaType.TEXT_XML })
 	public Response getMetadata(@PathParam("datasource") String datasource,
 								@PathParam("tableName") String tableName,
 								@PathParam("georasterColumnName") String columnName,
 								@PathParam("rid") int rid,
 								@PathParam("rdt") String rdt,
 								@QueryParam("elements") String elements,
 							 	@HeaderParam("accept") String accept){
    	boolean json=true;
    	if("text/xml".equals(accept))
    		json=false;
 		try (Connection conn= ds.getConnection(datasource)){
 			// The connection stays open while the response is built, because getMetadata reads the
 			// metadata eagerly into the response entity.
 			return getMetadata(conn,tableName,columnName,rdt,rid,elements,json);
 		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
 	}
	
 	/**
 	 * Shared by the GET and PUT metadata handlers. elements is passed through to the data API to
 	 * select metadata elements, and json selects both the rendering and the content type.
 	 */
 	private static Response getMetadata(Connection conn,String tableName,String columnName,String rdt,long rid,String elements,boolean json) throws SQLException, GeoRasterException {
		SdoGeorRestDataAPI rd=new SdoGeorRestDataAPI(conn,tableName,columnName,rdt,rid);
		return Response.ok(rd.getMetadata(elements,json), json?MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8"):MediaType.TEXT_XML_TYPE).build();
 	}

	@PUT
 	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/metadata")
 	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON,MediaType.APPLICATION_XML })
	public Response setMetadata(@PathParam("datasource") String datasource,
								@PathParam("tableName") String tableName,
								@PathParam("georasterColumnName") String columnName,
								@PathParam("rid") long rid,
								@PathParam("rdt") String rdt,
								String body){
 		try (Connection conn= ds.getConnection(datasource)){
			String u_column=Util.enquoteTableName(conn,columnName);
			String u_table=Util.enquoteTableName(conn,tableName);
	 		// The metadata is replaced through an attribute update on the GeoRaster column, and
	 		// the row is chosen by its raster data table and raster id.
	 		try(PreparedStatement pstmt=conn.prepareStatement("UPDATE "+u_table+" A SET A."+u_column+".METADATA=XMLType(?)"
	 														  +"  WHERE A."+u_column+".RASTERDATATABLE=? AND A."+u_column+".RASTERID=?")){
		    	pstmt.setString(1,body);
		    	pstmt.setString(2,rdt);
		    	pstmt.setLong(3,rid);
		    	int res=pstmt.executeUpdate();
		    	// Exactly one row must change. Zero or several rows are rolled back and answered
		    	// with 400.
		    	if(res!=1) {
		    		conn.rollback();
		    		return Response.status(400).entity("Error on update metadata").build();
		    	}
	 		}
	 		try(PreparedStatement pstmt=conn.prepareStatement("SELECT sdo_geor.schemavalidate(A."+u_column+") FROM "+u_table+"A WHERE A."+u_column+".RASTERDATATABLE=? AND A."+u_column+".RASTERID=?")){
		    	pstmt.setString(1,rdt);
		    	pstmt.setLong(2,rid);
		    	try(ResultSet result=pstmt.executeQuery()){
		    		result.next();
		    		String sb=result.getString(1);
		    		// schemavalidate returns the string "TRUE" on success. Any other result is the
		    		// validation message, which is sanitized before being echoed back in the 400
		    		// body.
		    		if(!"TRUE".equals(sb)) {
		    			conn.rollback();
		    			return Response.status(400).entity("SchemaValidate Error:"+DataValidator.sanitize(sb, true)).build();
		    		}
		    	}
	 		}
			// elements is null and json is false, so the whole metadata document comes back as
			// XML.
			return getMetadata(conn,tableName,columnName,rdt,rid,null,false);
 		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	@GET
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/cellValues")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getCellValues(@PathParam("datasource") String datasource,
							 @PathParam("tableName") String tableName,
							 @PathParam("georasterColumnName") String columnName,
							 @PathParam("rid") int rid,
							 @PathParam("rdt") String rdt,
							 @QueryParam("ptGeom") String ptGeom,
							 @QueryParam("rowNumbers") String rowNumbers,
							 @QueryParam("colNumbers") String colNumbers,
							 @QueryParam("bandNumber") @DefaultValue("0") int bandNumber,
							 @QueryParam("pyramidLevel") @DefaultValue("0") int pyramidLevel,
							 @Context UriInfo info){
 		try {
 			// Not a try-with-resources, because the body is written after this method returns. The
 			// connection is closed in the finally block of write instead.
 			Connection conn= ds.getConnection(datasource);
			// Values that come from the request are sanitized before they are passed to the data
			// API.
			String sanitizedRDT = DataValidator.sanitize(rdt,true);
			String sanitizedPtGeom = DataValidator.sanitize(ptGeom,true);
			String sanitizedRowNumbers = DataValidator.sanitize(rowNumbers,true);
			String sanitizedColNumbers = DataValidator.sanitize(colNumbers,true);
 		return Response.ok(new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				 try (JsonGenerator  parser=getJsonGenerator(os)){
					 SdoGeorRestDataAPI.getCellValues(conn,parser,
					 		info.getRequestUri().toString(),
					 sanitizedRDT,rid,sanitizedPtGeom,sanitizedRowNumbers,sanitizedColNumbers,pyramidLevel,bandNumber);
				}catch(GeorRestException err) {
					// Errors raised while streaming must be thrown as WebApplicationException,
					// because a Response can no longer be returned from this point.
					throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(err.getStatusCode()).entity(err.getMessage()).build());
				}catch(Exception err) {
					// ORA-13415 is recognized by its message prefix and answered as 400 with a
					// short message. Any other exception's message, such as "ORA-01403 ...", falls
					// through to the generic 500.
					if(err.getMessage().startsWith("ORA-13415: invalid or out of scope point specification"))
						throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity("invalid or out of scope point specification").build());
					err.printStackTrace();
					throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build());
				} finally {
					close(conn);
				}
			}}, MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
    
   	@GET
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/rasterImage")
	@Produces({ MediaType.TEXT_PLAIN, "image/jpeg", "image/gif", "image/bmp", "image/png" })
   	public Response getRasterImageGET(@PathParam("datasource") String datasource,
							 @PathParam("tableName") String tableName,
							 @PathParam("georasterColumnName") String columnName,
							 @PathParam("rid") int rid,
							 @PathParam("rdt") String rdt,
							 @QueryParam("param") String param,
							 @QueryParam("format") String format,
							 @QueryParam("thumbnail") @DefaultValue("false") boolean thumbnail,
							 @HeaderParam("accept") String accept,
						 	 @Context UriInfo info){
    	// Values come decoded, and only the first value of a repeated parameter is used. Keys are
    	// matched without regard to case.
    	MultivaluedMap<String, String> qsMap=info.getQueryParameters(true);
    	Iterator<Entry<String,List<String>>> entriesIt=qsMap.entrySet().iterator();
    	StringBuilder extraParams=new StringBuilder();
    	// cropWin, pyramidLevel and bandNumbers query parameters are merged into the rasterOps of param,
    	// IPMethod into its renderOps
    	String ipmethod=null;
    	while(entriesIt.hasNext()) {
    		Entry<String, List<String>> entry=entriesIt.next();
    		String key=entry.getKey();  
    		if("cropWin".equalsIgnoreCase(key)) {
    			// Each extra is appended with a leading comma; the first comma is removed below.
    			// For example, cropWin=0,0,99,99 and pyramidLevel=2 give
    			// "cropArea":[0,0,99,99],"pyramidLevel":2.
    			extraParams.append(",\"cropArea\":[").append(entry.getValue().get(0)).append("]");
    		}else if("pyramidLevel".equalsIgnoreCase(key)) {
    			extraParams.append(",\"pyramidLevel\":").append(entry.getValue().get(0));
    		}else if("bandNumbers".equalsIgnoreCase(key)) {
    			extraParams.append(",\"bandNumbers\":\"").append(entry.getValue().get(0)).append("\"");
    		}else if("IPMethod".equalsIgnoreCase(key)) {
    			ipmethod=entry.getValue().get(0);
    		}
    	}
    	if(extraParams.length()>0) {
    		extraParams.delete(0, 1);
    		// When param has no rasterOps, its closing brace is dropped and a rasterOps object
    		// holding the extras is added. When rasterOps is present, the last two characters are
    		// dropped, and the extras plus two closing braces take their place.
    		if(param!=null && !param.isEmpty()) {
    			if(param.indexOf("\"rasterOps\"")==-1) {
    				extraParams.insert(0, param.substring(0,param.length()-1)+"\"rasterOps\":{").append("}}");
    			}else {
    				extraParams.insert(0, param.substring(0,param.length()-2)).append("}}");
    			}
    			param=extraParams.toString();
    		}else {
    			// With no param, a getRasterSubset operation is built. For example, pyramidLevel=2
    			// alone gives
    			// {"rasterOps":{"opName":"getRasterSubset","opParam":{"pyramidLevel":2}}}.
    			extraParams.insert(0,"{\"rasterOps\":{\"opName\":\"getRasterSubset\",\"opParam\":{").append("}}}");
    			param=extraParams.toString();
    		}
    	}
    	if(ipmethod!=null) {
    		if(param!=null && !param.isEmpty()) {
    			int pos=param.indexOf("\"renderOps\"");
    			if(pos==-1) {
    				// Without renderOps, a renderOps object is put in front of the existing
    				// members. For example, IPMethod=m with param {"a":1} gives
    				// {"renderOps":{"IPMethod":"m"},"a":1}.
    				param="{\"renderOps\":{\"IPMethod\":\""+ipmethod+"\"},"+param.substring(1);
    			}else {
    				// The offsets assume "renderOps" is followed directly by :{ with no
    				// whitespace, so the IPMethod entry lands right after that opening brace.
    				param=param.substring(0, pos+"\"renderOps\"".length()+2)
    						 +"\"IPMethod\":\""+ipmethod+"\","
    						 +param.substring(pos+"\"renderOps\"".length()+3);
    			}
    		}else {
    			param="{\"renderOps\":{\"IPMethod\":\""+ipmethod+"\"}}";
    		}
    	}
    	return getRasterImage(datasource, tableName, columnName, rid, rdt, format, accept, thumbnail, param);
    }
    
   	@POST
	@Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/rasterImage")
	@Produces({ MediaType.TEXT_PLAIN, "image/jpeg", "image/gif", "image/bmp", "image/png" })
   	public Response getRasterImagePOST(@PathParam("datasource") String datasource,
							 @PathParam("tableName") String tableName,
							 @PathParam("georasterColumnName") String columnName,
							 @PathParam("rid") int rid,
							 @PathParam("rdt") String rdt,
							 @QueryParam("format") String format,
							 @QueryParam("thumbnail") @DefaultValue("false") boolean thumbnail,
							 @HeaderParam("accept") String accept,
							 String param){
    	return getRasterImage(datasource, tableName, columnName, rid, rdt, format, accept, thumbnail, param);
    }

	/**
	 * Chooses the output format, sanitizes the inputs and returns a StreamingOutput that renders
	 * the image when the response body is written.
	 */
	private Response getRasterImage(String datasource,
							 String tableName,
							 String columnName,
							 int rid,
							 String rdt,
							 String format,
						 	 String accept,
						 	 boolean thumbnail,
							 String param){
    	Format fmt=Format.DEFAULT;
		// The Accept header wins over the format query parameter. An Accept value other than the
		// four image types leaves DEFAULT, so format is consulted next.
		if(accept!=null) {
			if("image/jpeg".equalsIgnoreCase(accept)) {fmt=Format.JPEG;
			}else if("image/gif".equalsIgnoreCase(accept)) {fmt=Format.GIF;
			}else if("image/bmp".equalsIgnoreCase(accept)) {fmt=Format.BMP;
			}else if("image/png".equalsIgnoreCase(accept)) {fmt=Format.PNG;
			}
		}
		// An unknown format value is rejected with 400 only when the Accept header did not already
		// fix the format. With neither given, the choice is left to getMediaType.
		if(fmt==Format.DEFAULT && format!=null) {
			 if("jpeg".equalsIgnoreCase(format)) {fmt=Format.JPEG;
			}else if("gif".equalsIgnoreCase(format)) {fmt=Format.GIF;
			}else if("bmp".equalsIgnoreCase(format)) {fmt=Format.BMP;
			}else if("png".equalsIgnoreCase(format)) {fmt=Format.PNG;
			}else {
	    		return Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity("Unsupported image format").build();
			}
		}
		try {
			String sanitizedDatasource = DataValidator.sanitize(datasource,true);
			String sanitizedParam = DataValidator.sanitize(param,true);
			String sanitizedRDT = DataValidator.sanitize(rdt,true);
			String sanitizedColumnName = DataValidator.sanitize(columnName,true);
			String sanitizedTableName = DataValidator.sanitize(tableName,true);
			// Building the output opens a connection right away to load the raster description.
			// Lookup or load errors are therefore caught here, before the response starts.
			GeorRestDataStreamingOutput so=new GeorRestDataStreamingOutput(sanitizedDatasource, sanitizedTableName, sanitizedColumnName, sanitizedRDT, rid, fmt, thumbnail, sanitizedParam);
			// so.getMediaType() runs now, before write, and it resolves a DEFAULT format. That
			// order lets write see the final outFormat.
			return Response.ok(so, so.getMediaType()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	/**
	 * Holds one raster description between the request and the streaming of the image. A separate
	 * connection is used for the description and for the writing.
	 */
	private static class GeorRestDataStreamingOutput implements StreamingOutput{
		private String datasource;
		/**
		 * Built in the constructor and then given a fresh connection in write via setConnection,
		 * because the constructor's connection is closed by the time the body is written.
		 */
		private SdoGeorRestDataAPI rd=null;
		private Format outFormat;
		private boolean thumbnail;
		private String param;

		public GeorRestDataStreamingOutput(
				String datasource,
				 String tableName,
				 String columnName,
				 String rdt,
				 long rid,
				 Format format,
				 boolean thumbnail,
				 String param) throws Exception{
			this.datasource=datasource;
			this.outFormat=format;
			this.thumbnail=thumbnail;
			this.param=param;
			try (Connection conn= ds.getConnection(datasource)){
				rd=new SdoGeorRestDataAPI(conn,tableName,columnName,rdt,rid);
			}
		}

		/**
		 * Maps the format to its media type. DEFAULT becomes PNG for a pseudocolor raster and JPEG
		 * otherwise, and outFormat is updated to match, so this must run before write.
		 */
		public MediaType getMediaType() {
			MediaType mediaType=null;
			switch(outFormat){
			case JPEG: mediaType=new MediaType("image","jpeg");break;
			case GIF: mediaType=new MediaType("image","gif");break;
			case BMP: mediaType=new MediaType("image","bmp");break;
			case PNG: mediaType=new MediaType("image","png");break;
				default:{
					if(rd.isPseudocolor()) {
						mediaType=new MediaType("image","png");outFormat=Format.PNG;
					}else {
						mediaType=new MediaType("image","jpeg");outFormat=Format.JPEG;
					}
				}
			}
			return mediaType;
		}
		
		@Override
		public void write(OutputStream os) throws IOException, WebApplicationException {
			// A second connection is opened for streaming, because the constructor closed its own
			// connection once the description was loaded.
			try(Connection conn= ds.getConnection(datasource)){
				rd.setConnection(conn);
				rd.getRasterImage(outFormat,thumbnail,param,os);
			}catch(IOException err) {
				// An IOException whose message is "GeorRestException" carries a GeorRestException
				// as its cause, and that cause's status code and message are restored.
				if("GeorRestException".equals(err.getMessage())) {
					GeorRestException ge=(GeorRestException)err.getCause();
					throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build());
				}else {
					throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build());
				}
			}catch(GeorRestException err) {
				throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(err.getStatusCode()).entity(err.getMessage()).build());
			}catch(Throwable err) {
				err.printStackTrace();
				throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build());
			}
		}
	}

    @POST
    @Produces("multipart/mixed")
    @Path("{tableName}/{georasterColumnName}/{rdt}/{rid}/rasterData")
    public Response getRasterData(
						 		@PathParam("datasource") String datasource,
						 		@PathParam("tableName") String tableName,
						 		@PathParam("georasterColumnName") String columnName,
						 		@PathParam("rid") int rid,
						 		@PathParam("rdt") String rdt,
						 		@QueryParam("format") @DefaultValue("RAW") String format,
						 		@HeaderParam("accept") String accept,
						 		String param,
						 		@Context UriInfo uriInfo) {
		try {
			String sanitizedColumnName = DataValidator.sanitize(columnName,true);
			String sanitizedTableName = DataValidator.sanitize(tableName,true);
			String sanitizedRDT = DataValidator.sanitize(rdt,true);
			String sanitizedFormat = DataValidator.sanitize(format,true);
			String sanitizedParam = DataValidator.sanitize(param,true);
			// Opened outside any try-with-resources so that it survives until write runs. It is
			// closed in write's finally block.
			Connection conn= ds.getConnection(datasource);
			return Response.ok(new StreamingOutput() {
				@Override
				public void write(OutputStream os) throws IOException, WebApplicationException {
					 try{
						 // The data API object is built inside write, so an error loading the
						 // raster surfaces while streaming and is thrown as
						 // WebApplicationException.
						 SdoGeorRestDataAPI api = new SdoGeorRestDataAPI(conn,sanitizedTableName,sanitizedColumnName,sanitizedRDT,rid);
						 api.getRasterData(sanitizedFormat,sanitizedParam,uriInfo.getRequestUri().toString(),os);
					}catch(GeorRestException ge) {
						throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build());
					} catch (Exception e) {
						e.printStackTrace();
						throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build());
					}finally {
						close(conn);
					}
				}
			}, new MediaType("multipart", "mixed; boundary=GeoRasterData")).build();
		}catch(GeorRestException ge) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
		}catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
    }
	
    /**
     * Closes quietly: null is ignored and any exception from close is discarded, so cleanup in a
     * finally block never replaces the original error.
     */
    private static void close(AutoCloseable c) {
    	if(c!=null) try {c.close();} catch (Exception e) {}
    }
    
    /**
     * Each of the six package routes lists the callable procedure names of one MDSYS GeoRaster
     * package through listProcedures.
     */
    @GET
    @Path("sdo_geor")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeor(@PathParam("datasource") String datasource, 
    								@Context SecurityContext sc, 
    								@Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR,datasource,info);
    }

    @GET
    @Path("sdo_geor_aggr")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeorAggr(@PathParam("datasource") String datasource, @Context SecurityContext sc, @Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR_AGGR,datasource,info);
    }

    @GET
    @Path("sdo_geor_admin")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeorAdmin(@PathParam("datasource") String datasource, @Context SecurityContext sc, @Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR_ADMIN,datasource,info);
    }

    @GET
    @Path("sdo_geor_ip")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeorIP(@PathParam("datasource") String datasource, @Context SecurityContext sc, @Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR_IP,datasource,info);
    }

    @GET
    @Path("sdo_geor_ra")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeorRA(@PathParam("datasource") String datasource, @Context SecurityContext sc, @Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR_RA,datasource,info);
    }

    @GET
    @Path("sdo_geor_utl")
    @Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
    public Response listSdoGeorUtl(@PathParam("datasource") String datasource, @Context SecurityContext sc, @Context UriInfo info) {
    	return listProcedures(GeorPackage.SDO_GEOR_UTL,datasource,info);
    }

    /**
     * Selects which package's procedure names listProcedures queries.
     */
    protected enum GeorPackage{
    	SDO_GEOR,SDO_GEOR_AGGR,SDO_GEOR_ADMIN,SDO_GEOR_IP,SDO_GEOR_RA,SDO_GEOR_UTL
    }
    
    /**
     * Queries all_arguments for the distinct procedure names of one package, in name order. Names
     * pass through sanitize and isSupported, and the rest are written as the JSON {"items":[...]}.
     */
    private Response listProcedures(GeorPackage gp,String datasource, UriInfo info) {
		String query=null;
		// Every enum constant has a case, so query is set for any value of gp.
		switch(gp) {
			case SDO_GEOR:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR' order by object_name";break;
			case SDO_GEOR_AGGR:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR_AGGR' order by object_name";break;
			case SDO_GEOR_ADMIN:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR_ADMIN' order by object_name";break;
			case SDO_GEOR_IP:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR_IP' order by object_name";break;
			case SDO_GEOR_RA:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR_RA' order by object_name";break;
			case SDO_GEOR_UTL:query="select distinct object_name from all_arguments where package_name = 'SDO_GEOR_UTL' order by object_name";break;
		}

		try (Connection conn= ds.getConnection(datasource);Statement stmt=conn.createStatement()){
			stmt.execute(query);
			StringWriter writer=new StringWriter();
			try(ResultSet rset=stmt.getResultSet();JsonGenerator  parser=getJsonGenerator(writer)) {
				parser.writeStartObject();
				parser.writeArrayFieldStart("items");
				while(rset.next()) {
					// The name is sanitized before it is checked, so isSupported sees the
					// sanitized form.
					String procName=DataValidator.sanitize(rset.getString(1),true);
					if(!isSupported(procName)) continue;
					parser.writeString(procName);
				}
				parser.writeEndArray();
				parser.writeEndObject();
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
	    }catch(Throwable e) {
	    	e.printStackTrace();
	    	return Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
	    }
    }

	/**
	 * Rejects null or empty names and any name in UNSUPPORTED_PROC_SET. Names beginning with GET
	 * or SET are kept only when listed in SUPPORTED_GET_SET; a name starting with neither prefix
	 * passes if it is not in the unsupported set.
	 */
	private boolean isSupported(String procName) {
		if(procName==null || procName.isEmpty()) return false;
		if(SdoGeorRestAPI.UNSUPPORTED_PROC_SET.contains(procName)) return false;
		if((procName.startsWith("GET") || procName.startsWith("SET")) && !SdoGeorRestAPI.SUPPORTED_GET_SET.contains(procName)) return false;
		return true;
	}

	/**
	 * Each package route accepts a JSON request body and runs the named procedure of that package
	 * through invokePackage.
	 */
	@POST
	@Path("sdo_geor/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,
				            	@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor",functionName,requestBody);
	}

	@POST
	@Path("sdo_geor_aggr/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorAggrPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor_aggr",functionName,requestBody);
	}

	@POST
	@Path("sdo_geor_ip/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorIPPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor_ip",functionName,requestBody);
	}

	@POST
	@Path("sdo_geor_ra/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorRAPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor_ra",functionName,requestBody);
	}

	@POST
	@Path("sdo_geor_admin/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorAdminPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor_admin",functionName,requestBody);
	}

	@POST
	@Path("sdo_geor_utl/{functionName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response sdoGeorUtlPackage(@PathParam("datasource") String datasource,
								@PathParam("functionName") String functionName,
				            	String requestBody,@Context SecurityContext sc){
		return invokePackage(datasource,"sdo_geor_utl",functionName,requestBody);
	}
	
	/**
	 * Builds an SdoGeorRestAPI call for package, function and JSON body, and returns what
	 * executeAPI writes as the JSON response.
	 */
	private Response invokePackage(String datasource,String packageName,String functionName,String jsonRequest) {
		try(Connection conn= ds.getConnection(datasource)) {
			SdoGeorRestAPI api=new SdoGeorRestAPI(conn,packageName,functionName,jsonRequest);
			StringWriter writer=new StringWriter();
			api.executeAPI(writer);
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
	    }catch(IllegalStateException ise) {
	    	if("GeorRestException".equals(ise.getMessage())) {
	    		GeorRestException ge=(GeorRestException)ise.getCause();
	    		return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
	    	}else {
		    	ise.printStackTrace();
		    	return Response.serverError().type(MediaType.TEXT_PLAIN).entity(ise.getMessage()).build();
	    	}
	    }catch(GeorRestException ge) {
	    	ge.printStackTrace();
	    	return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
	    }catch(Throwable e) {
	    	e.printStackTrace();
	    	return Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
	    }
	}
	
	/**
	 * Lists the virtual mosaics of the datasource, with the same limit and offset pagination as
	 * the table listing.
	 */
	@GET
	@Path("vm")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response listVMs(@PathParam("datasource") String datasource,
							@Context UriInfo info) {
		StringWriter writer=new StringWriter();
		try (Connection conn=ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestVmAPI.listVms(conn,parser,new PaginatingRequestInfo(info));
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException ge) {
	    	return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
	    }catch(Exception err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	@PUT
	@Path("vm/{virtualMosaicName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response putVm(@PathParam("datasource") String datasource,
							@PathParam("virtualMosaicName") String vmName,
				            String jsonRequest,
							@Context UriInfo info) {
		StringWriter writer=new StringWriter();
		try (Connection conn=ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestVmAPI.createVirtualMosaic(conn,vmName,parser,jsonRequest,info.getAbsolutePath().toString());
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException ge) {
			ge.printStackTrace();
	    	return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
	    }catch(Throwable err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	@GET
	@Path("vm/{virtualMosaicName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getVm(@PathParam("datasource") String datasource,
							@PathParam("virtualMosaicName") String vmName,
							@Context UriInfo info) {
		StringWriter writer=new StringWriter();
		try (Connection conn=ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestVmAPI.getVirtualMosaic(conn,vmName,parser,info.getAbsolutePath().toString());
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException ge) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
		}catch(Exception err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}
	
	@DELETE
	@Path("vm/{virtualMosaicName}")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response deleteVm(@PathParam("datasource") String datasource,
							@PathParam("virtualMosaicName") String vmName,
							@Context UriInfo info) {
		StringWriter writer=new StringWriter();
		try (Connection conn=ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestVmAPI.deleteVirtualMosaic(conn,vmName,parser,info.getAbsolutePath().toString());
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException ge) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
		}catch(Exception err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

   	@POST
	@Path("vm/{virtualMosaicName}/rasterImage")
	@Produces({ MediaType.TEXT_PLAIN, "image/jpeg", "image/gif", "image/bmp", "image/png" })
   	public Response getMosaicRasterImage(@PathParam("datasource") String datasource,
   										@PathParam("virtualMosaicName") String vmName,
   										@QueryParam("format") String format,
							 		 	String body,						 	 
							 	 		@HeaderParam("accept") String accept){
    	Format fmt=Format.DEFAULT;
		if(accept!=null) {
			if("image/jpeg".equalsIgnoreCase(accept)) {fmt=Format.JPEG;
				}else if("image/gif".equalsIgnoreCase(accept)) {fmt=Format.GIF;
				}else if("image/bmp".equalsIgnoreCase(accept)) {fmt=Format.BMP;
				}else if("image/png".equalsIgnoreCase(accept)) {fmt=Format.PNG;
				}
		}
		if(fmt==Format.DEFAULT && format!=null) {
				 if("jpeg".equalsIgnoreCase(format)) {fmt=Format.JPEG;
				}else if("gif".equalsIgnoreCase(format)) {fmt=Format.GIF;
				}else if("bmp".equalsIgnoreCase(format)) {fmt=Format.BMP;
				}else if("png".equalsIgnoreCase(format)) {fmt=Format.PNG;
				}else {
		    		return Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity("Unsupported image format").build();
					}
		}
			try {
				// Not closed by try-with-resources because streaming happens later. The inner
				// catch closes it if anything fails before the StreamingOutput takes ownership,
				// and write's finally closes it after that.
				Connection conn=ds.getConnection(datasource);
				try {
				
				String sanitizedVirtualMosaicName = DataValidator.sanitize(vmName,true);
				 String sanitizedBody = DataValidator.sanitize(body,true);
				 SdoGeorRestVmAPI vmapi=new SdoGeorRestVmAPI(conn,sanitizedVirtualMosaicName,sanitizedBody);
				if(fmt==Format.DEFAULT) {
					// getDefaultFormat is asked only when neither Accept nor format chose a
					// format, so fmt is one of the four cases of the switch below.
					fmt=vmapi.getDefaultFormat();
				}
				MediaType mt=null;
				switch(fmt){
				case JPEG: mt=new MediaType("image","jpeg");break;
				case GIF: mt=new MediaType("image","gif");break;
				case BMP: mt=new MediaType("image","bmp");break;
				case PNG: mt=new MediaType("image","png");break;
				}
				// Copied into a final local because the anonymous StreamingOutput must capture a
				// final or effectively final value, and fmt may have been reassigned above.
				final Format inFormat=fmt;
				return Response.ok(new StreamingOutput() {
					@Override
					public void write(OutputStream os) throws IOException, WebApplicationException {
						try{
							vmapi.getRasterImageFromVm(inFormat,os);
						}catch(GeorRestException ge) {
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build());
						}catch(GeoRasterException gree) {
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity(gree.getMessage()).build());
						}catch(Throwable err) {
							err.printStackTrace();
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build());
						}finally {
							close(conn);
						}
					}
				}, mt).build();
				}catch(Throwable t) {
					close(conn);
					// The connection is closed before rethrowing, and the outer catches then turn
					// the error into a response.
					throw t;
				}
			}catch(IOException err) {
				if("GeorRestException".equals(err.getMessage())) {
					GeorRestException ge=(GeorRestException)err.getCause();
					// An IOException that wraps a GeorRestException answers 400 with the wrapped
					// exception's message.
					return Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity(ge.getMessage()).build();
				}else {
					return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
				}
			}catch(GeorRestException ge) {
				return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
			}catch(Throwable err) {
				return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
			}
		}
   	
	@GET
	@Path("vm/{virtualMosaicName}/statistics")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public Response getMosaicStats(@PathParam("datasource") String datasource,
									@PathParam("virtualMosaicName") String vmName,
									@Context UriInfo info) {
		StringWriter writer=new StringWriter();
		try (Connection conn=ds.getConnection(datasource)){
			try (JsonGenerator parser=getJsonGenerator(writer)){
				SdoGeorRestVmAPI.getVmStatistics(conn,vmName,parser,info.getAbsolutePath().toString());
			}
			return Response.ok(writer.toString(), MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
		}catch(GeorRestException ge) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
		}catch(Exception err) {
			err.printStackTrace();
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
		}
	}

   	@POST
	@Path("vm/{virtualMosaicName}/rasterData")
	@Produces({ MediaType.TEXT_PLAIN, "multipart/mixed"})
   	public Response getVmRasterData(@PathParam("datasource") String datasource,
									@PathParam("virtualMosaicName") String vmName,
									@QueryParam("format") @DefaultValue("BASE64") String formatString,
							 		@HeaderParam("accept") String accept,
							 		String body){
   			try {
   				Connection conn=ds.getConnection(datasource);
   				try {
   				
				String sanitizedVirtualMosaicName = DataValidator.sanitize(vmName,true);
				 String sanitizedBody = DataValidator.sanitize(body,true);
				 SdoGeorRestVmAPI vmapi=new SdoGeorRestVmAPI(conn,sanitizedVirtualMosaicName,sanitizedBody);
				MediaType mt=null;
				// The match is case-sensitive, and any value outside the five cases leaves mt
				// null. BASE64 and RAW both go out as application/octet-stream.
				switch(formatString){
					case "BASE64": mt=MediaType.APPLICATION_OCTET_STREAM_TYPE;break;
					case "RAW": mt=MediaType.APPLICATION_OCTET_STREAM_TYPE;break;
					case "TIFF": mt=new MediaType("image","tiff");break;
					case "HDF": mt=new MediaType("application","x-hdf");break;
					case "NETCDF": mt=new MediaType("application","x-netcdf4");break;
				}
				return Response.ok(new StreamingOutput() {
					@Override
					public void write(OutputStream os) throws IOException, WebApplicationException {
						try{
							// formatString is passed unchanged, so the VM API receives the same
							// spelling that chose the media type.
							vmapi.getRasterDataFromVm(formatString,os);
						}catch(GeorRestException ge) {
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build());
						}catch(GeoRasterException gree) {
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity(gree.getMessage()).build());
						}catch(Throwable err) {
							err.printStackTrace();
							throw new WebApplicationException(Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build());
						}finally {
							close(conn);
						}
					}
				}, mt).build();
				}catch(Throwable t) {
					// Closes the connection when the VM API constructor or the response building
					// fails, because write will never run to close it.
					close(conn);
					throw t;
				}
			}catch(IOException err) {
				if("GeorRestException".equals(err.getMessage())) {
					GeorRestException ge=(GeorRestException)err.getCause();
					return Response.serverError().type(MediaType.TEXT_PLAIN).status(400).entity(ge.getMessage()).build();
				}else {
					return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
				}
			}catch(GeorRestException ge) {
				return Response.serverError().type(MediaType.TEXT_PLAIN).status(ge.getStatusCode()).entity(ge.getMessage()).build();
			}catch(Throwable err) {
				return Response.serverError().type(MediaType.TEXT_PLAIN).entity(err.getMessage()).build();
			}
	}
}
