/*
 * Serves an HTTP front end over Oracle database metadata, returning JSON link catalogs, schema and
 * non-schema object lists, per-object details, DDL text, diagrams and reports.
 * processSchemaQueryRequest reads the schema, collection (or col), item and oper parameters and
 * routes each request to a link builder, a DDL generator, a collection-item handler or the generic
 * RequestManager. The JSON is assembled by string concatenation: names go in as they are, while
 * href values are URL-encoded in either path form or query-parameter form, depending on
 * queryBasedLinks and on whether a name holds a character from ORDS_ILLEGAL_CHARACTERS. Several
 * entry points set the static Design.dmInternalsDistDir and MetaFileLoader.DMWEB before they build
 * a Design, and that shared state lasts beyond the request. Listing pages are cut on the database
 * side by wrapping the SQL in getPaginatedQuery.
 */
package oracle.dbtools.crest.servlets;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.exports.ddl.DDLFileMaker;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.Dependencies;
import oracle.dbtools.crest.imports.metadata.DiagramProcessor;
import oracle.dbtools.crest.imports.metadata.RequestManager;
import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.imports.metadata.oracle.DBMS_MD_DDL_Extractor;
import oracle.dbtools.crest.imports.metadata.oracle.SchemaDDLGenerator;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableSet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.oracle.StorageDesignOracle;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.util.logging.ImportLogger;

/**
 * Holds only static helpers and one static constant, so there is no per-request instance state.
 * The unchecked suppression covers the raw List values passed to the DMWUtil JSON transformers.
 */
@SuppressWarnings("unchecked")
public class SchemaUtil {


	/**
	 * A name that contains any of these characters is linked in query-parameter form rather than
	 * as a path segment, even when queryBasedLinks is false (see isContainsORDS_IllegalChar).
	 */
	private static char[] ORDS_ILLEGAL_CHARACTERS = new char[] { '?', '#', ';', '%' };
	
	/**
	 * Reads limit and offset from the request, fetches one page of names of the given non-schema
	 * type and renders it through getNonSchemaObjectResponse. A limit or offset that does not
	 * parse is logged and the default is kept; for example limit=abc leaves DMWUtil.DEF_LIMIT and
	 * offset=x leaves 0.
	 */
	static String getPaginatedNonSchemaObjectsResponse(Connection conn,
			HttpServletRequest request, String baseURL, String type,
			boolean expanded, boolean shortForm, boolean queryBasedLinks, Logger log) {
		// These statics are shared by the whole process and are read by design and metadata
		// loading, so each entry point sets them before any extraction starts.
		Design.dmInternalsDistDir = DMWUtil.webPath;
		MetaFileLoader.DMWEB = true;
		
		String url = baseURL;
		if (queryBasedLinks && ! url.endsWith("/"))
			url += "/";
		int limit = DMWUtil.DEF_LIMIT;
		int offset = 0;
		String lim = request.getParameter("limit");
		if (lim != null && ! lim.isEmpty())   {
			try {
				// Integer.valueOf throws NumberFormatException for non-numeric or empty-after-trim
				// text; the catch logs it so the request still goes ahead with the default value.
				limit = Integer.valueOf(lim);
			} catch (Exception e)  {
				DMWUtil.logError(log, "getPaginatedNonSchemaObjectsResponse() ", e);
			}
		}

		String offs = request.getParameter("offset");
		if (offs != null && ! offs.isEmpty())    {
			try {
				offset = Integer.valueOf(offs);
			} catch (Exception e)  {
				DMWUtil.logError(log, "getPaginatedNonSchemaObjectsResponse() ", e);
			}
		}
		// limit and offset are passed down to the extraction handler, so only the requested page
		// of names is read from the database.
		List<String> schemas = getNonSchemaObjectNames(conn, type, limit, offset, log);
		
		return  getNonSchemaObjectResponse(conn,baseURL, schemas, type, expanded, shortForm, limit, offset, queryBasedLinks, log);
	}
	
	/**
	 * Generates response as a set of corresponding JSON objects
	 * @param conn
	 * @param baseURL - object appropriate collection URL
	 * @param names - object names list 
	 * @param type - object type
	 * @param expanded - expanded
	 * @param shortForm - short
	 * @param limit - limit
	 * @param offset - offset
	 * @param queryBasedLinks - queryBasedLinks
	 * @param log - log
	 * @return string generated
	 */
	static String getNonSchemaObjectResponse(Connection conn,
			String baseURL, List<String> names, String type,
			boolean expanded, boolean shortForm, int limit, int offset, boolean queryBasedLinks, Logger log) {
		// Name of the query parameter that carries the object name when a link has to use query
		// form.
		String item = "item";
		String url = baseURL + "/";
		String res = "{\"items\":[";
		try {
			boolean first = true;
			// Each name picks its own link form: query form when the global flag is set or the
			// name holds an illegal character, otherwise path form. For example, "A#B" gives
			// "<base>/?item=A%23B", while "A B" gives "<base>/A%20B".
			for (String name: names) {
				boolean queryMode = false;
				if (queryBasedLinks || isContainsORDS_IllegalChar(name))
					queryMode = true;
				String encSchema = "";
				if (queryMode)
					encSchema = encodeForQueryParam(name, log);
				else 
					encSchema  = encodeForURLPath(name, log);
				String sch_url = url + name;
				if (! first)
					res += ",";
				else first = false;
				// The name and the type are written into the JSON as they are; only the href value
				// gets URL encoding.
				res += "{\"name\":\"" + name + "\"";
				res += ",\"objectType\":\""+ type +"\"";
				
				res += ",\"links\":[";
					res += "{\"rel\":\"self expanded\"";
					if (queryMode)
						res += ",\"href\":\"" + url + "?"+item+"=" + encSchema + "\"}";
					else
						res += ",\"href\":\"" + url + encSchema + "\"}";
				res += "]"; // links
				res += "}";
			}
			res += "]"; //items
			// count is the number of names on this page, not the total in the database, so a
			// client cannot learn the total from this document.
			res += ",\"offset\":" + offset;
			res += ",\"limit\":" + limit;
			res += ",\"count\":" + names.size();
			res += ",\"offset\":" + offset;
			res += ",\"links\":[";
			// In query mode the self links need a trailing slash, so that "?expand" and "?short"
			// are added after "/" instead of straight after the last path segment.
			if (queryBasedLinks && ! url.endsWith("/"))
				url += "/";

			if (queryBasedLinks)
				res += getCatalogLinks(url, "self", log);
			else 
				res += getCatalogLinks(baseURL, "self", log);
			// The view flag is carried into the pagination links so that the next and previous
			// pages keep the same form. expanded wins over shortForm when both are set.
			String param = null;
			if (expanded) param = "expand";
			else if (shortForm) param = "short";
			// The pagination entries are appended only when DMWUtil returns non-empty text, which
			// keeps a stray comma out of the links array.
			String str = DMWUtil.getCollectionPaginationLinks(baseURL, names.size(), offset, limit, param, null, null, queryBasedLinks);
			if (str!= null && !str.isEmpty())
				res += "," + str;
			res += "]"; //links			
			
		} catch (Exception e)  {
			DMWUtil.logError(log, "getNonSchemaObjectResponse() ", e);
		}
		res += "}";
		return res;
	}

	/**
	 * Returns names of non-schema objects of the given type
	 * @param conn
	 * @param type
	 * @param limit
	 * @param offset
	 * @param log
	 * @return list of object names
	 */
	static List<String> getNonSchemaObjectNames(Connection conn, String type,
			int limit, int offset, Logger log) {
		// The handler is built with no Design because only names are needed here. limit and offset
		// are set before init and before the query, so the handler reads just that page.
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(null);
		handler.setLimit(limit);
		handler.setOffset(offset);
		handler.init(conn);
		List<String> list  = new ArrayList<String>();

		List<DBObject> tbls = null;
		try {
			// On an extraction failure an empty list is returned, not null, so callers can loop
			// over the result without a check.
			tbls = handler.getNonSchemaObjects(conn, type);
		} catch (Exception e1) {
			DMWUtil.logError(log, "getTablespaceNames() ", e1);
			return list;
		}
		for (DBObject dbo: tbls)  {
			list.add(dbo.getName());
		}
		return list;
	}
	
	/**
	 * Always returns an empty string.
	 */
	static String getCatalog()    {
		String res = "";
		return res;
	}

	
	/**
	 * Generates JSON document with schema name and catalog 'links' tos collections of various kind and DDL
	 * @param baseURL
	 * @param schema
	 * @param queryBasedLinks
	 * @param log
	 * @return
	 */
	static String getSchemaAndCollections(String baseURL, String schema, boolean queryBasedLinks, Logger log) {
		// The catalog URL is baseURL cut off at the first "/<encoded schema>". For example,
		// baseURL ".../meta/HR" with schema HR gives ".../meta". If the segment is not found, or
		// sits at index 0, no catalog links are added.
		String encSchema = encodeForURLPath(schema, log);
		String catalogURL = null;
		int ind = baseURL.indexOf("/" + encSchema);
		if (ind > 0)
			catalogURL = baseURL.substring(0, ind);
			
		String res = "{";
		try {
			res += "\"name\":\"" + schema + "\",";
			res += "\"objectType\":\"schema\",";
			res += "\"links\":[";
			// The DDL links come first and have no leading comma. getSchemaCollections puts a
			// comma before each of its entries, so the two strings join into one valid array.
			res += getSchemaDDL_links(baseURL, schema, queryBasedLinks, log);
			res += getSchemaCollections(baseURL, schema, queryBasedLinks, log);
			if (catalogURL != null)
				res += "," + getCatalogLinks(catalogURL, "catalog", log);
			res += "]";
		} catch (Exception e) {
			DMWUtil.logError(log, "getSchemaAndCollections() ", e);
		}
		res += "}";
		return res;
	}
	
	static String getSchemaCollections(String baseURL, String schema, boolean queryBasedLinks, Logger log) {
		// Query form uses plain form encoding, while path form also turns '+' into %20, so a space
		// in the schema name survives as a path segment.
		String encSchema = queryBasedLinks ? encodeForQueryParam(schema, log) : encodeForURLPath(schema, log);
		String url = baseURL + "/";
		String res = "";
		
		try {
			boolean lfirst = false;
			// Every entry, including the first, is given a leading comma, because lfirst never
			// becomes true. This output is therefore meant to be appended after entries already in
			// the array, as getSchemaDDL_links provides.
			for (String col: DMWUtil.collections) {
				if (!lfirst)
					res += ",";
				else lfirst = false;

				res += "{\"rel\":\"" + col + "\"";
				// Query form gives "<base>/?schema=HR&collection=tables". Path form gives
				// "<base>/tables", relative to the schema URL.
				if (queryBasedLinks)
					res += ",\"href\":\"" + url + "?schema=" + encSchema + "&collection=" + col + "\"}";
				else
					res += ",\"href\":\"" + url  + col + "\"}";
			}
		} catch (Exception e) {	
			DMWUtil.logError(log, "getSchemaCollections() ", e);
		}
		return res;
	}    
	
	
	/**
	 * Builds six fixed link entries: DM-generated DDL and its options form, DBMS_METADATA DDL and
	 * its options form, a diagram, and a report. The first entry has no leading comma, so the
	 * result can open an array.
	 */
	static String getSchemaDDL_links(String baseURL, String schema, boolean queryBasedLinks, Logger log) {
		String encSchema = queryBasedLinks ? encodeForQueryParam(schema, log) : encodeForURLPath(schema, log); 
		String url = baseURL + "/";
		String res = "";
		try {
			/*
			         ?schema=<schema>&oper=ddl     
			         ?schema=<schema>&oper=ddl&options  
			         ?schema=<schema>&oper=mdddl     
			         ?schema=<schema>&oper=mdddl&options  	
			         ?schema=<schema>&oper=diagram     
			         ?schema=<schema>&oper=report     
			*/				
			
			if (queryBasedLinks) {
				// The query-form links carry the schema and the operation that
				// processSchemaQueryRequest dispatches on. The bare "&options" flag opens the HTML
				// options form instead of producing DDL.
				res += "{\"rel\":\"Schema DDL - DM\"";
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=ddl\"}";			
				res += ",{\"rel\":\"Options form schema DDL - DM\"";
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=ddl&options\"}";			
				res += ",{\"rel\":\"Schema DDL - DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=mdddl\"}";			
				res += ",{\"rel\":\"Options form schema DDL - DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=mdddl&options\"}";			
				res += ",{\"rel\":\"Schema diagram\"";
				// The diagram and report links carry the default choices toc=y, tables=y and
				// views=n, which returnSchemaDiagram and returnSchemaReport read with
				// DMWUtil.getBoolean.
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=diagram&toc=y&tables=y&views=n\"}";			
				res += ",{\"rel\":\"Schema report\"";
				res += ",\"href\":\"" + url + "?schema=" + encSchema + "&oper=report&toc=y&tables=y&views=n&diagram=y\"}";	          
		   } else {  
				// Path form is relative to the schema URL. For example, baseURL ".../HR" gives
				// ".../HR/ddl" and ".../HR/mdddl?options".
				res += "{\"rel\":\"Schema DDL - DM\"";
				res += ",\"href\":\"" + url  + "ddl\"}";			
				res += ",{\"rel\":\"Options form schema DDL - DM\"";
				res += ",\"href\":\"" + url  + "ddl?options\"}";			
				res += ",{\"rel\":\"Schema DDL - DBMS_METADATA\"";
				res += ",\"href\":\"" + url  + "mdddl\"}";			
				res += ",{\"rel\":\"Options form schema DDL - DBMS_METADATA\"";
				res += ",\"href\":\"" + url  + "mdddl?options\"}";			
				res += ",{\"rel\":\"Schema diagram\"";
				res += ",\"href\":\"" + url  + "diagram?toc=y&tables=y&views=n\"}";			
				res += ",{\"rel\":\"Schema report\"";
				res += ",\"href\":\"" + url  + "report?toc=y&tables=y&views=n&diagram=y\"}";	
		   }
		} catch (Exception e) {	
			DMWUtil.logError(log, "getSchemaDDL_links() ", e);
		}
		return res;
	}

	/**
	 * Emits exactly three entries, rel "<name>", "<name> expanded" and "<name> short", whose hrefs
	 * are the URL itself, the URL plus "?expand" and the URL plus "?short". The first entry has no
	 * leading comma.
	 */
	static String getCatalogLinks(String baseURL, String catalogName, Logger log) {
		String url = baseURL ;
		String res = "";
		try {
				res += "{\"rel\":\"" + catalogName + "\"";
				res += ",\"href\":\"" + url + "\"}";	
				
				res += ",{\"rel\":\"" + catalogName + " expanded\"";
				res += ",\"href\":\"" + url + "?expand\"}";	
				
				res += ",{\"rel\":\"" + catalogName + " short\"";
				res += ",\"href\":\"" + url + "?short\"}";			
		} catch (Exception e) {
			DMWUtil.logError(log, "getCatalogLinks() ", e);
		}
		return res;
	}	
	
	/**
	 * Checks each character of the string against the four illegal characters and returns true on
	 * the first match. An empty string returns false, and a null string throws
	 * NullPointerException at length().
	 */
	public static boolean isContainsORDS_IllegalChar(String str) {
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			for ( char ich: ORDS_ILLEGAL_CHARACTERS)  {
				if ( ich == ch) return true;
			}
		}
		return false;
	}

	/**
	 * URLEncoder applies form encoding, so a space becomes '+' and '#' becomes %23; for example
	 * "MY TABLE" becomes "MY+TABLE". If the charset name were rejected, the raw input would be
	 * returned after logging.
	 */
	static String encodeForQueryParam(String str, Logger log)   {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DMWUtil.logError(log, "encodeForQueryParam() ", e);
		}
		return str;
	}
	
	/**
	 * Applies query encoding first, then swaps each '+' for %20. A literal '+' in the name has
	 * already become %2B, so every '+' left came from a space. For example "A B+C" gives
	 * "A+B%2BC", then "A%20B%2BC".
	 */
	static String encodeForURLPath(String str, Logger log)   {
		String t = encodeForQueryParam(str, log);
		// When no '+' is present the query encoding is already good as a path segment, so the
		// string builder is skipped.
		if (t.indexOf('+') == -1)
			return t;
		/*
		 * For Oracle/ORDS 
		 *   + sign in the URL path part is awkward. So we replace them with %20
		 */
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++)  {
			char ch = t.charAt(i);
			if (ch == '+')
				sb.append("%20");
			else sb.append(ch);
		}
		return sb.toString();
	}

	
	/**
	 * Generates URLs for the database data dictionary entries like schema names, tablespace names etc. but NOT the schemas itself.
	 * @param baseURL
	 * @param log
	 * @return
	 */
	static String getMetadataDirects(String baseURL, Logger log) {
		// Returns three fixed entries (schemas, tablespaces, directories) as children of baseURL,
		// with a newline between entries.
		String url = baseURL + "/";
		String schemasURL = url + "schemas";
		String tablespacesURL = url + "tablespaces";
		String directoriesURL = url + "directories";
		
		String res = "{\"items\":[";
		try {
			res += "{\"type\":\"schemas\",";
			res += "\"href\":\"" + schemasURL + "\"}";
			res += ",\n{\"type\":\"tablespaces\",";
			res += "\"href\":\"" + tablespacesURL + "\"}";
			res += ",\n{\"type\":\"directories\",";
			res += "\"href\":\"" + directoriesURL + "\"}";
			res += "]";
		} catch (Exception e)  {
			DMWUtil.logError(log, "getMetadataDirects() ", e);
		}
		res += "}"; //items
		return res;
	}
	
	/**
	 * 
	 * @param conn
	 * @param baseURL -
	 * @param expanded - expanded or not
	 * @param queryBasedLinks
	 * @param log
	 * @return
	 */
	static String getPaginatedSchemasResponse(Connection conn,
			HttpServletRequest request, String baseURL, boolean expanded, boolean shortForm, boolean queryBasedLinks, Logger log) {
		// Same parameter handling as getPaginatedNonSchemaObjectsResponse: a bad limit or offset
		// is logged and the default kept. The page of names then comes from getSchemaNames,
		// reading all_users.
		Design.dmInternalsDistDir = DMWUtil.webPath;
		MetaFileLoader.DMWEB = true;
		
		String url = baseURL;
		if (queryBasedLinks && ! url.endsWith("/"))
			url += "/";
		int limit = DMWUtil.DEF_LIMIT;
		int offset = 0;
		String lim = request.getParameter("limit");
		if (lim != null && ! lim.isEmpty())   {
			try {
				limit = Integer.valueOf(lim);
			} catch (Exception e)  {
				DMWUtil.logError(log, "getPaginatedSchemasResponse() ", e);
			}
		}
		// offset  &  limit
		String offs = request.getParameter("offset");
		if (offs != null && ! offs.isEmpty())    {
			try {
				offset = Integer.valueOf(offs);
			} catch (Exception e)  {
				DMWUtil.logError(log, "getPaginatedSchemasResponse() ", e);
			}
		}
		// Only the current page of schema names is read; the rendering method does not know the
		// total.
		List<String> schemas = getSchemaNames(conn, limit, offset, log);
		return  getSchemasResponse(conn,baseURL, schemas, expanded, shortForm, limit, offset, queryBasedLinks, log);
	}

	/**
	 * Returns names of schemas, paginated by limit and offset
	 * @param conn
	 * @param log
	 * @return
	 */
	static List<String> getSchemaNames(Connection conn, 
			int limit, int offset, Logger log) {

		// Returns schema names in username order, reading only the rows picked by limit and
		// offset.
		List<String> list  = new ArrayList<String>();
		// The ORDER BY sits inside the subquery that getPaginatedQuery wraps, so ROWNUM numbers
		// the rows after sorting and pages stay stable from one request to the next.
		String sql = "select username from all_users order by username";
		String query = getPaginatedQuery(sql, limit, offset);

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next()) {
				String schema = rs.getString(1);
				list.add(schema);
			}
			// The result set is closed here and again in finally; per JDBC, closing a result set
			// that is already closed has no effect.
			rs.close();
		} catch (SQLException e) {
			// On a SQL error the rows read so far are returned, so the list may be partial or
			// empty, never null.
			DMWUtil.logError(log, "getSchemaNames() ", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					// Ignore it
				}
			if (ps != null)
				try {
					ps.close();
				} catch (SQLException e) {
					DMWUtil.logError(log, "getSchemaNames() ", e);
				}
		}
		return list;
	}
	
	/**
	 * Generates response as a set of corresponding JSON objects
	 * @param conn
	 * @param baseURL - schemas collection URL
	 * @param schemas - schemas 
	 * @param expanded - expanded
	 * @param shortForm - short
	 * @param limit - limit
	 * @param offset - offset
	 * @param queryBasedLinks - queryBasedLinks
	 * @param log - log
	 * @return string generated
	 */
	static String getSchemasResponse(Connection conn,
			String baseURL, List<String> schemas, boolean expanded, boolean shortForm, int limit, int offset, boolean queryBasedLinks, Logger log) {
		// Each schema item takes one of three shapes. Short form (not expanded and shortForm set)
		// gets a flat "self_expanded" string. Expanded gets the full DDL and collection links.
		// Otherwise it gets a single "self expanded" link.
		String url = baseURL + "/";
		String res = "{\"items\":[";
		try {
			boolean first = true;
			for (String schema: schemas) {
				boolean queryMode = false;
				if (queryBasedLinks || isContainsORDS_IllegalChar(schema))
					queryMode = true;
				String encSchema = "";
				if (queryMode)
					encSchema = encodeForQueryParam(schema, log);
				else 
					encSchema  = encodeForURLPath(schema, log);
				String sch_url = url + schema;
				if (! first)
					res += ",";
				else first = false;
				res += "{\"name\":\"" + schema + "\"";
				res += ",\"objectType\":\"schema\"";
				// In short form the self link is a plain property, not a links array, so clients
				// must read it by name.
				if (!expanded && shortForm)  {
					if (queryMode)
						res += ",\"self_expanded\":\"" + url + "?schema=" + encSchema + "\"";
					else
						res += ",\"self_expanded\":\"" + url + encSchema + "\"";
				} else {
					res += ",\"links\":[";
					if (expanded) {
						// The DDL links open the array without a comma and the collection entries
						// bring their own leading commas, so together they form one valid links
						// array.
						res += getSchemaDDL_links(baseURL, schema, queryBasedLinks, log);
						res += getSchemaCollections(baseURL, schema, queryBasedLinks, log);
					} else {
						res += "{\"rel\":\"self expanded\"";
						if (queryMode)
							res += ",\"href\":\"" + url + "?schema=" + encSchema + "\"}";
						else
							res += ",\"href\":\"" + url + encSchema + "\"}";
					}
					res += "]"; // links
				}
				res += "}";
			}
			res += "]"; //items
			res += ",\"offset\":" + offset;
			res += ",\"limit\":" + limit;
			// count is this page's size; the pagination builder also decides the "next" link from
			// this same number.
			res += ",\"count\":" + schemas.size();
			res += ",\"links\":[";
			if (queryBasedLinks && ! url.endsWith("/"))
				url += "/";

			if (queryBasedLinks)
				res += getCatalogLinks(url, "self", log);
			else 
				res += getCatalogLinks(baseURL, "self", log);
			String param = null;
			if (expanded) param = "expand";
			else if (shortForm) param = "short";
			String str = DMWUtil.getCollectionPaginationLinks(baseURL, schemas.size(), offset, limit, param, null, null, queryBasedLinks);
			if (str!= null && !str.isEmpty())
				res += "," + str;
			res += "]"; //links			
			
		} catch (Exception e)  {
			DMWUtil.logError(log, "getSchemasResponse() ", e);
		}
		res += "}";
		return res;
	}


	/**
	 * Wraps a query in Oracle ROWNUM pagination: the inner query keeps the first offset+limit rows
	 * and the outer query drops rows whose rnum is offset or lower. For example, limit 25 and
	 * offset 50 keep rownum <= 75 and rnum > 50, which are rows 51 to 75. A limit of zero or less
	 * returns the query unchanged, so every row is read.
	 */
	public static String getPaginatedQuery(String query, int limit, int offset) {
		if (limit > 0) {
			String newQ = "select * from ("
			+ "select /*+ FIRST_ROWS(n) */ a.*, ROWNUM rnum from (" + query +") a where rownum <= " + (offset + limit)
			+ ") where rnum > " + offset;
			return newQ;
		}
		return query;
	}

	public static void processSchemaQueryRequest(Connection conn, HttpServletRequest request, HttpServletResponse response, 
			ServletContext context, String url, boolean queryBasedLinks, Logger log)   {
		
		// The schema parameter goes through URLDecoder, which turns '+' into a space and %xx
		// sequences into characters, matching the form encoding that encodeForQueryParam puts in
		// the links.
		String schema = request.getParameter("schema");
		if (schema != null) {
	        try {
				schema = URLDecoder.decode(schema, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String oper = request.getParameter("oper");

		if (schema != null) {
			String collection = null;
			// "col" is accepted as well as "collection" because the DDL links from getItemDDLLinks
			// use "col".
			collection = request.getParameter("collection");
			if (collection == null)
				collection = request.getParameter("col");

			// With no collection, a request without oper gets the schema link document; otherwise
			// oper picks ddl, mdddl, diagram or report, and any other value goes to the generic
			// RequestManager path.
			if (collection == null) {
	        	if (oper == null) {
	    			// schema generic URL
	    			String res = getSchemaAndCollections(url, schema, queryBasedLinks, log);
	    			try {
						response.getWriter().append(res);
					} catch (IOException e) {
						DMWUtil.logError(log, "processSchemaQueryRequest() ", e);
					}		
		            return;
	        	}
	
	    		// The schema is encoded again so it can go into the hidden field of the HTML
	    		// options form.
	    		String enc_schema = encodeForQueryParam(schema, log);
	            if (oper.equals("ddl")) { 
	            	String par = request.getParameter("options");
		        	if (par != null)   {
	            		MetaFileLoader.DMWEB = true;
	            		// The options form is loaded from a resource. Its placeholder hidden field
	            		// and its form action are replaced by exact text match, so the form
	            		// submits back to "./" with the schema as a query parameter. If the
	            		// resource text differs, String.replace leaves it as it is.
	            		String file = MetaFileLoader.getHTMLresurceAsString("dm_ddl_options.html");
	            		file = file.replace("<input type=\"hidden\" name=\"schema\" value=\"schema_xxx\">", "<input type=\"hidden\" name=\"schema\" value=\"" + enc_schema + "\">");
	            		file = file.replace("<form action=\"./ddl\" method=\"GET\" id=\"frm\">", "<form action=\"./\" method=\"GET\" id=\"frm\">");
	            		response.setContentType(DMWUtil.CT_HTML);
	            		try {
							response.getWriter().print(file);
						} catch (IOException e) {
							DMWUtil.logError(log, "processSchemaQueryRequest() ", e);
						}
	            		return;
	            	}
	            	// Without the options flag, DDL is produced from the Data Modeler design for
	            	// this schema, plus any schemas named in the request.
	            	returnSchema_DDL(conn, request, response, schema, log);
	            	return;
	            } 
	            if (oper.equals("mdddl")) {
		        	String par = request.getParameter("options");
		        	if (par != null)   {
	            		MetaFileLoader.DMWEB = true;
	            		String file = MetaFileLoader.getHTMLresurceAsString("dbms_md_options.html");
	            		file = file.replace("<input type=\"hidden\" name=\"schema\" value=\"schema_xxx\">", "<input type=\"hidden\" name=\"schema\" value=\"" + enc_schema + "\">");
	            		file = file.replace("<form action=\"./mdddl\" method=\"GET\" id=\"frm\">", "<form action=\"./\" method=\"GET\" id=\"frm\">");
	            		response.setContentType(DMWUtil.CT_HTML);
	            		try {
							response.getWriter().print(file);
						} catch (IOException e) {
							DMWUtil.logError(log, "processSchemaQueryRequest() ", e);
						}
	            		return;
	            	}
	            	returnDBMS_MD_Schema_DDL(conn, request, response, schema, log);
	            	return;
	            }
	            if (oper.equals("diagram")) {
	            	returnSchemaDiagram(conn, request, response, schema);
	            	return;
	            }
	            if (oper.equals("report")) {
	            	returnSchemaReport(conn, request, response, schema);
	            	return;
	            }
	            // generic request
				processRequest(conn, request, response, log);
				return;
			}

			// An empty collection string matches neither branch, so nothing is written to the
			// response.
			if (! collection.isEmpty())   {
				// request for the schema collection - table etc.
				String item = request.getParameter("item");
				// With a collection but no item, the reply is a shallow list of the collection's
				// elements.
				if (item == null || item.isEmpty())  {
					// collection items shallow answer
					DMWUtil.processCollectionElements(conn, request, response, schema, collection, true, log);
					return;
				}
			
				// oper on an item: ddl gives DM DDL, mdddl gives DBMS_METADATA DDL with DM as a
				// fallback, dep, dependencies and starschema act only for the tables collection,
				// details gives JSON, and any other value goes to RequestManager. Without oper the
				// item is returned as JSON details.
				if (oper != null)   {
					if ("ddl".equals(oper)) {
						processMetaSchemaCollections(conn, request, response, schema, collection, item, true, false, log);
					} else if ("mdddl".equals(oper)) {
						processMetaSchemaCollections(conn, request, response, schema, collection, item, true, true, log);
					} else if ("dep".equals(oper) || "dependencies".equals(oper)) {
						if ("tables".equals(collection)) 
							DMWUtil.processTableDependencies(conn, request, response, getValidName(schema), collection, item, log);
					} else if ("details".equals(oper)) {
						processMetaSchemaCollections(conn, request, response, schema, collection, item, false, false, log);
					} else if ("starschema".equals(oper)) {
						if ("tables".equals(collection)) 
							DMWUtil.processTableDependenciesStarSchema(conn, request, response, getValidName(schema), collection, item, log);
					}  else {
						// generic request
						processRequest(conn, request, response, log);
					}
				} else {					
					processMetaSchemaCollections(conn,request, response, schema, collection, item, false, false, log);
				}
			}
		} else {      // possibly generic
			// Without a schema, only a request with a non-empty oper is handled (through
			// RequestManager); anything else leaves the response empty.
			if (oper != null && !oper.isEmpty())  {
        		processRequest(conn, request, response, log);
        	}
		}
	}

	/**
	 * Generates DDL for the schema using DBMS_METADATA with provided options
	 * @param conn
	 * @param request
	 * @param response
	 * @param schema
	 * @param log
	 */
	static void returnDBMS_MD_Schema_DDL(Connection conn,
			HttpServletRequest request, HttpServletResponse response, String schema, Logger log) {

		// The start time is taken on entry, so the reported time covers option parsing as well as
		// extraction.
		long start = System.currentTimeMillis();
    	String url = request.getRequestURL().toString();
    	String val = request.getParameter("feedback");
    	boolean feedback = DMWUtil.getBoolean(val, false);
    	
		// feedback mode is switched off
    	feedback = false;
    	
    	// When taken, this branch registers an asynchronous status task, answers 202 Accepted with
    	// a Location header that points at the task's status URL, flushes, and then runs the task
    	// in the same thread, which stores the DDL as the task result.
    	if (feedback) {
    		StatusLogger.DMWTask task = new StatusLogger.DMWTask(conn, "DDL generation with DBMS_METADATA for schema " + schema, DMWUtil.CT_TEXT, url) {

    			@Override
    			protected String doProcessing() { 					
    				List<String> schemas = DMWUtil.getSchemasToImport(request);
    				if (schemas == null)
    					schemas = new ArrayList<String>();
    				if (! schemas.contains(schema))  schemas.add(schema);
    				Map<String, Boolean> options = new Hashtable<String, Boolean>();
    				DMWUtil.processDBMS_MD_Options(options, request, DBMS_MD_DDL_Extractor.PARAM_LIST);    					
    				DBMS_MD_DDL_Extractor extr = new DBMS_MD_DDL_Extractor();    					
    				String ddl = extr.getSchemaDDL(this.conn, schemas, options, this);
    				result = ddl;
    				return "ok";    			
    			}
    		}; 
    		task.registerTheTask();
    		String statusURL = task.getStatusURL();
    		response.setStatus(HttpServletResponse.SC_ACCEPTED);
    		response.setContentType(DMWUtil.CT_JSON);
    		try {
    			response.setHeader("Location", statusURL);
    			response.setHeader("Content-Length", "0");
    			response.getWriter().flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} 
    		try {
    			task.call();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return;
    	}
    	
    	
    	// The DDL covers the schemas named in the request plus the schema from the URL. The
    	// contains check keeps the URL schema from being added twice.
    	List<String> schemas = DMWUtil.getSchemasToImport(request);
    	if (schemas == null)
    		schemas = new ArrayList<String>();
    	
    	val = request.getParameter("timing");
		boolean timing = DMWUtil.getBoolean(val, false);
		
		if (! schemas.contains(schema))  schemas.add(schema);
		Map<String, Boolean> options = new Hashtable<String, Boolean>();
    	// Only the option names listed in DBMS_MD_DDL_Extractor.PARAM_LIST are read from the
    	// request into the flag map given to the extractor.
    	DMWUtil.processDBMS_MD_Options(options, request, DBMS_MD_DDL_Extractor.PARAM_LIST);    
    	DBMS_MD_DDL_Extractor extr = new DBMS_MD_DDL_Extractor();    			
    	String ddl = extr.getSchemaDDL(conn, schemas, options, null);
		
		val = request.getParameter("timing");
		// Elapsed time is shown in whole seconds by integer division, so 2500 ms is printed as
		// "time: 2" and anything under a second as "time: 0".
		long end = System.currentTimeMillis();
    	String encoding = request.getHeader("Accept-Encoding");
    	response.setContentType(DMWUtil.CT_TEXT);
    	// The body is gzip-compressed whenever Accept-Encoding contains "gzip". The
    	// Content-Encoding header is set before the output stream is taken, because headers cannot
    	// change once the body has started.
    	if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            try {
            	OutputStream o = response.getOutputStream();
            	GZIPOutputStream gz = new GZIPOutputStream(o);
            	if (timing)
            		gz.write(("time: " + (end - start)/1000 + "\n").getBytes());
            	gz.write(ddl.getBytes());
            	// finish writes the gzip trailer without closing the servlet output stream, which
            	// is left for the container to close.
            	gz.finish();
            } catch (IOException e) {
            	DMWUtil.logError(log, "returnDBMS_MD_Schema_DDL() ", e);
            }
    	} else {
    		try {
    			// With timing on, the elapsed time is printed both before and after the DDL, so it
    			// can be seen from either end of a long output.
    			if (timing) {
    				response.getWriter().println("time: " + (end - start)/1000);
    				response.getWriter().print(ddl);
    				response.getWriter().println("time: " + (end - start)/1000);
    			} else 
					response.getWriter().print(ddl);
    		} catch (IOException e) {
				DMWUtil.logError(log, "returnDBMS_MD_Schema_DDL() ", e);
			}
    	}    	
	}
	
	/**
	 * Generates DDL for the schema with provided options
	 * @param conn
	 * @param request
	 * @param response
	 * @param schema
	 * @param log
	 */
	static void returnSchema_DDL(Connection conn,
			HttpServletRequest request, HttpServletResponse response, String schema, Logger log) {
		// Follows returnDBMS_MD_Schema_DDL but builds the DDL with SchemaDDLGenerator, using the
		// options in its own PARAM_LIST.
		Design.dmInternalsDistDir = DMWUtil.webPath;
		String val = request.getParameter("feedback");
    	boolean feedback = DMWUtil.getBoolean(val, false);
    	
		// feedback mode is switched off
    	feedback = false;
    	
    	String url = request.getRequestURL().toString();
    	if (feedback) {

    		StatusLogger.DMWTask task = new StatusLogger.DMWTask(conn, "DDL generation for schema " + schema, DMWUtil.CT_TEXT, url) {

    			@Override
    			protected String doProcessing() { 					
    				List<String> schemas = DMWUtil.getSchemasToImport(request);
    				if (schemas == null)
    					schemas = new ArrayList<String>();
    				if (! schemas.contains(schema))  schemas.add(schema);
    				Map<String, Boolean> options = new Hashtable<String, Boolean>();
    				DMWUtil.processDBMS_MD_Options(options, request, SchemaDDLGenerator.PARAM_LIST);    					
    				SchemaDDLGenerator extr = new SchemaDDLGenerator();    					
    				String ddl = extr.getSchemaDDL(this.conn, schemas, options, false, this);
    				result = ddl;
    				return "ok";    			
    			}
    		}; 
    		// In this branch the status URL is sent in the Location header of a 202 reply with an
    		// empty body, and the task runs in the same thread after the flush.
    		task.registerTheTask();
    		String statusURL = task.getStatusURL();
    		response.setHeader("Location", statusURL);
    		response.setHeader("Content-Length", "0");
    		response.setStatus(HttpServletResponse.SC_ACCEPTED);
    		response.setContentType(DMWUtil.CT_TEXT);
    		
    		try {
    			response.getWriter().flush();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} 
    		try {
    			task.call();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return;
    	}
    	
    	
    	List<String> schemas = DMWUtil.getSchemasToImport(request);
    	if (schemas == null)
    		schemas = new ArrayList<String>();
    	val = request.getParameter("timing");
		boolean timing = DMWUtil.getBoolean(val, false);
			
    	// The URL schema is added only when the request did not already name it, so no schema is
    	// generated twice.
    	if (! schemas.contains(schema))  schemas.add(schema);
		Map<String, Boolean> options = new Hashtable<String, Boolean>();
    	DMWUtil.processDBMS_MD_Options(options, request, SchemaDDLGenerator.PARAM_LIST);  
    	
    	SchemaDDLGenerator extr = new SchemaDDLGenerator();    			
    	// Here the timing covers only the generation call, unlike the DBMS_METADATA variant, whose
    	// timing starts on entry.
    	long start = System.currentTimeMillis();
    	String ddl = extr.getSchemaDDL(conn, schemas, options, false, null);
    	long end = System.currentTimeMillis();
    	String encoding = request.getHeader("Accept-Encoding");
    	response.setContentType(DMWUtil.CT_TEXT);
    	if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            try {
            	OutputStream o = response.getOutputStream();
            	GZIPOutputStream gz = new GZIPOutputStream(o);
            	if (timing)
            		gz.write(("time: " + (end - start)/1000 + "\n").getBytes(Charset.forName("UTF-8")));
            	gz.write(ddl.getBytes(Charset.forName("UTF-8")));
            	gz.finish();
            } catch (IOException e) {
            	DMWUtil.logError(log, "returnSchema_DDL() ", e);
            }
    	} else {
    		try {
    			if (timing) {
    				response.getWriter().println("time: " + (end - start)/1000);
    				response.getWriter().print(ddl);
    				response.getWriter().println("time: " + (end - start)/1000);
    			} else 
					response.getWriter().print(ddl);
    		} catch (IOException e) {
				DMWUtil.logError(log, "returnSchema_DDL() ", e);
			}
    	}    	
	}

	/**
	 * Processing for schema collections - just returns collection elements with short information. 
	 * 
	 * @param conn
	 * @param request
	 * @param response
	 * @param schema
	 */
	static void processMetaSchemaCollections(Connection conn,
			HttpServletRequest request, HttpServletResponse response,
			String schema, String collection, String item, 
			boolean ddl, boolean useDBMS_MD, Logger log) {
		// Maps the collection name, such as "tables", to a database object type through
		// DMWUtil.cmap. Collections without a mapping are rejected with a plain-text message,
		// except key_providers, which goes ahead without one.
		String objtype = DMWUtil.cmap.get(collection);

		if (objtype == null && !"key_providers".equalsIgnoreCase(collection)) {
			try {
				response.setContentType(DMWUtil.CT_TEXT);
				response.getWriter().append("DMWeb - collection ").append(collection).append(" is not supported ").append(request.getContextPath() + "---"
							+ request.getRequestURL());
			} catch (IOException e) {
				DMWUtil.logError(log, "processMetaSchemaCollections() ", e);
			}
			return;
		}   
		if (item != null && !item.isEmpty()) {
			// DBMS_METADATA is tried first. Public synonyms and public database links are looked
			// up with owner PUBLIC. Any result other than "OK" (blank DDL or text starting
			// "--ERROR") falls back to the DM path, with that text printed ahead of the DM output.
			if (useDBMS_MD) {
				String res = "";
				if ("public_synonyms".equalsIgnoreCase(collection) || "public_db_links".equalsIgnoreCase(collection))
					res = getCollectionItemDDL_MD(conn, request, response, "PUBLIC", objtype, item, log);
				else res = getCollectionItemDDL_MD(conn, request, response, schema, objtype, item, log);
				if (! "OK".equals(res))
					processCollectionItem(conn, request, response, schema, collection, item, ddl, res, log);
			} else
				processCollectionItem(conn, request, response, schema, collection, item, ddl, "", log);
		} else {
			// With no item, the collection elements are listed in full form (the false argument),
			// while processSchemaQueryRequest asks for the shallow form.
			DMWUtil.processCollectionElements(conn, request, response, schema, collection, false, log);
		}
	}

	/**
	 * Returns "OK" once the DDL has been written to the response. When the extractor gives blank
	 * text or text starting with "--ERROR", it returns that text and writes nothing, so the caller
	 * can fall back to another generator.
	 */
	static String getCollectionItemDDL_MD(Connection conn,
			HttpServletRequest request, HttpServletResponse response, String schema,
			String collType, String itemName, Logger log)  {
		String res = "OK";
		String objtype = DMWUtil.cmap.get(collType);
		String ctype = collType;
		// The extractor expects "TYPE" where the collection map gives "OBJECT".
		if ("OBJECT".equals(collType))
			ctype = "TYPE";
		Map<String, Boolean> options = new HashMap<String, Boolean>();
		DMWUtil.processDBMS_MD_Options(options, request, DBMS_MD_DDL_Extractor.PARAM_LIST);    	
		DBMS_MD_DDL_Extractor extr = new DBMS_MD_DDL_Extractor();    	
		
		long start = System.currentTimeMillis();
		String ddl = extr.getDDLforSingleObject(conn, ctype, schema, itemName, options);
		// The early returns come before the end time is taken and before anything is written, so a
		// fallback response starts with an empty body.
		if (ddl.trim().isEmpty())
			return ddl;
		
		if (ddl.startsWith("--ERROR"))
			return ddl;
		
		long end = System.currentTimeMillis();

		try {
			String val = request.getParameter("timing");
			boolean timing = DMWUtil.getBoolean(val, false);
			response.setContentType(DMWUtil.CT_TEXT);
			if (timing)
				response.getWriter().println("time: " + (end - start)/1000);
			response.getWriter().print(ddl);
		} catch (IOException e) {
			DMWUtil.logError(log, "processSchemaQueryRequest() ", e);
		}
		return res;
	}

	/**
	 * Imports one item into a fresh Design and returns DDL or JSON for it. errorLine, when
	 * non-empty, is printed on its own line ahead of DDL text; the synonym, database link, index,
	 * trigger and generic DDL branches all do this.
	 */
	static void processCollectionItem(Connection conn,
			HttpServletRequest request, HttpServletResponse response,
			String schema, String collType, String itemName, boolean ddl, String errorLine, Logger log) {
		// Materialized views are imported under the tables object type.
		String objtype = DMWUtil.cmap.get(collType);
		if ("mviews".equalsIgnoreCase(collType))
			objtype = DMWUtil.cmap.get("tables");
		String err = "";
		if (! errorLine.isEmpty())
			err = errorLine + "\n";
		Design.dmInternalsDistDir = DMWUtil.webPath;
		MetaFileLoader.DMWEB = true;
		// A new Design is built for each request, so nothing imported here is shared with other
		// requests. Checking for external tables lets the import tell external tables apart.
		Design des = DMWUtil.getDesign(false, false, false);
		des.getSettings().setCheckForExternalTable(true);
		
		boolean physProps = false;
		boolean addTablespaces = false;
		// Physical properties are turned on only by the exact text "true" in any letter case,
		// while tablespaces is read through DMWUtil.getBoolean.
		String phys = request.getParameter("physical");
		if (phys != null && "true".equalsIgnoreCase(phys))   
			physProps = true;
    	
		String tablespaces = request.getParameter("tablespaces");
    	addTablespaces = DMWUtil.getBoolean(tablespaces, false);

		
    	boolean showTime = false;
    	String time = request.getParameter("time");
    	if (time != null &&  "true".equalsIgnoreCase(time))
    		showTime = true;
    		
    	// An explicit type parameter overrides the mapped object type, uppercased. The raw value
    	// is also handed to the JSON transformer in the single-object case.
    	String type = request.getParameter("type");
    	if (type != null && !type.isEmpty())
    		objtype = type.toUpperCase();
    		
    	// DDL generation scans for used structured types so that the types a table depends on can
    	// be written out too.
    	if (ddl)
    		des.getSettings().setScanForUsedStructuredTypes(true);

    	Map<String, Boolean> options = new Hashtable<String, Boolean>();
		DMWUtil.processOptions(options, request, des.getSettings());
		// Asking for physical properties also turns on partition import, unless the request sets
		// the partitions flag itself.
		if (physProps && request.getParameter(DMWUtil.FL_PARTITIONS) == null)
			des.getSettings().setImportPartitions(true);

		RelationalDesign relModel = des.getRelationalDesign();

		if ("public_synonyms".equalsIgnoreCase(collType))
			schema = "PUBLIC";
		// Synonyms are handled only in the DDL case. A synonym request without ddl returns without
		// writing anything.
		if (ddl && ("synonyms".equalsIgnoreCase(collType) || "public_synonyms".equalsIgnoreCase(collType))) {
			String owner = schema;
			if ("public_synonyms".equalsIgnoreCase(collType))
				owner = "PUBLIC";
			if (ddl) {
				String res = SchemaDDLGenerator.getSynonymDDL(conn, owner, itemName, showTime);
  				response.setContentType(DMWUtil.CT_TEXT);
				try {
					response.getWriter().print(err + res);
				} catch (IOException e) {
					DMWUtil.logError(log, "processCollectionItem() ", e);
				}
				return;
			}
			return;
		}

		// Database links also produce text only for DDL. Without ddl the branch returns with an
		// empty body.
		if ("db_links".equalsIgnoreCase(collType) || "public_db_links".equalsIgnoreCase(collType)) {
			String owner = schema;
			if ("public_db_links".equalsIgnoreCase(collType))
				owner = "PUBLIC";
			if (ddl) {
				String res = SchemaDDLGenerator.getDBlinkDDL(conn, owner, itemName, showTime);
  				response.setContentType(DMWUtil.CT_TEXT);
				try {
					response.getWriter().print(err + res);
				} catch (IOException e) {
					DMWUtil.logError(log, "processCollectionItem() ", e);
				}
				return;
			}
			return;
		}
		// For an index, DDL comes straight from SchemaDDLGenerator. Otherwise the index is
		// imported into the Design and rendered as JSON.
		if ("indexes".equalsIgnoreCase(collType)) {
			if (ddl) {
				String res = SchemaDDLGenerator.getIndexDDL(conn, schema, itemName, des, showTime);
  				response.setContentType(DMWUtil.CT_TEXT);
				try {
					response.getWriter().print(err + res);
				} catch (IOException e) {
					DMWUtil.logError(log, "processCollectionItem() ", e);
				}
				return;
			}
			// default to import details
			SchemaDDLGenerator.importIndex(conn, schema, itemName, des);
	   		StorageDesignOracle sd = (StorageDesignOracle)relModel.getStorageDesign();
	   		List<String> types = new ArrayList<String>();
	   		types.add(getFirstInUpper(collType));				
	   		List<List> lists = new ArrayList<List>();
	   		List found = DMWUtil.getObjectsByType(relModel, sd, collType);
	   		// A single match is rendered as one object, with the index marked as outside its
	   		// container. Zero or several matches are rendered as a list under the collection name
	   		// with its first letter uppercased, such as "Indexes".
	   		if (found.size() ==1 ) {
	   			Object obj = found.get(0);
	   			if (obj instanceof Index) {
	   				((Index)obj).setOutsideContainer(true);
	   				if (addTablespaces)  {
	   	                // -1 and 0 are passed as limit and offset to fetch the full tablespace
	   	                // list for the JSON output.
	   	                List<String> list = getNonSchemaObjectNames(conn, "tablespace", -1, 0, log);
	                    if (list != null)
	                        ((Index)obj).setExistingTablespaces(list);
	                    else 
	                        ((Index)obj).setExistingTablespaces(new ArrayList<>());
	                    }
	   			}
	   			DMWUtil.transformObjectToJson(response, obj, type, physProps, log);
	   			return;
	   		}
	   		lists.add(found);
	   		DMWUtil.transformObjectsToJson(response, lists, types, physProps, log);
		   		
			return;
		}

		// Trigger output is always DDL text, whether or not ddl is set. The handler must be
		// initialised and its RDBMS site set before getMOHObjects and the trigger lookup run.
		if ("triggers".equalsIgnoreCase(collType))   {
            DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
            handler.init(conn);
            relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
            handler.getMOHObjects();
            String res = handler.getTableHandler().getTriggerDDL(conn, schema, itemName);
            response.setContentType(DMWUtil.CT_TEXT);
            try {
                response.getWriter().print(err + res);
            } catch (IOException e) {
                DMWUtil.logError(log, "processCollectionItem() ", e);
            }
            return;
		} 
		// Key providers write the handler's result only when both schema and item are non-empty;
		// otherwise the method ends without output. No content type is set in this branch.
		if ("key_providers".equalsIgnoreCase(collType))   {
            DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
            handler.init(conn);
            relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
            handler.getMOHObjects();
            if (schema != null && !schema.isEmpty()
                && itemName != null && !itemName.isEmpty()) {
                try {
                    String res = handler.getTableHandler().getKey_Provider(conn, schema, itemName);
                    response.getWriter().append(res);
                } catch (Exception e) {
                    DMWUtil.logError(log, "processCollectionItem().key_provider ", e);
                }
                return;
            }
		} 		
		else {
			// The generic path imports the single named object (schema, name, mapped type) into
			// the Design through the extraction handler, then emits either DDL or JSON.
			DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
			handler.init(conn);
			relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
	    
			StorageDesignOracle sd = (StorageDesignOracle)relModel.getStorageDesign();
			// The storage design is opened before import so that physical properties read during
			// generateDesign have somewhere to go.
			sd.openStorageDesign();

			List<DBObject> objects = new ArrayList<DBObject>();
            objects.add(new DBObject(true, itemName, objtype, schema));
            ImportLogger importLog = new ImportLogger();
            try {
				// JSON data guide import is switched off for DDL output only.
				if (ddl)
					des.getSettings().setImportJSON_DataGuide(false);
				handler.generateDesign(conn, objects, importLog);
			} catch (Exception e) {
				DMWUtil.logError(log, "processCollectionItem() ", e);
			}
			if (ddl)  {
	       		// Generation marks for users, roles and tablespaces are cleared so the DDL holds
	       		// only the requested object. For materialized view logs the table marks are
	       		// cleared too, leaving just the log.
	       		DDLFileMaker ddlFileMaker = new DDLFileMaker(des);
	       		ddlFileMaker.setStorageDesign(sd);
	       		sd.clearMarkGenerateForUsersAndRoles();
	       		sd.clearMarkGenerateForTablespaces();
	       		if ("mview_logs".equalsIgnoreCase(collType))
	       			sd.clearMarkGenerateForTables();
	       		// Builds the DDL from the design in memory; showTime, taken from the time
	       		// parameter, is passed through to the generator.
	       		ddlFileMaker.generateDDLContent(false, false, showTime);
	  			response.setContentType(DMWUtil.CT_TEXT);
				try {
					response.getWriter().print(err + ddlFileMaker.getContent());
				} catch (IOException e) {
					DMWUtil.logError(log, "processCollectionItem() ", e);
				}
				return;
			}
			List<String> types = new ArrayList<String>();
			types.add(getFirstInUpper(collType));
			
			List<List> lists = new ArrayList<List>();
			List found = DMWUtil.getObjectsByType(relModel, sd, collType);
			// As with indexes, exactly one match is returned as a single object. When tablespaces
			// were asked for and the match is a Table, it is given the full list of tablespace
			// names.
			if (found.size() ==1 ) {
				Object obj = found.get(0);
				if (addTablespaces && obj instanceof Table)  {
	                List<String> list = getNonSchemaObjectNames(conn, "tablespace", -1, 0, log);
	                if (list != null)
	                    ((Table)obj).setExistingTablespaces(list);
	                else
	                    ((Table)obj).setExistingTablespaces(new ArrayList<>());
				}
				DMWUtil.transformObjectToJson(response, obj, type, physProps, log);
				return;
			}
			lists.add(found);
			DMWUtil.transformObjectsToJson(response, lists, types, physProps, log);
			return;
		}
	
		
	}

	/**
	 * Uppercases only the first character, so "indexes" becomes "Indexes". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String getFirstInUpper(String type) {
		String first = type.substring(0, 1).toUpperCase();
		return first + type.substring(1);
	}

	/**
	 * Generates 'links' for presence at top level of JSON document
	 * @param baseURL
	 * @param countOfObjects
	 * @param offset
	 * @param limit
	 * @param param - some boolean parameters like short or expand
	 * @param schema - can be missed if not for the DDL
	 * @param collType - can be missed if not for the DDL
	 * @return
	 */
	static String getCollectionPaginationLinks(String baseURL, int countOfObjects, int offset, int limit, String param,
												String schema, String collType, boolean queryBasedLinks) {
		// Builds the first, prev and next entries for a page. One trailing slash is cut, and in
		// query mode a slash is put back. url ends up ending in "?" or "&" so parameters can be
		// added straight on, while pl_url keeps the bare form for the first page at the default
		// limit.
		String url = baseURL;
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		if (queryBasedLinks && ! url.endsWith("/"))
			url += "/";
		String firstURL = url;
		String pl_url = url;
		// For example, param "short" makes url "<base>?short&" and pl_url "<base>?short". Without
		// a param, url becomes "<base>?".
		if (param != null && ! param.isEmpty())   {
			url += "?" + param + "&";
			pl_url += "?" + param ;
		} else
			url += "?";
		
		// In query mode, with both schema and collection present, both URLs also carry schema and
		// collection, so every page link stays in the same collection.
		if (queryBasedLinks && schema != null && !schema.isEmpty()
				&& collType != null && ! collType.isEmpty()) {
			url += "schema=" + schema +"&collection=" + collType+ "&";
			if (! pl_url.endsWith("&"))
				pl_url += "?";
			pl_url += "schema=" + schema +"&collection=" + collType;
		}
		int count = countOfObjects;
		//rel="first" - first page of result
	    //rel="prev" - previous page in paginated result
	    //rel="next" - next page in paginated result

		boolean lcomma = false;
		boolean first = true;
		String res = "";
		// A first link is made only when this is not the first page. Its href is the bare URL at
		// the default limit; otherwise it carries limit=<limit>.
		if (offset > 0) {
			res += "{\"rel\":\"first\","; 
			if (limit == DMWUtil.DEF_LIMIT)
				res += "\"href\":\"" + pl_url  + "\"}";
			else
				res += "\"href\":\"" + url + "limit=" + limit + "\"}";
			lcomma = true;
		}

		if (limit > 0) { 
			// prev needs a whole page before the current offset. For example, offset 50 with limit
			// 25 links to offset=25, while offset 10 with limit 25 gets a first link but no prev.
			if (offset - limit >= 0)  {
				if (lcomma)
					res += ",";
				int prev = offset - limit;
				res += "{\"rel\":\"prev\",";
				if (limit == DMWUtil.DEF_LIMIT)
					res += "\"href\":\"" + url + "offset=" + prev + "\"}";
				else
					res += "\"href\":\"" + url + "offset=" + prev + "&limit=" + limit + "\"}";
				lcomma = true;
			}
			// The total is not known here, so next is made whenever the page is full. For example,
			// count 25 with limit 25 at offset 50 links to offset=75.
			if (count >= limit)  {
				if (lcomma)
					res += ",";
				int next = offset + limit;
				res += "{\"rel\":\"next\",";
				if (limit == DMWUtil.DEF_LIMIT)
					res += "\"href\":\"" + url + "offset=" + next + "\"}";
				else
					res += "\"href\":\"" + url + "offset=" + next + "&limit=" + limit + "\"}";
				lcomma = true;
			}
		}
		return res;
	}

	/**
	 * Returns JSON presentation for a single item (table etc.)
	 * @param dbo
	 * @return
	 */
	static String getDBOPresentation(DBObject dbo, boolean first, String url, String oschema, String collType, boolean queryBasedLinks, Logger log) {
		// Builds one item object and puts a comma in front unless it is the first. Query-form
		// links are used when the flag is set or when either the schema or the name holds an
		// illegal character, and then both are encoded the same way.
		String res = "";
		if (!first)
			res += ",";
		res += "{";
		String schema = oschema;
		String name = dbo.getName();
		boolean query = queryBasedLinks || isContainsORDS_IllegalChar(schema) || isContainsORDS_IllegalChar(name);
		String enc_name = name;
		String enc_schema = schema;
		if (query) {
			enc_name = encodeForQueryParam(name, log);
			enc_schema = encodeForQueryParam(schema, log);
		} else {
			enc_name = encodeForURLPath(name, log);
			enc_schema = encodeForURLPath(schema, log);
		}
		
		String type = dbo.getType();
		boolean ext = false;
		// An external table is reported as TABLE with "external":true. It gets none of the
		// partitioned, temporary and IOT fields, and no dependencies link.
		if ("EXTERNAL TABLE".equalsIgnoreCase(type)) {
			type = "TABLE";
			ext = true;
		}
		boolean phys = false;
		// Only tables and views get the extra "physical details" link.
		if (type.equalsIgnoreCase("TABLE") || type.equalsIgnoreCase("VIEW"))
			phys = true;
		
		res += "\"schema\":\"" + schema + "\",\"name\":\"" + name + "\",\"objectType\":\"" + type + "\"";	
		if ("TABLE".equalsIgnoreCase(type)) {
			if (ext)
				res += ",\"external\":true";
			else {
				res += ",\"partitioned\":" + String.valueOf(dbo.partitioned)
					+ ",\"temporary\":" + String.valueOf(dbo.isTemporary)
					+ ",\"IOT\":" + String.valueOf(dbo.isIOT);
				// The materialized view build mode is added only when it is present, so plain
				// tables leave the key out.
				if (dbo.buildMode != null && !dbo.buildMode.isEmpty())
					res += ",\"MVbuildMode\":\"" + String.valueOf(dbo.buildMode) + "\"";
			}
		}
		else if ("TRIGGER".equalsIgnoreCase(type))
			res += ",\"tableOwner\":\"" + dbo.table_owner + "\""
					+ ",\"tableName\":\"" + dbo.table_name + "\""
					+ ",\"triggerType\":\"" + dbo.triggerType + "\""
					+ ",\"baseObjectType\":\"" + dbo.baseObjectType + "\""
					+ ",\"triggeringEvent\":\"" + dbo.event + "\""
					+ ",\"triggerStatus\":\"" + dbo.triggerStatus + "\""
					+ ",\"whenClause\":\"" + dbo.whenClause + "\"";
		else if ("INDEX".equalsIgnoreCase(type))
			res += ",\"indexType\":\"" + dbo.index_type + "\""
					+ ",\"tableOwner\":\"" + dbo.table_owner + "\""
					+ ",\"tableName\":\"" + dbo.table_name + "\""
					+ ",\"uniqueness\":\"" + dbo.uniqueness + "\"";
		else if ("DB_LINK".equalsIgnoreCase(type))
			res += ",\"userName\":\"" + dbo.userName + "\""
					+ ",\"host\":\"" + dbo.host + "\"";
					
		boolean cfirst = true;
					
		res += ",\"links\":[";
		// The details check uses the original type from the DBObject, taken before any EXTERNAL
		// TABLE mapping.
		if (hasDetailsLink(dbo.getType())) {
			cfirst = false;
			res += "{\"rel\":\"details\"";
			// Query-form hrefs repeat the schema, collection, item and oper details so
			// processSchemaQueryRequest can route them. Path form gives "<url>/<name>".
			if (query) 
				res += ",\"href\":\"" + url + "/?schema=" + enc_schema + "&collection=" + collType + "&item=" + enc_name + "&oper=details";
			else
				res += ",\"href\":\"" + url + "/" + enc_name;
			// For a COLLECTION the type marker is added with '&' in query form and '?' in path
			// form, because only the query-form href already has a query string.
			if ("COLLECTION".equalsIgnoreCase(type))  {
				if (query) 
					res += "&type=collection\"";
				else 
					res += "?type=collection\"";
			} else
				res += "\"";
			res += "}";
			if (phys) {
				res += ",{\"rel\":\"physical details\"";
				if (query)
					res += ",\"href\":\"" + url + "/?schema=" + enc_schema + "&collection=" + collType + "&item=" + enc_name + "&oper=details&physical=true\"}";
				else 
					res += ",\"href\":\"" + url + "/" + enc_name + "?physical=true\"}";
			}
		} 
		// cfirst is false once a details link has been written, so the DDL links then start with a
		// comma.
		res += getItemDDLLinks(url, enc_name, type, cfirst, enc_schema, collType, query);
		if ("TABLE".equalsIgnoreCase(type) && !ext) {
			res += ",{\"rel\":\"dependencies\"";
			if (query)
				res += ",\"href\":\"" + url + "/?schema=" + enc_schema + "&collection=" + collType + "&item=" + enc_name + "&oper=dependencies\"}";
			else 
				res += ",\"href\":\"" + url + "/" + enc_name + "/dependencies\"}";
		}
		res += "]"; // "links":[
		res += "}";
		return res;
	}


	
	/**
	 * Returns false for TRIGGER, DB_LINK, PACKAGE, FUNCTION and PROCEDURE in any letter case, and
	 * true for every other type. Null is also true, because the equalsIgnoreCase calls just return
	 * false.
	 */
	static boolean hasDetailsLink(String objectType)  {
		if (! "TRIGGER".equalsIgnoreCase(objectType) 
			&& ! "DB_LINK".equalsIgnoreCase(objectType) 
			&& ! "PACKAGE".equalsIgnoreCase(objectType) 
			&& ! "FUNCTION".equalsIgnoreCase(objectType) 
			&& ! "PROCEDURE".equalsIgnoreCase(objectType)) 		
			return true;
		return false;
	}
	/**
	 * Returns links for DDL generation 
	 * @param url - object URL
	 * @param enc_name - item name
	 * @param type - item type
	 * @param first - true if first in list
	 * @param schema - schema name
	 * @param collType - collection name
	 * @param queryBasedLinks - true if query links
	 * @return
	 */
	static String getItemDDLLinks(String url, String  enc_name, String type, boolean first, String schema, String collType, boolean queryBasedLinks) {
		// Always emits exactly two entries, "ddl" and "ddl using DBMS_METADATA". The schema
		// argument is put into query hrefs as given, so callers pass it already encoded, as
		// getDBOPresentation does.
		String res = "";
		if (! first)
			res = ",";
		boolean mdfirst = true;
		res += "{\"rel\":\"ddl\"";
		// mdfirst is false from here on, so the comma before the DBMS_METADATA entry is always
		// written.
		mdfirst = false;
		// Query-form DDL links use the short "col" parameter, which processSchemaQueryRequest
		// reads when "collection" is missing.
		if (queryBasedLinks) {
			if ("COLLECTION".equalsIgnoreCase(type)) 
				res += ",\"href\":\"" + url + "/?schema=" + schema + "&col=" + collType + "&item=" + enc_name + "&oper=ddl&type=collection\"}";
			else  
				res += ",\"href\":\"" + url + "/?schema=" + schema + "&col=" + collType + "&item=" + enc_name +  "&oper=ddl\"}";
		}
		else if ("COLLECTION".equalsIgnoreCase(type)) 
			res += ",\"href\":\"" + url + "/" + enc_name + "/ddl?type=collection\"}";
		else 
			res += ",\"href\":\"" + url + "/" + enc_name + "/ddl\"}";
		if (! mdfirst)
			res += ",";
		// The DBMS_METADATA options differ by type: tables ask for comments, storage, triggers and
		// partitions, views ask for comments only, and other types ask for no options.
		if (queryBasedLinks) {
			if ("TABLE".equalsIgnoreCase(type)) {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/?schema=" + schema + "&col=" + collType + "&item=" + enc_name + "&oper=mdddl&comments=true&storage=true&triggers=true&partitions=true\"}";
			} else if ("VIEW".equalsIgnoreCase(type)) {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/?schema=" + schema + "&col=" + collType + "&item=" + enc_name + "&oper=mdddl&comments=true\"}";
			}  else  {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/?schema=" + schema + "&col=" + collType + "&item=" + enc_name + "&oper=mdddl\"}";
			}
		} else {
			if ("TABLE".equalsIgnoreCase(type)) {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/" + enc_name + "/mdddl?comments=true&storage=true&triggers=true&partitions=true\"}";
			} else if ("VIEW".equalsIgnoreCase(type)) {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/" + enc_name + "/mdddl?comments=true\"}";
			}  else  {
				res += "{\"rel\":\"ddl using DBMS_METADATA\"";
				res += ",\"href\":\"" + url + "/" + enc_name + "/mdddl\"}";
			}
		
		}
		return res;
	}


	
	public static void returnSchemaDiagram(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String schema) {
		// Every section flag defaults to true when its parameter is missing, so a bare diagram
		// request includes the TOC, tables, views and the dmwdef content.
		String val = request.getParameter("toc");
    	boolean inclTOC = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("tables");
    	boolean inclTables = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("views");
    	boolean inclViews = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("dmwdef");
    	boolean dmwdef = DMWUtil.getBoolean(val, true);    	
    	// DiagramProcessor returns the whole HTML page as one string, which is then sent,
    	// gzip-compressed if the client accepts it.
    	String res = DiagramProcessor.returnSchemaDiagram(conn, inclTOC, inclTables, inclViews, dmwdef, schema);
    	response.setContentType(DMWUtil.CT_HTML);
    	returnEncodedText(request, response, res);
	}

	static void returnEncodedText(	HttpServletRequest request, HttpServletResponse response,	String text) {
		String encoding = request.getHeader("Accept-Encoding");
    	// Uses the same gzip check as the DDL methods: any Accept-Encoding value containing "gzip"
    	// gets a compressed body with the matching header.
    	if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            try {
            	OutputStream o = response.getOutputStream();
            	GZIPOutputStream gz = new GZIPOutputStream(o);
            	// finish writes the gzip trailer but leaves the servlet stream open for the
            	// container.
            	gz.write(text.getBytes());
            	gz.finish();
            } catch (IOException e) {
                oracle.dbtools.crest.util.logging.Logger.error(e);
            }
    	} else {
    		try {
				response.getWriter().print(text);
			} catch (IOException e) {
				oracle.dbtools.crest.util.logging.Logger.error(e);
			}
    	}
	}
	

	public static void returnSchemaReport(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String schema) {
		String val = request.getParameter("diagram");
    	boolean inclDiagram = DMWUtil.getBoolean(val, true);    	
    	val = request.getParameter("toc");
    	boolean inclTOC = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("tables");
    	boolean inclTables = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("views");
    	// Unlike the diagram, a report leaves out views unless views is set, while diagram, toc,
    	// tables, comments and dmwdef default to true.
    	boolean inclViews = DMWUtil.getBoolean(val, false);
    	val = request.getParameter("comments");
    	boolean inclComments = DMWUtil.getBoolean(val, true);
    	val = request.getParameter("dmwdef");
    	boolean dmwdef = DMWUtil.getBoolean(val, true);    
    	response.setContentType(DMWUtil.CT_HTML);
		try {
			// The report is streamed straight to the response output stream instead of being built
			// as one string, and it is not compressed.
			DiagramProcessor.returnSchemaReport(conn, response.getOutputStream(), inclTOC, inclTables, inclViews, dmwdef, inclDiagram, inclComments, schema);
		} catch (IOException e) {
            oracle.dbtools.crest.util.logging.Logger.error(e);
		}
	}

	/**
	 * Returns verified name.
	 * @param name - object name as string
	 * @return
	 */
	static String getValidName(String name) {
		// Returns its argument unchanged; the schema goes through here before dependency lookups.
		return name;
	}	

	
	static void processTableDependencies(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String schema, String collection,
			String item, Logger log) {
		// Only the "tables" collection with a mapped type is accepted; any other collection gets a
		// plain-text "not supported" message.
		String objtype = DMWUtil.cmap.get(collection);

		if (objtype == null || !"tables".equals(collection))   {
			try {
				response.setContentType(DMWUtil.CT_TEXT);
				response.getWriter().append("DMWeb - dependencies for ").append(collection).append(" are not supported ").append(request.getContextPath() + "---"
							+ request.getRequestURL());
			} catch (IOException e) {
				DMWUtil.logError(log, "processTableDependencies() ", e);
			}
			return;
		}   
		if (item != null && !item.isEmpty()) {
			// The list starts with the requested table, so it is imported and returned first,
			// followed by its related tables.
			List<DMWUtil.Hlp> list = new ArrayList<DMWUtil.Hlp>();
			list.add(new DMWUtil.Hlp(schema, item));
			StringBuilder sb = new StringBuilder();
			// The query joins each foreign key to the constraint it references, giving owner and
			// table on both sides. The first branch finds tables whose keys point at the given
			// table, and the second finds tables the given table points at. UNION removes
			// duplicate pairs.
			sb.append("with constr_join as \n");
			sb.append("  ( \n");
			sb.append("    select a.owner, \n");
			sb.append("      a.table_name, \n");
			sb.append("      a.CONSTRAINT_NAME, \n");
			sb.append("      a.R_OWNER, \n");
			sb.append("      a.R_CONSTRAINT_NAME, \n");
			sb.append("      B.TABLE_NAME as R_Table_name \n");
			sb.append("    from ALL_CONSTRAINTS a, \n");
			sb.append("      ALL_CONSTRAINTS b \n");
			sb.append("    where A.R_OWNER = B.OWNER \n");
			sb.append("      and A.R_CONSTRAINT_NAME = B.CONSTRAINT_NAME \n");
			sb.append("  ) \n");
			sb.append("select owner, \n");
			sb.append("  table_name \n");
			sb.append("from constr_join b \n");
			sb.append("where b.R_OWNER = ? \n");
			sb.append("  and B.R_TABLE_NAME = ? \n");
			sb.append("union \n");
			sb.append("select R_OWNER, \n");
			sb.append("  R_TABLE_NAME \n");
			sb.append("from constr_join a \n");
			sb.append("where a.owner = ? \n");
			sb.append("  and a.table_name = ?");

			String sql = sb.toString();
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement(sql);
				// The schema and table name are bound twice, once for the referencing branch and
				// once for the referenced branch, in placeholder order.
				ps.setString(1, schema);
				ps.setString(2, item);
				ps.setString(3, schema);
				ps.setString(4, item);
				rs = ps.executeQuery();
				if (rs != null) {
					while (rs.next()) {
						String sch = rs.getString(1);
						String name = rs.getString(2);
						// A self-referencing foreign key returns the table itself, which is
						// skipped because it is already first in the list.
						if (schema.equals(sch) && item.equals(name))
							continue;
						list.add(new DMWUtil.Hlp(sch, name));
					}
					rs.close();
				}
				// Every related object is wrapped as a TABLE, then imported and rendered as JSON
				// in one pass.
				List<DBObject> objects = getDBObjects(list);
				
				returnDependenciesDetails(conn, request,response, objects, log);
			} catch (SQLException e) {
				DMWUtil.logError(log, "processTableDependencies() ", e);
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException e) {
						// Ignore it
					}
				if (ps != null)
					try {
						ps.close();
					} catch (SQLException e) {
						DMWUtil.logError(log, "processTableDependencies() ", e);
					}
			}
		} 
	}
	
	static void returnDependenciesDetails(Connection conn, HttpServletRequest request,
			HttpServletResponse response, List<DBObject> objects, Logger log) {
		Design.dmInternalsDistDir = DMWUtil.webPath;
		MetaFileLoader.DMWEB = true;
		Design des = DMWUtil.getDesign(false, false, false);
		boolean physProps = false;
		RelationalDesign relModel = des.getRelationalDesign();
		
		// The handler must be initialised on the connection before its dbaUser and RDBMS site are
		// read below.
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
		handler.init(conn);
		
		// External tables are checked before import, while the objects are still typed as plain
		// tables, so the import can treat them correctly.
		DMWUtil.checkForExternalTables(conn, objects, handler.dbaUser, log);
		
		relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
    
		StorageDesign sd = relModel.getStorageDesign();
		sd.openStorageDesign();

        ImportLogger importLog = new ImportLogger();
        try {
			// Everything is first imported as a table. Names that are not really tables do not
			// appear in the table set afterwards.
			handler.generateDesign(conn, objects, importLog);
		} catch (Exception e) {
			DMWUtil.logError(log, "returnDependenciesDetails() ", e);
		}
		TableSet ts = relModel.getTableSet();
		List<String> types = new ArrayList<String>();
		List<List> lists = new ArrayList<List>();
		List elements = new ArrayList();
	    ts.addAllElementsTo(elements);
		lists.add(elements);
		types.add("items");
		// When fewer tables arrive than were asked for, each missing name is imported again as a
		// VIEW, and the resulting views are added to the same list, so tables and views share the
		// one "items" array.
		if (ts.size() != objects.size()) {
			List views = new ArrayList();
			for (DBObject dbo : objects) {
				Table table = ts.getBySchemaAndName(dbo.getSchema(), dbo.getName());
				if (table == null)  {
					views.add(new DBObject(true, dbo.getName(), "VIEW", dbo.getSchema()));
				}
			}
			if (views.size() > 0) {
				try {
					handler.generateDesign(conn, views, importLog);
				} catch (Exception e) {
					DMWUtil.logError(log, "returnDependenciesDetails() ", e);
				}
				relModel.getTableViewSet().addAllElementsTo(elements);
			}
		}
		
		// The JSON is one list under the key "items", holding tables first and then any views.
		DMWUtil.transformObjectsToJson(response, lists, types, physProps, log);
	}
	
	
	static void processTableDependenciesStarSchema(Connection conn, HttpServletRequest request,
			HttpServletResponse response, String schema, String collection,
			String item, Logger log)  {
		String objtype = DMWUtil.cmap.get(collection);

		// Star-schema dependencies accept the tables and views collections; anything else gets a
		// plain-text message.
		if (objtype == null || ! ("tables".equals(collection) || "views".equals(collection)))   {
			try {
				response.setContentType(DMWUtil.CT_TEXT);
				response.getWriter().append("DMWeb - dependencies for ").append(collection).append(" are not supported ").append(request.getContextPath() + "---"
							+ request.getRequestURL());
			} catch (IOException e) {
				DMWUtil.logError(log, "processTableDependenciesStarSchema() ", e);
			}
			return;
		}   
		if (item != null && !item.isEmpty()) {
			try {
				// The response is wrapped in a UTF-8 buffered writer, and Dependencies writes the
				// result through it.
				BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
				Dependencies.processTableDependenciesStarSchema(conn, osw, schema, item);
			} catch (IOException e) {
				DMWUtil.logError(log, "processTableDependenciesStarSchema() ", e);
			}
		} 
	}	

	
	/**
	 * Turns each schema and name pair into a DBObject of type TABLE, keeping the list order.
	 */
	static List<DBObject> getDBObjects(List<DMWUtil.Hlp> tables) {
		List<DBObject> list = new ArrayList<DBObject>();
		for (DMWUtil.Hlp item: tables)  {
			list.add(new DBObject(true, item.name, "TABLE", item.schema));
		}
		return list;
	}


	/**
	 * Fallback for requests that no specific branch matched: RequestManager decides by the full
	 * request URL, working through a wrapper around the servlet request and response.
	 */
	static void processRequest(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
		String url = request.getRequestURL().toString();
		
		// A null settings argument means the options map is filled from request parameters only,
		// with no Design settings involved.
		Map<String, Boolean> options = new Hashtable<String, Boolean>();
		DMWUtil.processOptions(options, request, null);
		
		try {
			RequestManager.ContentWrapper cw = new SContentWrapper(request, response, log);
			RequestManager.RequestResult rr = RequestManager.handleRequest(conn, url, cw, options);
			// For a processed request, the result's content type is used when present, otherwise
			// plain text. A non-null result string is written as UTF-8 bytes and flushed.
			if (rr != null && rr.processed)  {
	            if (rr.contentType != null && ! rr.contentType.isEmpty())
	                response.setContentType(rr.contentType);
	            else response.setContentType(DMWUtil.CT_TEXT);
				if (rr.result != null)  {
					response.getOutputStream().write(rr.result.getBytes(Charset.forName("UTF-8")));
					response.getOutputStream().flush();
				}
				if (rr.returnedToStream)   {
				} 
			} else {
				// An unprocessed request gets a fixed plain-text message written through a UTF-8
				// writer on the output stream.
				OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
				response.setContentType(DMWUtil.CT_TEXT);
				osw.write("No processingfor this request");
				osw.flush();
			}
	            				        	
		} catch (Exception e) {
			DMWUtil.logError(log, "returnDBMS_MD_Schema_DDL() ", e);
			e.printStackTrace();
		}
        
	}

	/**
	 * Adapts the servlet request and response to RequestManager.ContentWrapper. Reads come from
	 * the request, writes and status go to the response, and errors go to the given logger.
	 */
	public static class SContentWrapper implements  RequestManager.ContentWrapper {

		HttpServletRequest request; 
		HttpServletResponse response;
		Logger log;
		
		public SContentWrapper(HttpServletRequest request, HttpServletResponse response, Logger log) {
			this.request = request;
			this.response = response;
			this.log = log;
		}
		@Override
		public String getContentType() {
	        return request.getContentType();
		}
		@Override
		public OutputStream getOutputStream() throws IOException {
			return response.getOutputStream();
		}
		@Override
		public Writer getWriter() throws IOException {
			return response.getWriter();
		}
		@Override
		public void setContentType(String type) { 
			response.setContentType(type);
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return request.getInputStream();
		}
		@Override
		public String[] getParameterValues(String name) {
			return request.getParameterValues(name);
		}
		@Override
		public Map<String, String[]> getParameterMap() {
			return request.getParameterMap();
		}
		@Override
		public String getParameter(String name) {
			return request.getParameter(name);
		}
		@Override
		public void setStatus(int code) { 
			response.setStatus(code);
		}
		@Override
		public void addHeader(String name, String value) { 
			// Uses setHeader, so a second call with the same name replaces the earlier value
			// instead of adding another header.
			response.setHeader(name, value);
		}
		@Override
		public void logError(String message, Throwable exception) {
			// Error reports are dropped when no logger was supplied; otherwise they are logged at
			// SEVERE with the exception.
			if (log != null) 
				log.log(Level.SEVERE, message, exception);
		}
		
	}

}
