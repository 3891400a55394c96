/*
 * Holds one SPARQL query with the model metadata, options, graph URIs and feature settings needed
 * to turn it into SQL, and caches that SQL after the first translation. translateQuery fills the
 * cache once: it rewrites the encoded bind markers through the object's single
 * OraBindValueProcessor and saves the reserved-word mappings. generatePreparedStmt translates on
 * demand, hands those mappings back to the caller and prepares a JDBC statement from the cached
 * SQL. setBindValsInPreparedStmt is then called for each execution to validate the bind values,
 * resolve them to VALUE_IDs against the network's value table and set them on that statement.
 */
package oracle.spatial.rdf.client;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.LogUtils;
import oracle.spatial.rdf.server.OraBindValueInfo;
import oracle.spatial.rdf.server.OraBindValueProcessor;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.parser.sparql.ParseException;

public class CompiledSPARQL 
{
  /**
   * Prefix placed before every debug message this class writes, so its log lines can be told apart
   * from others.
   */
  private static final String CLASS_LOG_PFX = "oracle.spatial.rdf.client.CompiledSPARQL: ";

  /**
   * Metadata used for translation and for typing bind values; getRDFModelMetadata hands out copies
   * of it rather than this reference.
   */
  RDFModelMetadata modelMdata;
  RDFLogger logger;

  SPARQLFeatureConfig sfConfig;

  String sparql;
  String options;
  /**
   * Default and named graph URIs, passed unchanged to sparqlToSql on the first translation.
   */
  String[] defaultUris, ngUris;
  OraBindValueProcessor bvp;
  String rdfValueTabName;
  /**
   * Null until the first translateQuery completes; once it is non-null, later calls skip
   * translation and reuse this SQL.
   */
  String sqlTranslation;
  /**
   * Reserved-word mappings saved from the first translation and copied into caller maps on later
   * calls; the constructor creates it, so it is never null.
   */
  Map<String, String> varToResWordMap;

  /**
   * Translation is deferred: the constructor only stores its arguments, derives the value-table
   * name and creates the bind value processor, so parse and translation errors surface from
   * translateQuery instead.
   */
  CompiledSPARQL(String query, 
               RDFModelMetadata modelMdata, 
               String options, 
               String[] defaultUris, 
               String[] ngUris, 
               RDFLogger logger, 
               SPARQLFeatureConfig sfConfig) 
    throws SQLException
  {
    this.modelMdata = modelMdata;
    this.sparql = query;
    this.options = options;
    this.defaultUris = defaultUris;
    this.ngUris = ngUris;
    this.logger = logger;
    this.sfConfig = sfConfig;
    this.varToResWordMap = new HashMap<String,String>();

    // initialize the fully-qualified name of the rdf_value$ table for to be 
    // used in any query that needs to join to it
    rdfValueTabName = SPARQLClientUtils.addPfxForRdfObjName("RDF_VALUE$", 
                                                            this.modelMdata.networkOwner, 
                                                            this.modelMdata.networkName);

    LogUtils.debug(CLASS_LOG_PFX + "rdfValueTabName set in constructor [" + rdfValueTabName + "]", logger);

    // create the one-and-only bind value processor for this CompiledSPARQL object
    bvp = new OraBindValueProcessor();
  }

  public String getSqlTranslation()
  {
    return sqlTranslation;
  }

  public String getSparql()
  {
    return sparql;
  }

  public String getOptions()
  {
    return options;
  }

  public SPARQLFeatureConfig getSPARQLFeatureConfig()
  {
    return sfConfig;
  }

  /**
   * Returns a copy made by RDFModelMetadata.clone, so callers can change the arrays and partition
   * map of the result without touching the metadata this query translates with; a
   * CloneNotSupportedException is rethrown unchecked.
   */
  public RDFModelMetadata getRDFModelMetadata()
  {
    RDFModelMetadata mdata = null;
    try
    {
      return (RDFModelMetadata)modelMdata.clone();
    }
    catch(CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates an OraBindValueInfo instance.
   */

  public OraBindValueInfo newBindValueInfo()
  {
    // Builds a bind-value holder typed from the network storage form, model type, IMVC flag and
    // maximum string size; each call yields a separate instance, so values set on one are not seen
    // by another.
    return new OraBindValueInfo(modelMdata.networkStorageForm,
                           modelMdata.modelType,                                 
                           modelMdata.usesIMVC,
                           modelMdata.networkMaxStringSize);
  } 

  /**
   * Translates with a newly built OraBindValueInfo; once the SQL is cached this call does nothing.
   */
  public void translateQuery(Connection con, 
                             Map<String,String> varToResWordMap)
    throws SQLException, RDFException, ParseException
  {
    translateQuery(con, newBindValueInfo(), varToResWordMap);
  }

  /**
   * Synchronized with the null check inside, so concurrent first calls on one object translate
   * only once. The bvi given on that first call fixes the bind type info held by bvp; later calls
   * with another bvi change nothing.
   */
  public synchronized void translateQuery(Connection con, 
                                          OraBindValueInfo bvi, 
                                          Map<String,String> varToResWordMap)
    throws SQLException, RDFException, ParseException
  {
    if (sqlTranslation == null)
    {
      LogUtils.debug(CLASS_LOG_PFX + " translating query", logger);
      String opts = options;

      // store the bind variable metadata into the OraBindValueProcessor
      bvp.setBvTypeInfo(bvi);

      // The same bvi goes both to bvp above and to the translator here, so the generated SQL and
      // the marker rewrite use the same bind metadata.
      String tsql = SPARQLClientUtils.sparqlToSql(con, 
                                                  sparql, 
                                                  modelMdata, 
                                                  opts, 
                                                  defaultUris, 
                                                  ngUris, 
                                                  varToResWordMap, 
                                                  null,
                                                  logger, 
                                                  sfConfig,
                                                  bvi);

      LogUtils.debug(CLASS_LOG_PFX + " translated query: " + tsql, logger);

      // replace the encoded bind variable markers in the translated SQL query
      LogUtils.debug(CLASS_LOG_PFX + " processing encoded bind vars", logger);
      // Caching happens only after this rewrite, so the stored SQL already has its encoded markers
      // replaced.
      tsql = bvp.processEncodedBindVars(tsql);
      LogUtils.debug(CLASS_LOG_PFX + " OraBindValueProcessor: " + bvp.toString(), logger);
      LogUtils.debug(CLASS_LOG_PFX + " updated translated query: " + tsql, logger);

      // set the sqlTranslation member variable for reuse
      sqlTranslation = tsql;

      // Only a non-null map replaces the saved mappings; with null, the saved map stays as the
      // constructor left it, empty.
      if (varToResWordMap != null)
      {
        this.varToResWordMap.clear();
        this.varToResWordMap.putAll(varToResWordMap);
        LogUtils.debug(CLASS_LOG_PFX + " saving reserved word mappings: " + this.varToResWordMap.toString(), logger);
      }
    }
  }

  /**
   * Convenience form that builds a new OraBindValueInfo; that instance only matters if this call
   * triggers translation.
   */
  public PreparedStatement generatePreparedStmt(Connection con, Map<String,String> varToResWordMap)
    throws SQLException, RDFException, ParseException
  {
    return generatePreparedStmt( con, newBindValueInfo(), varToResWordMap);
  }

  /**
   * The null check here avoids taking the lock once the SQL is cached, and translateQuery repeats
   * it under synchronization. Every call adds the saved reserved-word mappings to the caller's map
   * and prepares a new JDBC statement, which belongs to the caller.
   */
  public PreparedStatement generatePreparedStmt(Connection con, OraBindValueInfo bvi, Map<String,String> varToResWordMap)
    throws SQLException, RDFException, ParseException
  {
    PreparedStatement ps = null;

    if (sqlTranslation == null)
    {
      LogUtils.debug(CLASS_LOG_PFX + " sqlTranslation is NULL ... translating query", logger);
      translateQuery(con, bvi, varToResWordMap);
    }

    // populate the output reserved word map
    if (varToResWordMap != null)
    {
      LogUtils.debug(CLASS_LOG_PFX + " populating input reserved word map with saved mappings", logger);
      varToResWordMap.putAll(this.varToResWordMap);
    }

    // create the JDBC PreparedStatement
    LogUtils.debug(CLASS_LOG_PFX + " creating JDBC PreparedStatement", logger);
    // Prepared from the cached SQL, so it carries the bind placeholders that
    // setBindValsInPreparedStmt later fills.
    ps = con.prepareStatement(sqlTranslation);

    LogUtils.debug(CLASS_LOG_PFX + " returning SQL PreparedStatement ", logger);
    return ps;
  }

  /**
   * Called for each execution after the values are set on bvi. Validation runs first, then
   * VALUE_ID lookup against the value table, and only then are values bound to ps. clobList is
   * passed through to setSQLBindVals, and SPARQLRdbmsPreparedStatement frees its entries once the
   * query has run.
   */
  public void setBindValsInPreparedStmt(Connection con,
                                        PreparedStatement ps,
                                        OraBindValueInfo bvi,
                                        List<Clob> clobList)
    throws SQLException, RDFException
  {
    // validate the processed bind values
    bvp.validateBindValueInfo(bvi);

    LogUtils.debug(CLASS_LOG_PFX + " resolving value_ids ...", logger);

    // resolve the bind variable values into VALUE_IDs
    bvi.resolveValueIds(con, rdfValueTabName);

    LogUtils.debug(CLASS_LOG_PFX + " ... finished resolving value_ids", logger);
    LogUtils.debug(CLASS_LOG_PFX + " setting SQL bind values " + bvp.toString(), logger);

    // set the bind values in the jdbc PreparedStatement
    bvp.setSQLBindVals(con, ps, bvi, clobList);
  }

}

// end class CompiledSPARQL
