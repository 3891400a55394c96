/*
 * Contract for a reusable, parameterized SPARQL query. Typed setters bind a value to a bind
 * variable by index, executeQuery runs the query and returns a JDBC ResultSet, optionally
 * exchanging reserved-word mappings, and close releases the statement. close narrows the exception
 * of AutoCloseable to SQLException, so try-with-resources needs to handle only that.
 */
package oracle.spatial.rdf.client;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public interface SPARQLPreparedStatement extends AutoCloseable
{
    @Override
    public void close()
      throws SQLException;

    public ResultSet executeQuery()
      throws SQLException, RDFException, ParseException;
 
    public ResultSet executeQuery(Map<String,String> varToResWordMap)
      throws SQLException, RDFException, ParseException;

    public void setURI(int index, String uri)
      throws RDFException;

    public void setFloat(int index, float fval)
      throws RDFException;
    
    public void setDouble(int index, double dval)
      throws RDFException;
    
    public void setInt(int index, int ival)
      throws RDFException;
    
    public void setLong(int index, long lval)
      throws RDFException;
    
    public void setPlainLiteral(int index, String val)
      throws RDFException;
    
    public void setLangLiteral(int index, String val, String lang)
      throws RDFException;
    
    public void setTypedLiteral(int index, String val, String dtype)
      throws RDFException;

}
