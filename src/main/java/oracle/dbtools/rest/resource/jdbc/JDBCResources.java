package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * JDBC resources context.
 * <p>
 * Thread-safe.
 * </p>
 */
public interface JDBCResources {
	/**
	 * Return bindable call built from the resource generator metadata, servlet
	 * request and metadata binds.
	 * 
	 * @param metadata       resource generator metadata
	 * @param request        servlet request
	 * @param metadataBinds  resource generator metadata binds to add to bindable
	 *                       call
	 * 
	 * @return bindable call
	 * 
	 * @throws IOException
	 * @throws SQLException 
	 * 
	 * @see #outboundParameters(ResourceGeneratorMetadata,
	 *      BindableCallResults)
	 * @see #query(ResourceGeneratorMetadata, HttpServletRequest)
	 */
	BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request, ImmutableMap<String, Object> metadataBinds) throws SQLException, IOException;
	
	/**
	 * Return bindable call built from the resource generator metadata and servlet
	 * request.
	 * 
	 * @param metadata resource generator metadata
	 * @param request  servlet request
	 * 
	 * @return bindable call
	 * 
	 * @throws IOException
	 * @throws SQLException 
	 * 
	 * @see #outboundParameters(ResourceGeneratorMetadata,
	 *      BindableCallResults)
	 * @see #query(ResourceGeneratorMetadata, HttpServletRequest)
	 */
	BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

	/**
	 * Return resource generator metadata for the chosen resource.
	 * 
	 * @param chosenResource chosen JDBC resource
	 * 
	 * @return resource generator metadata for the chosen JDBC resource
	 */
	ResourceGeneratorMetadata generatorMetadata(JDBCChosenResource chosenResource);

	/**
	 * Return outbound parameters (IN, OUT and IN/OUT) from the results of calling a
	 * statement.
	 * 
	 * @param metadata       resource generator metadata
	 * @param callResults    bindable call results
	 * 
	 * @return outbound parameters (IN, OUT and IN/OUT) from the results of calling
	 *         a statement
	 * 
	 */
	JDBCResourcesProvider.CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults callResults);

	/**
	 * Return bindable query built from the resource generator metadata and servlet
	 * request.
	 * 
	 * @param metadata resource generator metadata
	 * @param request  servlet request
	 * 
	 * @return bindable query
	 * 
	 * @throws IOException
	 * @throws SQLException 
	 * 
	 * @see #call(ResourceGeneratorMetadata, HttpServletRequest)
	 * @see #outboundParameters(ResourceGeneratorMetadata, BindableCallResults)
	 */
	BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException, IOException;

	/**
	 * Return bind parameters for the resource generator metadata and servlet request.
	 * 
	 * @param metadata resource generator metadata
	 * @param request  servlet request
	 *
	 * @return bind parameters for the resource generator metadata and servlet request
	 * 
	 * @throws IOException
	 */
	ImmutableMap<String, Object> parameters(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws IOException;
	
	/**
	 * Return query statement for the resource generator metadata and servlet
	 * request.
	 * 
	 * @param metadata resource generator metadata
	 * @param request  servlet request
	 * 
	 * @return query statement
	 */
	Statement queryStatement(ResourceGeneratorMetadata metadata, HttpServletRequest request);
}
