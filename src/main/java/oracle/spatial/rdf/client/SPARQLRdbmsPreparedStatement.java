/*
 * Implements the prepared SPARQL contract over JDBC. The static prepareStatement overloads resolve
 * model metadata when needed and compile the query once into a CompiledSPARQL, and the setters
 * store bind values in a single OraBindValueInfo kept for the statement's life. The first
 * executeQuery has CompiledSPARQL translate the query and prepare a JDBC statement, which later
 * calls reuse. Every call then binds the current values, returns the saved reserved-word mappings,
 * runs the query and frees the CLOBs made while binding. close releases only the JDBC statement
 * and leaves the connection to the caller.
 */
package oracle.spatial.rdf.client;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.LogUtils;
import oracle.spatial.rdf.server.OraBindValueInfo;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class SPARQLRdbmsPreparedStatement implements SPARQLPreparedStatement 
{
  private static final String CLASS_LOG_PFX = "oracle.spatial.rdf.client.SPARQLRdbmsPreparedStatement: ";

    /**
     * Connection supplied by the caller and used for translation, VALUE_ID lookup and execution;
     * close does not close it.
     */
    Connection conn;
    /**
     * Created by the first executeQuery and reused by later ones; it stays null until then, and
     * close allows for that.
     */
    PreparedStatement ps;

    CompiledSPARQL cSparql;
    /**
     * One holder for all bind values, created from the compiled query's metadata; every setter
     * writes into it and every execution binds from it.
     */
    OraBindValueInfo bvi;
    /**
     * Copy of the reserved-word map given to the first executeQuery, or empty if that map was
     * null; later calls add its entries to their own map.
     */
    Map<String,String> varToResWordMap;
    RDFLogger logger;

    /**
     * Private, so instances come only from prepareStatement; the query is compiled here with null
     * default and named graph URI arrays.
     */
    private SPARQLRdbmsPreparedStatement(Connection con, 
                                         String query, 
                                         RDFModelMetadata modelMdata, 
                                         String options, 
                                         RDFLogger logger, 
                                         SPARQLFeatureConfig sfConfig)
      throws SQLException, RDFException
    {
      this.conn = con;
      this.cSparql = SPARQLClientUtils.compileSPARQL(query, modelMdata, options, 
                                                     null, null, logger, sfConfig);
      this.bvi = cSparql.newBindValueInfo();
      this.logger = logger;
    }

    /**
       This method prepares a SPARQL query for execution against the given models

       @param con Connection to the database
       @param query SPARQL query string
       @param models Model names
       @param options Query options
       @param securityKey Secure model key name
       @param securityPassword Secure model password
       @param logger Logger for debug output
    */
public static SPARQLRdbmsPreparedStatement prepareStatement(Connection con, 
                                                                String query, 
                                                                String models, 
                                                                String options, 
                                                                String securityKey, 
                                                                String securityPassword, 
                                                                RDFLogger logger)
      throws SQLException, RDFException
    {
      // Continues the overload chain with a null feature config.
      return prepareStatement(con, query, models, options, securityKey, securityPassword, logger, null);
    }

public static SPARQLRdbmsPreparedStatement prepareStatement(Connection con, 
                                                                String query, 
                                                                String models, 
                                                                String options, 
                                                                String securityKey, 
                                                                String securityPassword, 
                                                                RDFLogger logger,
                                                                SPARQLFeatureConfig sfConfig)
      throws SQLException, RDFException
    {

    // Looks up metadata for the model list string using the given security key and password, then
    // continues through the metadata overload.
    RDFModelMetadata models_mdata = SPARQLClientUtils.populateRDFModelMetadata(con,models, securityKey, securityPassword, logger);
    return prepareStatement(con, query, models_mdata, options, logger, sfConfig);
   }

  public static SPARQLRdbmsPreparedStatement prepareStatement(Connection con, 
                                                              String query, 
                                                              RDFModelMetadata modelMdata, 
                                                              String options, 
                                                              RDFLogger logger)
    throws SQLException, RDFException
  {
    // Delegates with a null feature config, which the constructor passes unchanged to
    // compileSPARQL.
    return prepareStatement(con, query, modelMdata, options, logger, null);
  }

  public static SPARQLRdbmsPreparedStatement prepareStatement(Connection con, 
                                                              String query, 
                                                              RDFModelMetadata modelMdata, 
                                                              String options, 
                                                              RDFLogger logger, 
                                                              SPARQLFeatureConfig sfConfig)
    throws SQLException, RDFException
  {
    // No JDBC statement is prepared here; that waits for the first executeQuery.
    SPARQLRdbmsPreparedStatement sprs = new SPARQLRdbmsPreparedStatement(con, query, modelMdata, options, logger, sfConfig);

    return sprs;
  }

  @Override
  public void close()
    throws SQLException
  {
    // ps is still null if executeQuery never ran, so nothing needs closing in that case; the
    // connection stays open either way.
    if(ps != null)
    {
      ps.close();
    }
  }

  /**
   * Returns whatever the CompiledSPARQL has cached; within this class, the first executeQuery is
   * what triggers translation, so the result may be null before it.
   */
  public String getSqlTranslation()
    throws SQLException, RDFException, ParseException
  {
    return cSparql.getSqlTranslation();
  }

    @Override
    public ResultSet executeQuery() 
      throws SQLException, RDFException, ParseException
    {
      // Runs without a reserved-word map, so no mappings are handed back.
      return executeQuery(null);
    }

    /**
     * The map passed to the first call reaches the translator and is saved. Once ps exists, later
     * calls ignore their map for translation and only receive the saved mappings. Each call binds
     * whatever bvi holds at that moment.
     */
    @Override
    public ResultSet executeQuery(Map<String,String> varToResWordMap)
        throws SQLException, RDFException, ParseException  
    { 
    	// Created anew for each call, so the finally block frees only the CLOBs made during this
    	// call's binding.
    	List<Clob> clobList = new ArrayList<Clob>();
            try
            {
                // Check if the PreparedStatement has already been created
                if(ps == null)
                {
                  LogUtils.debug(CLASS_LOG_PFX + " ps is NULL ... creating PreparedStatement", logger);
                  // Translates first if no SQL is cached, then prepares the statement;
                  // generatePreparedStmt also adds the saved mappings to the given map.
                  ps = cSparql.generatePreparedStmt(conn, bvi, varToResWordMap);
  
                  // save the passed in varToResWordMap
                  this.varToResWordMap = new HashMap<String,String>();
                  if (varToResWordMap != null)
                  {
                    this.varToResWordMap.putAll(varToResWordMap);
                  }
                }
  
                LogUtils.debug(CLASS_LOG_PFX + " setting bind values", logger);
                // Runs on every execution, not only the first, so values changed through the
                // setters since the last run are picked up.
                cSparql.setBindValsInPreparedStmt(conn, ps, bvi, clobList);
  
                // populate the output reserved word map
                if (varToResWordMap != null)
                {
                  LogUtils.debug(CLASS_LOG_PFX + " populating input reserved word map with saved mappings", logger);
                  // On the first call these mappings were already added by generatePreparedStmt,
                  // so putAll there only writes the same entries again.
                  varToResWordMap.putAll(this.varToResWordMap);
                }
  
                LogUtils.debug(CLASS_LOG_PFX + " executing SQL PreparedStatement ", logger);
                // The CLOBs are freed in the finally block after this call returns, before the
                // caller reads the ResultSet.
                return ps.executeQuery();   
              }
              finally
              {
                // free the CLOBs collected while setting the bind values
                for (Clob clob : clobList)
                {
                  if (clob != null)
                  {
                    clob.free();
                  }
                }
              }
    }

    @Override
    public void setURI(int index, String uri) 
      throws RDFException
    {
      // Only records the value in bvi; it reaches the JDBC statement at the next executeQuery.
      bvi.setURI(index, uri);
    }

    @Override
    public void setFloat(int index, float fval) 
      throws RDFException
    {
      // Like every setter here, this stores the value in bvi, and it is bound on the next
      // executeQuery.
      bvi.setFloat(index, fval);
    }
    
    @Override
    public void setDouble(int index, double dval) 
      throws RDFException
    {
      bvi.setDouble(index, dval);
    }
    
    @Override
    public void setInt(int index, int ival) 
      throws RDFException
    {
      bvi.setInt(index, ival);
    }
    
    @Override
    public void setLong(int index, long lval) 
      throws RDFException
    {
      bvi.setLong(index, lval);
    }
    
    @Override
    public void setPlainLiteral(int index, String val) 
      throws RDFException
    {
      bvi.setPlainLiteral(index, val);
    }
    
    @Override
    public void setLangLiteral(int index, String val, String lang) 
      throws RDFException
    {
      bvi.setLangLiteral(index, val, lang);
    }
    
    @Override
    public void setTypedLiteral(int index, String val, String dtype) 
      throws RDFException
    {
      bvi.setTypedLiteral(index, val, dtype);
    }
}
