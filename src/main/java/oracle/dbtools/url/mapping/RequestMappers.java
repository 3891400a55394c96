package oracle.dbtools.url.mapping;

import java.net.URI;

/**
 * Factory for the RequestMapper kinds used by URL mapping.
 */
public interface RequestMappers {

	public RequestMapper anyPath();
	
	public RequestMapper basePath(String basePath);
	
	public RequestMapper baseUrl(URI baseUrl);
	
	public boolean isPDBMapping(RequestMapper mapper);
	
	public boolean isPLSQLMapper(RequestMapper mapper);
	
	/**
	 * Create the PL/SQL Gateway equivalent of the receiver.
	 * 
	 * @return a new instance of {@link RequestMapper}
	 */
	public RequestMapper plsql(RequestMapper parent);
	
	/**
	 * Create a mapping based on a regular expression.
	 * @param pattern The regular expression
	 * 
	 * @return a new instance of {@link RequestMapper}
	 */
	@Deprecated
	public RequestMapper regex(String pattern);
	
	/**
	 * The host is matched case-insensitively.
	 */
	public RequestMapper host(String host);
	
	public String getContextPath();
}
