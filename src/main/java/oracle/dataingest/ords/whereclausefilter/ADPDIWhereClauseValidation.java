/*
 * Serves POST requests that test a client-supplied WHERE-clause filter against a source table,
 * optionally reached through a database link, and answers with a JSON result. doPost reads a
 * size-limited body and passes owner, table, filter and link to securityCheck. It then fetches the
 * table's visible column names with getColumnNames and gives the filter and those names to
 * ValidationTokenParser. The filter is executed in a one-row query only when the parser reports 0,
 * and a database error at that point turns the result into 4 with the driver's message.
 * reportResults then writes the ValidationResult to the response.
 */
package oracle.dataingest.ords.whereclausefilter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReaderFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.dataingest.metadata.model.CloudDatabaseLink;
import oracle.dataingest.model.ADPDIRunTimeException;
import oracle.dataingest.model.SourceObject;
import oracle.dataingest.parser.ValidationTokenParser;
import oracle.dataingest.security.ParameterSecurityCheck;
import oracle.dbtools.common.json.ObjectMapper;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * Servlet implementation class ADPDIWhereClauseValidation
 */

@Dispatches(@PathTemplate(value = "/_adpdi/whereclausevalidation", methods = {"POST"}))
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
@EnabledBy("feature.sdw")
@Provides
@Priority(5)

public class ADPDIWhereClauseValidation extends HttpServlet {

  // The injected connection is used for every dictionary lookup and for the filter query. doPost
  // casts it to OracleConnection, so it must be an Oracle JDBC connection.
  @Inject
  ADPDIWhereClauseValidation(@Named("ords") Connection conn, final Log log, final ObjectMapper jsonMapper) {
      this.conn = conn;
      this.log = log;
    this.jsonMapper = jsonMapper;
    // One JsonFactory is created per servlet instance and reused to create the generator for every
    // response.
    this.jsonFactory = new JsonFactory();
  }

  private final Connection conn;
  private final Log log;
  private final ObjectMapper jsonMapper;
  private final JsonFactory jsonFactory;

  private static final long serialVersionUID = -7142806878758849926L;
  // Compared with the request's declared content length. A request that declares no length reports
  // -1 and so passes this check.
  private static final int MAX_PAYLOAD_SIZE = 32768; // 32K

  /**
   * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException, ADPDIRunTimeException {

      String ownerPayloadParam = "owner";
      String tableNamePayloadParam = "tableName";
      String filterPayloadParam = "filter";
      String linkNamePayloadParam = "linkName";

      // Read the data from the request
      String dataPayload = getPayloadBody(req);
        
        // The body must be a single JSON object. It is parsed from the joined text with the shared
        // reader factory JSON.
        JsonObject payloadBody = JSON.createReader(new StringReader(dataPayload)).readObject();

        // owner and tableName are read without a default, so a body missing either one fails here,
        // while filter and linkName fall back to null.
        String owner = payloadBody.getString("owner");
        String tableName = payloadBody.getString("tableName");
        // A missing filter becomes the empty string and a present one is trimmed, so the later
        // length and prefix tests see no leading blanks.
        String filter = payloadBody.getString("filter", null);
        if (filter != null) {
            filter = filter.trim();
        } else {
          filter = "";
        }
        String pdbCloudLinkName = payloadBody.getString("linkName", null);
        boolean sqlSyntaxErrorFlag = false;
	      ValidationResult validationResult = null;

        // Check the incoming parameters for any potential SQL Injection attack
        boolean secResult = 
        securityCheck(owner, tableName, filter, pdbCloudLinkName, conn);

        // A failed check rejects the request with ServletException before any query runs or any
        // response is written.
        if (!secResult) {
      		throw new ServletException("Security Check failed, invalid parameter value found");	      	
        } else {

          // Enquoting happens only after securityCheck, so that check sees the link name exactly
          // as the client sent it.
          if (pdbCloudLinkName != null && pdbCloudLinkName.length() > 0) {
          	// Ensure that the pdbCloudLinkName is enquoted
          	pdbCloudLinkName = DataCopyDBUtils.enquoteName((OracleConnection)conn, pdbCloudLinkName);
          }

          CloudDatabaseLink cloudDBLink = new CloudDatabaseLink(pdbCloudLinkName);
          // The returned names are already enquoted, and together with the filter they form the
          // parser's whole input.
          List<String> columnNames = getColumnNames(owner, tableName, cloudDBLink);

          ValidationTokenParser tokenParser = new ValidationTokenParser(filter, columnNames);
          ValidationTokenParser.ValidationResult validationTokenResult = tokenParser.validate();
            // Only a parser result of 0 leads to running the filter; any other result is reported
            // exactly as the parser returned it.
            if (validationTokenResult.getResult() == 0) {
              // Run a single-row query with the filter against the source table to validate it
              String qOwner = DataCopyDBUtils.enquoteName((OracleConnection) conn, owner);
              String qTableName = DataCopyDBUtils.enquoteName((OracleConnection) conn, tableName);

              // The join is chosen before any WHERE prefix is stripped. Example: filter a = 1
              // gives "where a = 1 and rownum < 2", while an empty filter gives "where  rownum <
              // 2".
              String rowNumFilter = "";
              if (filter.length() > 0) {
                rowNumFilter = " and rownum < 2";
              } else {
                rowNumFilter = " rownum < 2";
              }
              // A leading WHERE in any case is cut along with the one character after it, so WHERE
              // a = 1 becomes a = 1; the query already supplies its own where keyword.
              if (filter.length() > 5 && filter.substring(0, 5).toUpperCase().equals("WHERE")) {
                filter = filter.substring(6);
              }
              StringBuilder sqlQryBuilder = new StringBuilder();

              // The filter is concatenated into the SQL text rather than bound, and this statement
              // is reached only after securityCheck has returned true.
              sqlQryBuilder.append("select * from ").append(qOwner).append(".")
                  .append(cloudDBLink.appendDBLinkName(qTableName)).append(" where ").append(filter)
                  .append(rowNumFilter);

              try (OraclePreparedStatement ps = 
                      (OraclePreparedStatement)conn.prepareStatement(sqlQryBuilder.toString());
                  OracleResultSet rs = (OracleResultSet)ps.executeQuery();) {
                  // This is just to force an execution of the query to find if there is any syntax error
                  // in the where clause of the query. If it is a valid where clause, then the execution
                  // should proceed without any errors
                  while (rs.next()) {
                  }

              }
              catch (SQLException se) {
                  // A SQLException from either prepare or execute is recorded as result 4, and the
                  // driver's localized message replaces the parser's outcome.
                  sqlSyntaxErrorFlag = true;
                  validationTokenResult.setResult(4);
                  validationTokenResult.setValidationResultText(se.getLocalizedMessage());
              }
              
            }

            // Without a database error, the parser's injection text and invalid token value are
            // sent. After a database error, the validation text is sent with an empty token.
            if (! sqlSyntaxErrorFlag) {
            	validationResult = new ValidationResult(validationTokenResult.getResult(),
            											validationTokenResult.getInjectionResultText(),
            											validationTokenResult.getInvalidToken().getValue());
            } else {
            	validationResult = new ValidationResult(validationTokenResult.getResult(),
						validationTokenResult.getValidationResultText(),
						"");
            }

            // The content type is set again inside reportResults, from ContentTypes.JSON.
            resp.setContentType("application/json");
            resp.setCharacterEncoding("UTF-8");
            reportResults(req, resp, validationResult);
        }
    }

  /**
		 * This function returns the list of columns for the passed owner name and tablename from the ALL_TAB_COLS
		 * view on the source database, skipping hidden columns.
		 * 
		 * @param owner - owner name
		 * @param tableName - table name
		 * @param cloudDBLink - enquoted dblink name
		 * @return list of source column names
		 */
		private List<String> getColumnNames(String owner,
    										String tableName,
    										CloudDatabaseLink cloudDBLink)
    										throws InternalServerException {
          
      // Names are collected in column_id order, each enquoted, with hidden and duplicate-id rows
      // dropped by the loop below.
      List<String> columnNames = new ArrayList<String>();

      String columnName = "";
        
      StringBuilder sqlMetadataQryBuilder = new StringBuilder();
      // Owner and table name are bound twice each, as in the other dictionary queries. Ordering by
      // column_id and then data_type_owner with nulls last puts rows that share a column_id next
      // to each other, so the loop keeps only the first.
      sqlMetadataQryBuilder.append("select column_name, column_id, hidden_column from ")
          .append(cloudDBLink.appendDBLinkName("SYS.ALL_TAB_COLS"))
          .append(" where NLSSORT(owner, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and owner = ? and")
          .append(" NLSSORT(table_name, 'NLS_SORT=BINARY') = NLSSORT(?, 'NLS_SORT=BINARY') and table_name = ?")
          .append(" order by column_id asc, data_type_owner asc nulls last");

	        // These track the column_id of the last row that was kept or was hidden. A hidden row
	        // is dropped but records its id; once an id above 0 has been seen, a visible row with
	        // that same id is dropped too. Example: rows (A,1,NO), (B,2,YES), (C,2,NO), (D,3,NO)
	        // keep A and D. getInt returns 0 for a NULL column_id.
	        Integer lastColumnId = (Integer) 0;
	        Integer currentColumnId = (Integer) 0;
          String hiddenColumn = "NO";
          int columnId = 0;

          String columnNameParam = "column_name";
          String columnIdParam = "column_id";
          String hiddenColumnParam = "hidden_column";

          try (OraclePreparedStatement ps = 
            (OraclePreparedStatement)conn.prepareStatement(sqlMetadataQryBuilder.toString())) {
	        ps.setString(1, owner);
	        ps.setString(2, owner);
	        ps.setString(3, tableName);
	        ps.setString(4, tableName);
            try (OracleResultSet rs = (OracleResultSet)ps.executeQuery()) {
	          while (rs.next()) {
	            columnName = rs.getString(columnNameParam);
	            columnId = rs.getInt(columnIdParam);
	            hiddenColumn = rs.getString(hiddenColumnParam);

	            if (hiddenColumn != null && (hiddenColumn.equalsIgnoreCase("YES") == true)) {
	            	currentColumnId = columnId;
	            	lastColumnId = currentColumnId;
	            	continue;
	            } else if (currentColumnId > 0) {
	            	currentColumnId = columnId;
	            	if (currentColumnId.equals(lastColumnId)) {
              continue;
            }
	            }

              currentColumnId = columnId;

	            // To be safe, enquote the column name if it isn't already enquoted
	            columnName = DataCopyDBUtils.enquoteName((OracleConnection)conn, columnName);
              columnNames.add(columnName);
              lastColumnId = currentColumnId;
	          }
            }
	        } catch (SQLException se) {
                // SQL errors here become InternalServerException with an empty reason list, not
                // ADPDIRunTimeException.
                throw new InternalServerException(se, new Reason[0]);
	        }

        return columnNames;
    }
    
  // The generator wraps the response writer and is closed when the try block ends. An IOException
  // while writing becomes InternalServerException.
  private void reportResults(HttpServletRequest req, HttpServletResponse resp, ValidationResult validationResult) {

		try (JsonGenerator json = jsonFactory.createGenerator(resp.getWriter())) {

			resp.setContentType(ContentTypes.JSON.mediaType());
			jsonMapper.writeValue(json, validationResult);
		} catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
		}
    }

    /**
	 * This function checks for various parameters and the where clause filter for any potential SQL injection attack
	 * 
	 * @param owner
	 * @param tableName
	 * @param whereClause
	 * @param pdbCloudLinkName
	 * @param sourceConnection
	 * @return a boolean result of true or false
	 */

    private boolean securityCheck(String owner,
									    		   String tableName,
									    		   String whereClause,
									    		   String pdbCloudLinkName,
									    		   Connection sourceConnection)
									    		   throws ADPDIRunTimeException {
									    	
        // The link name is checked first with empties allowed, so a request without a link passes
        // this step. Empty values are disallowed for every later check.
        boolean secResult = true;
        CloudDatabaseLink cloudDBLink = new CloudDatabaseLink(pdbCloudLinkName);

        ParameterSecurityCheck psc = new ParameterSecurityCheck(pdbCloudLinkName,
                                                                "DATABASE_LINK",
                                                                true,
                                                                "", 
                                                                log);
        if (! psc.checkParameter()) {
          secResult = false;
        } else {
          psc.setEmptyAllowed(false);
          psc.setConnection(sourceConnection);

          // A non-empty link must also exist in the source database. A missing link returns false
          // at once, before the other parameters are checked.
          if (pdbCloudLinkName != null && pdbCloudLinkName.length() > 0) {
              // Check that the DBLink exists in the source database
              psc.setParameterType("DATABASE_LINK");
              psc.setParameterValue(pdbCloudLinkName);
              secResult = psc.checkIfDatabaseLinkExists(pdbCloudLinkName);
              if (! secResult) {
                return false;
              }
          }
            
              // The schema, table and where-clause checks all run even after one fails, because
              // each only clears secResult. Only when all three pass is the existence of owner and
              // table queried, through the link when there is one.
              psc.setParameterType("SCHEMA");
              psc.setParameterValue(owner);
              if (! psc.checkParameter()) {
            	  secResult = false;
               }

              psc.setParameterType("TABLE");
              psc.setParameterValue(tableName);
              if (! psc.checkParameter()) {
            	  secResult = false;
               }

              psc.setParameterType("WHERE_CLAUSE");
              psc.setParameterValue(whereClause);
              if (! psc.checkParameter()) {
            	  secResult = false;
               }

              if (secResult) {
                  // Now do the actual query to see if the owner and table name exists by invoking
                  // the checkSourceOwnerAndTableNameExists() method
                  SourceObject tableObj = new SourceObject();
                  tableObj.setOwner(owner);
                  tableObj.setName(tableName);
                  psc.setTableObj(tableObj);
                  if (!psc.checkSourceOwnerAndTableNameExists(tableObj, cloudDBLink)) {
            	     secResult = false;
                   }
              }
        }
									    		 
        return secResult;
    }

    // A declared length over 32768 is rejected with IOException. Lines are read with readLine and
    // joined with no separator, so line breaks vanish: {"a":1,<newline>"b":2} becomes
    // {"a":1,"b":2}.
    public static String getPayloadBody(HttpServletRequest request) throws IOException {
        int payloadSize = request.getContentLength();
        if (payloadSize > MAX_PAYLOAD_SIZE)
            throw new IOException("Maximum payload body size exceeded.");

        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null)
            buffer.append(line);
        String data = buffer.toString();
        return data;
    }
    
  // Built once with an empty configuration map and shared by all requests.
  private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.<String, Object>emptyMap());

  /**
	 * Describes the structure to pass back to the client.
	 */
  protected static class ValidationResult {
	  /**
	   * Holds the parser's code, or 4 after a database error. message and invalidTokenStr then
	   * hold either the parser's texts or the driver message and an empty token.
	   */
	  int result;
	  String message;
	  String invalidTokenStr;

	  public ValidationResult() {
	  }
	  
	  public ValidationResult(int result,
      						  String message,
      						  String invalidTokenStr) {
		this.result = result;
		this.message = message;
		this.invalidTokenStr = invalidTokenStr;
	  }

	  public String getInvalidTokenStr() {
		return invalidTokenStr;
	  }  

	  public String getMessage() {
		return message;
	  }

	  public int getResult() {
		return result;
	  }

	  public void setInvalidTokenStr(
			String invalidTokenStr) {
		this.invalidTokenStr = invalidTokenStr;
	  }

	  public void setMessage(String message) {
		this.message = message;
	  }

	  public void setResult(int result) {
		this.result = result;
	  }
  }

}
