package oracle.spatial.georaster.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

/**
 * Utility methods to assist JDBC calls
 *
 */
public class GeorUtil
{
	/**
	 * Return an OracleConnection that wraps the passed in connection.
	 * @param  conn  the connection to wrap
	 * @return an Oracle connection that wraps the passed in connection
	 */	
	public static OracleConnection getOracleConnection(Connection conn) throws SQLException
	{
		// Tries a direct cast first. For a wrapped connection the cast throws ClassCastException,
		// so unwrap is tried next. If that is not possible, the original exception is rethrown. A
		// null conn is returned as null.
		try 
		{
			return (OracleConnection)conn;
	    } 
		catch(Exception e)
		{
	    	if(conn.isWrapperFor(oracle.jdbc.OracleConnection.class))
	    		return conn.unwrap(oracle.jdbc.OracleConnection.class);
	    	else
	    		throw e;
		}
	}
	
	/**
	 * Return an OracleCallableStatement that wraps the passed in CallableStatement.
	 * @param  cstmt  the CallableStatement to wrap
	 * @return an OracleCallableStatement that wraps the passed in CallableStatement
	 */	
	public static OracleCallableStatement getOracleCallableStatement(CallableStatement cstmt) throws SQLException
	{
		// Same pattern as getOracleConnection: cast first, unwrap on failure, otherwise rethrow. A
		// null cstmt is returned as null.
		try 
		{
			return (OracleCallableStatement)cstmt;	
		} 
		catch(Exception e)
		{
	    	if(cstmt.isWrapperFor(oracle.jdbc.OracleCallableStatement.class))
	    		return cstmt.unwrap(oracle.jdbc.OracleCallableStatement.class);
	    	else
	    		throw e;
		}						
	}
} //class GeorUtil
