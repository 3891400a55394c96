/*
 * Contract for a schema of enabled objects: looking up objects and their columns, checking a
 * principal's access, writing JSON metadata for a principal, and producing a refreshed schema from
 * a connection and a set of roles.
 */
package oracle.dbtools.rest.schema.metadata;

import java.io.IOException;
import java.sql.Connection;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.plugin.api.json.JSONStreams;

public interface WebServiceSchema {

	public boolean containsColumn(String objectName, String columnName);
	public boolean canAccess(String objectName, PartyPrincipal principal);
	public String getWebServiceMetadata(JSONStreams jStreams, PartyPrincipal authPrincipal)  throws IOException ;
	public boolean containsEnabledObject(String enableObjectName);
	public WebServiceSchema refreshSchema(Connection connection, Iterable<String> roles);
	
}
