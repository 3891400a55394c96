/*
 * Static helpers that inspect a request's URL mapping and a database connection. isSchemaLess
 * reports whether the request's database-backed mapping target lacks a schema. It falls back to
 * true when no such mapping is found or acquiring it fails with a dependency injection error.
 * isCDB reports whether a connection's current container is the root container.
 */
package oracle.dbtools.url.mapping.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.DependencyInjectionException;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingBase;

public class ServletContextUtil {

    public static Boolean isSchemaLess(HttpServletRequest request) {
        // Starts true, so every path that finds no non-empty schema yields schema-less, including
        // a dependency injection failure.
        Boolean isSchemaLess = true;
        try {
	        ServletRequests requests = ServletRequests.getInstance();
	        final Services services = requests.services(request);
	        final URLMapping urlMapping = services.acquire(URLMapping.class);
	        if (urlMapping != null) {
	        	 if (urlMapping instanceof DatabaseURLMappingBase) {
	        		 DatabaseURLMappingBase dbURLMapping = (DatabaseURLMappingBase)urlMapping;
	        		 DataSourceTarget target = dbURLMapping.target();
	        		 DataSourceIdentifier id = target.id();
	        		 String schema = id.schema();
	        		 // An empty string counts as no schema, just like null.
	        		 if (schema != null && !"".equals(schema)) {
	        			isSchemaLess = false; 
	        		 }
	        	 }
	        }
        }
        catch(DependencyInjectionException e) {
        	//ignore don't fail
        }
        return isSchemaLess;
    }
    public static Boolean isCDB(Connection conn) throws SQLException {
        Boolean result = false;
        Integer dbMajorVersion = 0;

        dbMajorVersion = conn.getMetaData().getDatabaseMajorVersion();
        // The container query runs only for major version 12 or later. For example, a version 11
        // database returns false without querying.
        if (dbMajorVersion >= 12) {
            try (PreparedStatement stmt = conn.prepareStatement("select SYS_CONTEXT('USERENV', 'CON_NAME') NAME, SYS_CONTEXT('USERENV', 'CON_ID') con_id FROM DUAL");
                    ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String container = rs.getString(1);
                    // Only the first column, the container name, decides the result. Any other
                    // name gives false.
                    if ("CDB$ROOT".equals(container)) {
                        result = true;
                    } 
                }
            } catch (SQLException e) {
                // The error still reaches the caller, and the statement and result set are closed
                // by try-with-resources first.
                throw e;
            }

        }
        return result;
    }

}
