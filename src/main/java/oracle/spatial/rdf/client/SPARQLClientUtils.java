package oracle.spatial.rdf.client;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.spatial.rdf.server.LogUtils;
import oracle.spatial.rdf.server.OraBindValueInfo;
import oracle.spatial.rdf.server.QueryTranslator;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.SQLGenContext;
import oracle.spatial.rdf.server.parser.sparql.ASTModify;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.sparql.sparqlParseTreeConstants;

/**
 * Client side of the RDF network: reads model metadata, translates SPARQL queries to SQL, and
 * hands SPARQL updates to the database.
 */
public class SPARQLClientUtils
{
  private static final String CLASS_LOG_PFX = "oracle.spatial.rdf.client.SPARQLClientUtils: ";

  private SPARQLClientUtils()
  {
  }

  /**
   * The name of an object of the network, prefixed for use in SQL: "MDSYS".RDF_VALUE$ for the MDSYS
   * network, "SCOTT".NET1#RDF_VALUE$ for network NET1 of SCOTT.
   */
  public static String addPfxForRdfObjName(String objName, String networkOwner, String networkName)
  {
    return QueryUtils.getNetworkOwnerOrMdsys(networkOwner) + "." + QueryUtils.getNetworkNamePfx(networkName) + objName;
  }

  private static String modelName(String model) throws RDFException
  {
    // A null model becomes the empty string and so fails the check below. Names are trimmed and
    // uppercased with a fixed locale, so " my_model " becomes "MY_MODEL" whatever the default
    // locale is.
    String name = model == null ? "" : model.trim().toUpperCase(Locale.ENGLISH);
    // Allows a letter followed by up to 127 letters, digits, '_', '$' or '#', so 1 to 128
    // characters in all.
    if (!name.matches("[A-Z][A-Z0-9_$#]{0,127}"))
    {
      throw new RDFException("Invalid model name: " + model);
    }
    return name;
  }

  /**
   * Reads the metadata of a model (or virtual model) from the network's model table.
   *
   * @throws RDFException "Unable to retrieve model" when the network has no such model
   */
  public static RDFModelMetadata populateRDFModelMetadata(Connection conn, String model, String networkOwner, String networkName,
                                                          RDFLogger logger)
    throws SQLException, RDFException
  {
    // The name is checked and the network owner defaulted before anything is read from the
    // database.
    RDFModelMetadata md = offlineMetadata(model, networkOwner, networkName);
    md.currUser = conn.getMetaData().getUserName();
    md.currSchema = md.currUser;
    String sql = "SELECT OWNER, MODEL_ID, TABLE_NAME, COLUMN_NAME, MODEL_TYPE FROM "
        + addPfxForRdfObjName("RDF_MODEL$", networkOwner, networkName) + " WHERE MODEL_NAME = ?";
    LogUtils.debug(CLASS_LOG_PFX + "reading model metadata: " + sql, logger);
    PreparedStatement ps = conn.prepareStatement(sql);
    try
    {
      ps.setString(1, md.modelName);
      ResultSet rs = ps.executeQuery();
      try
      {
        // When no row matches, the method throws. Only the first row is read.
        if (!rs.next())
        {
          throw new RDFException("Unable to retrieve model " + md.modelName);
        }
        md.modelOwner = rs.getString(1);
        md.modelId = rs.getLong(2);
        md.appTabName = rs.getString(3);
        md.tripleColName = rs.getString(4);
        md.modelType = rs.getString(5);
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      ps.close();
    }
    // The only attached model is the model itself, so modelIdList emits its id directly, for
    // example "(42)", unless the model type is "V".
    md.attachedModelNames = new String[] { md.modelName };
    md.attachedModelIds = new long[] { md.modelId };
    LogUtils.debug(CLASS_LOG_PFX + md.toString(), logger);
    return md;
  }

  /**
   * Metadata that names the model and its network only; its id and the rest are left to be found
   * by the SQL the query translates to.
   */
  private static RDFModelMetadata offlineMetadata(String model, String networkOwner, String networkName) throws RDFException
  {
    RDFModelMetadata md = new RDFModelMetadata();
    md.modelName = modelName(model);
    // A null or empty owner means the MDSYS network. A null or empty network name is stored as
    // null.
    md.networkOwner = networkOwner == null || networkOwner.length() == 0 ? "MDSYS" : networkOwner;
    md.networkName = networkName == null || networkName.length() == 0 ? null : networkName;
    md.spmTabColMap = new TreeMap<String, List<String>>();
    // Empty id arrays and a zero model id make modelIdList fall back to the subquery that finds
    // the model by name.
    md.attachedModelNames = new String[0];
    md.attachedModelIds = new long[0];
    md.attachedRulebases = new String[0];
    return md;
  }

  /**
   * Translates a query on one model to SQL without reading anything from the database: the model
   * is found by name in the SQL itself.
   *
   * @param origVarMap filled with each result column and the name of its variable as written
   */
  public static String sparqlToSql(Connection conn, String query, String model, String options, String[] defaultUris, String[] ngUris,
                                   Map<String, String> origVarMap, String networkOwner, String networkName, RDFLogger logger)
    throws ParseException, SQLException, RDFException
  {
    RDFModelMetadata md = offlineMetadata(model, networkOwner, networkName);
    // No aliases and no bind values are passed, so a query with bind markers is rejected.
    return sparqlToSql(conn, query, md, options, defaultUris, ngUris, origVarMap, null, logger, SPARQLFeatureConfig.getDefaultConfig(), null);
  }

  /**
   * Translates a query to SQL.
   *
   * @param varToResWordMap filled with each result column and the name of its variable as written
   * @param aliases prefix declarations to apply to the query, or null
   * @param bvi the values of the query's bind markers, and of the query itself that the SQL then
   *        binds; null when it has none and the SQL is run or shown as text
   */
  public static String sparqlToSql(Connection con, String sparql, RDFModelMetadata modelMdata, String options, String[] defaultUris,
                                   String[] ngUris, Map<String, String> varToResWordMap, Map<String, String> aliases, RDFLogger logger,
                                   SPARQLFeatureConfig sfConfig, OraBindValueInfo bvi)
    throws SQLException, RDFException, ParseException
  {
    LogUtils.debug(CLASS_LOG_PFX + "translating query [" + sparql + "] options [" + options + "] features\n" + sfConfig, logger);
    sparqlParse parser = new sparqlParse((Reader) null);
    // Prefixes must be added before parsing for the query to use them.
    parser.addPrefixes(aliases);
    parser.parse(sparql, "");
    if (parser.isUpdate())
    {
      throw new RDFException("Expected a SPARQL query, found an update");
    }
    // A query with bind markers can only be translated when values are supplied for them.
    if (parser.getOraBindCount() > 0 && bvi == null)
    {
      throw new RDFException("A query with bind variables must be run as a prepared statement");
    }
    SQLGenContext ctx = new SQLGenContext();
    ctx.parser = parser;
    ctx.setOptions(options);
    // The options are matched as exact strings, so the flags are read only after setOptions.
    ctx.useExactValue = ctx.hasOption("USE_EXACT_VALUE=T");
    ctx.clobAggSupport = ctx.hasOption("CLOB_AGG_SUPPORT=T");
    ctx.clobExpSupport = ctx.hasOption("CLOB_EXP_SUPPORT=T");
    ctx.valueTable = addPfxForRdfObjName("RDF_VALUE$", modelMdata.networkOwner, modelMdata.networkName);
    ctx.linkTable = addPfxForRdfObjName("RDF_LINK$", modelMdata.networkOwner, modelMdata.networkName);
    // The model table must be set before modelIdList, which builds its subquery from
    // ctx.modelTable.
    ctx.modelTable = addPfxForRdfObjName("RDF_MODEL$", modelMdata.networkOwner, modelMdata.networkName);
    // This is set before modelIdList, because the model name is written into the SQL through
    // ctx.sqlValue.
    ctx.sqlValues = bvi == null ? null : bvi.getSqlValues();
    ctx.modelIdList = modelIdList(modelMdata, ctx);
    ASTTopLevelQueryNode top = parser.getTopLevelQueryNode();
    // Graphs given by the caller replace the query's FROM and FROM NAMED graphs. An empty array
    // counts as none given.
    List<String> defaults = defaultUris != null && defaultUris.length > 0 ? Arrays.asList(defaultUris) : top.fromGraphs;
    List<String> named = ngUris != null && ngUris.length > 0 ? Arrays.asList(ngUris) : top.fromNamedGraphs;
    ctx.defaultGraphs.addAll(defaults);
    ctx.namedGraphs.addAll(named);
    SimpleNode root = parser.getRootNode();
    // The optimizers rewrite the tree in place, so they run before translation.
    QueryTranslator.optimize(root, QueryTranslator.queryOptimizers());
    String sql = new QueryTranslator(ctx).translate(root, varToResWordMap);
    LogUtils.debug(CLASS_LOG_PFX + "translated query:\n" + sql, logger);
    return sql;
  }

  /**
   * The ids of the models queried: known ids when read from the database, otherwise a subquery
   * finding the model, or the models of the virtual model, by name.
   */
  private static String modelIdList(RDFModelMetadata md, SQLGenContext ctx)
  {
    // Known ids are used only for a model that is not virtual and was read from the database with
    // a positive id. For example, ids {3, 7} give "(3,7)".
    if (!"V".equals(md.modelType) && md.attachedModelIds != null && md.attachedModelIds.length > 0 && md.modelId > 0)
    {
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < md.attachedModelIds.length; i++)
      {
        sb.append(i > 0 ? "," : "").append(md.attachedModelIds[i]);
      }
      return sb.append(")").toString();
    }
    String datasets = addPfxForRdfObjName("RDF_VMODEL_DATASETS", md.networkOwner, md.networkName);
    // The UNION covers both a model with this name and every model in a virtual model with this
    // name.
    return "(SELECT MODEL_ID FROM " + ctx.modelTable + " WHERE MODEL_NAME = " + ctx.sqlValue(md.modelName) + " UNION SELECT M.MODEL_ID FROM "
        + ctx.modelTable + " M, " + datasets + " D WHERE D.VIRTUAL_MODEL_NAME = " + ctx.sqlValue(md.modelName)
        + " AND D.DATA_TYPE = 'MODEL' AND M.MODEL_NAME = D.DATA_NAME)";
  }

  /**
   * Parses a query, to be translated when it is first run.
   */
  public static CompiledSPARQL compileSPARQL(String query, RDFModelMetadata modelMdata, String options, String[] defaultUris,
                                             String[] ngUris, RDFLogger logger, SPARQLFeatureConfig sfConfig)
    throws SQLException, RDFException
  {
    sparqlParse parser = new sparqlParse((Reader) null);
    try
    {
      // Parsing here only rejects invalid text early. The parser is discarded, and the query text
      // is kept for later translation.
      parser.parse(query, "");
    }
    catch (ParseException e)
    {
      throw new RDFException("Invalid SPARQL query: " + e.getMessage(), e);
    }
    // A null feature configuration means the default one.
    return new CompiledSPARQL(query, modelMdata, options, defaultUris, ngUris, logger,
                              sfConfig == null ? SPARQLFeatureConfig.getDefaultConfig() : sfConfig);
  }

  /**
   * Checks the update and has the database apply it to the model, matching its WHERE patterns
   * against the match model when one is given.
   *
   * @param usingUris graphs to use as the default graph of each DELETE/INSERT ... WHERE
   * @param usingNamedUris graphs to use as its named graphs
   * @param aliases prefix declarations to apply to the update, or null
   */
  public static void executeSparqlUpdate(Connection conn, String update, RDFModelMetadata applyModel, RDFModelMetadata matchModel,
                                         String matchOptions, String options, String[] usingUris, String[] usingNamedUris,
                                         RDFLogger logger, Map<String, String> aliases)
    throws ParseException, SQLException, RDFException
  {
    sparqlParse parser = new sparqlParse((Reader) null);
    parser.addPrefixes(aliases);
    parser.parse(update, "");
    if (!parser.isUpdate())
    {
      throw new RDFException("Expected a SPARQL update, found a query");
    }
    SimpleNode root = parser.getRootNode();
    // USING clauses are inserted into the text using offsets from the parse tree, so this reads
    // the tree before the optimizers rewrite it.
    String stmt = withUsingClauses(update, root, usingUris, usingNamedUris);
    QueryTranslator.optimize(root, QueryTranslator.updateOptimizers());
    StringBuilder call = new StringBuilder("{call sem_apis.update_model(apply_model => ?, update_stmt => ?");
    List<String> args = new ArrayList<String>();
    args.add(applyModel.modelName);
    args.add(stmt);
    // The match arguments are added only with a match model. The placeholders and args are
    // appended in step, so index i + 1 binds args[i].
    if (matchModel != null)
    {
      call.append(", match_models => sem_models(?)");
      args.add(matchModel.modelName);
      call.append(", match_options => ?");
      args.add(matchOptions);
    }
    // The network name may be null here, and it is bound as such.
    call.append(", options => ?, network_owner => ?, network_name => ?)}");
    args.add(options);
    args.add(applyModel.networkOwner);
    args.add(applyModel.networkName);
    LogUtils.debug(CLASS_LOG_PFX + "executing " + call + " " + args, logger);
    CallableStatement cs = conn.prepareCall(call.toString());
    try
    {
      for (int i = 0; i < args.size(); i++)
      {
        cs.setString(i + 1, args.get(i));
      }
      cs.execute();
    }
    finally
    {
      cs.close();
    }
  }

  /**
   * Adds USING and USING NAMED clauses for the given graphs before the WHERE of every DELETE/INSERT
   * operation; an operation that names its own with USING or WITH cannot take them.
   */
  private static String withUsingClauses(String update, SimpleNode root, String[] usingUris, String[] usingNamedUris) throws RDFException
  {
    // Null and empty arrays both mean no graphs, and the update text is then returned unchanged.
    boolean hasUsing = (usingUris != null && usingUris.length > 0) || (usingNamedUris != null && usingNamedUris.length > 0);
    if (!hasUsing)
    {
      return update;
    }
    StringBuilder clauses = new StringBuilder(" ");
    for (String u : usingUris == null ? new String[0] : usingUris)
    {
      // Each IRI is checked before it is spliced between angle brackets into the update text.
      clauses.append("USING <").append(checkIri(u)).append("> ");
    }
    for (String u : usingNamedUris == null ? new String[0] : usingNamedUris)
    {
      clauses.append("USING NAMED <").append(checkIri(u)).append("> ");
    }
    List<Integer> offsets = new ArrayList<Integer>();
    for (int i = 0; i < root.jjtGetNumChildren(); i++)
    {
      SimpleNode op = (SimpleNode) root.jjtGetChild(i);
      if (op.id != sparqlParseTreeConstants.JJTMODIFY)
      {
        continue;
      }
      for (int j = 0; j < op.jjtGetNumChildren(); j++)
      {
        int cid = ((SimpleNode) op.jjtGetChild(j)).id;
        // One operation with its own USING or WITH rejects the whole update, even when other
        // operations have neither.
        if (cid == sparqlParseTreeConstants.JJTUSINGCLAUSE || cid == sparqlParseTreeConstants.JJTWITHCLAUSE)
        {
          throw new RDFException("using-graph-uri and using-named-graph-uri cannot be given for an update with USING or WITH");
        }
      }
      offsets.add(((ASTModify) op).whereOffset);
    }
    StringBuilder sb = new StringBuilder(update);
    // Insertion runs from the last offset back, so earlier offsets stay valid. With offsets 10 and
    // 50, text goes in at 50 first, then at 10.
    for (int i = offsets.size() - 1; i >= 0; i--)
    {
      sb.insert(offsets.get(i), clauses);
    }
    return sb.toString();
  }

  private static String checkIri(String iri) throws RDFException
  {
    for (int i = 0; i < iri.length(); i++)
    {
      char c = iri.charAt(i);
      // Rejects control characters, space, and the characters listed, none of which may appear
      // inside an IRI reference.
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
      {
        throw new RDFException("Invalid graph IRI");
      }
    }
    return iri;
  }
}
