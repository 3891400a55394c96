/*
 * Serves a REST interface over an Oracle RDF network from static lookup tables, filled once in
 * static initializers, that map each URL template and HTTP method to an operation code, a template
 * argument name, request parameter names and, for GET listings, the SQL text. SPARQL queries are
 * translated to SQL through SPARQLClientUtils, run over JDBC and streamed to a PrintWriter as
 * N-Triples or SPARQL XML/JSON results. Updates and graph loads turn auto-commit off and roll back
 * on failure only when the caller had auto-commit on. Create and drop requests become
 * named-notation PL/SQL calls built by callSemAPI and bound by executeCS.
 */
package oracle.graph.rdf.ords;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import oracle.graph.rdf.ords.constants.MimeType;
import oracle.graph.rdf.ords.exception.UnsupportedMediaTypeException;
import oracle.graph.rdf.ords.util.SecurityUtils;
import oracle.graph.rdf.ords.util.XmlUtils;
import oracle.spatial.rdf.client.InvalidResourceException;
import oracle.spatial.rdf.client.RDFModelMetadata;
import oracle.spatial.rdf.client.SPARQLClientUtils;
import oracle.spatial.rdf.server.FilterException;
import oracle.spatial.rdf.server.InsertRDFHandler;
import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.RDFLogger;
import oracle.spatial.rdf.server.TypeException;
import oracle.spatial.rdf.server.parser.sparql.ASTConstructQuery;
import oracle.spatial.rdf.server.parser.sparql.ASTTopLevelQueryNode;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.sparqlParse;
import oracle.spatial.rdf.server.parser.ttl.TtlParser;
import oracle.spatial.util.Util;

public class RdfRestHandler 
{
  /**
   * Passed as the options argument by getRestGraph and dropGraph; doSparqlQuery then appends
   * DEFAULT_QUERY_OPTIONS, so graph reads carry both sets of tokens. The leading and trailing
   * spaces keep tokens apart after concatenation.
   */
  private static final String DEFAULT_GRAPH_QUERY_OPTIONS = " STRICT_DEFAULT=T ALLOW_DUP=T DO_UNESCAPE=T ";
  /**
   * Appended after the caller's options in both SPARQL-to-SQL translations here, so "X=T" becomes
   * "X=T USE_JENA_HINTS=T ALLOW_DUP=T DO_UNESCAPE=T ".
   */
  private static final String DEFAULT_QUERY_OPTIONS = " USE_JENA_HINTS=T ALLOW_DUP=T DO_UNESCAPE=T ";
  /**
   * Appended to the caller's update options in updateModel before executeSparqlUpdate runs.
   */
  private static final String DEFAULT_UPDATE_OPTIONS = " CLOB_UPDATE_SUPPORT=T ";
  /**
   * Appended to the caller's match options in updateModel.
   */
  private static final String DEFAULT_MATCH_OPTIONS = " ALLOW_DUP=T "; 
  
  /**
   * Values of RDFModelMetadata.modelType that checkReadOnlyModel rejects, so updates, drops and
   * loads refuse virtual models ("V") and RDF views ("D").
   */
  private static final String MODEL_TYPE_VIRTUAL = "V";
  private static final String MODEL_TYPE_RDFVIEW = "D";
  
  /**
   * Common prefix of every template below; templates act as map keys and match only by exact
   * String equality.
   */
  public final static String RDF_BASE_TEMPLATE = "/database/rdf/networks/";

  // GET TEMPLATES
  // network requests
  public final static String RDF_TEMPLATE = "/database/rdf/networks/:network_owner,network_name";
  /**
   * Same text as RDF_BASE_TEMPLATE, and NETWORK_TEMPLATE has the same text as RDF_TEMPLATE, so
   * lookups with either name of a pair hit the same map entries. The trailing slash separates
   * collection templates such as ".../models/" from single-item ones such as
   * ".../models/:model_name".
   */
  public final static String NETWORKS_TEMPLATE = "/database/rdf/networks/";
  public final static String NETWORK_TEMPLATE = "/database/rdf/networks/:network_owner,network_name"; 
  
  // semantic content requests
  public final static String MODELS_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/models/";
  /**
   * Single-item template; its :model_name segment is named by the GET, PUT and DELETE
   * template-argument maps.
   */
  public final static String MODEL_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/models/:model_name";
  // access semantic content requests
  public final static String SPARQL2SQL_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql2sql/1.1";
  /**
   * SPARQL protocol endpoint; a query or an update is handled by doSparqlProtocol.
   */
  public final static String SPARQL_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/models/:model_name/sparql/1.1";
  /**
   * Graph-store endpoint, served by getRestGraph, loadGraph, replaceGraph and dropGraph.
   */
  public final static String GRAPH_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/models/:model_name/graph_store/1.1";
   
  // virtual model and entailment requests
  public final static String VMODELS_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/virtual_models/";
  public final static String VMODEL_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/virtual_models/:virtual_model_name";
  /**
   * The URL segment is :entailment_name, while the SQL for these templates filters on the
   * index_name column.
   */
  public final static String ENTAILMENTS_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/entailments/";
  public final static String ENTAILMENT_TEMPLATE = "/database/rdf/networks/:network_owner,network_name/entailments/:entailment_name";
  

  /**
   * Operation codes returned by the getOpTypeFor* methods; UNKNOWN (0) means the template has no
   * entry for that HTTP method.
   */
  public final static int UNKNOWN = 0;
  public final static int QUERY_COLLECTION = 1;
  public final static int QUERY_SINGLE = 2;
  public final static int SEM_API = 3;
  public final static int SPARQL = 4;
  public final static int SPARQL2SQL = 5;
  public final static int GRAPH = 6;

  // This Map stores the operation for each supported GET template.
  private static final Map<String,Integer> getOpTypeMap = new HashMap<>();
  static {
    // Collection templates list many rows and single templates return one; SPARQL, SPARQL2SQL and
    // GRAPH requests do not use the SQL query maps.
    getOpTypeMap.put(NETWORKS_TEMPLATE,QUERY_COLLECTION);
    getOpTypeMap.put(NETWORK_TEMPLATE,QUERY_SINGLE);
    getOpTypeMap.put(MODELS_TEMPLATE,QUERY_COLLECTION);
    getOpTypeMap.put(VMODELS_TEMPLATE,QUERY_COLLECTION);
    getOpTypeMap.put(ENTAILMENTS_TEMPLATE,QUERY_COLLECTION);
    getOpTypeMap.put(MODEL_TEMPLATE,QUERY_SINGLE);
    getOpTypeMap.put(VMODEL_TEMPLATE,QUERY_SINGLE);
    getOpTypeMap.put(ENTAILMENT_TEMPLATE,QUERY_SINGLE);
    getOpTypeMap.put(SPARQL_TEMPLATE,SPARQL);
    getOpTypeMap.put(SPARQL2SQL_TEMPLATE,SPARQL2SQL);
    getOpTypeMap.put(GRAPH_TEMPLATE,GRAPH);
  }

  // This Map stores the operation for each supported POST template.
  private static final Map<String,Integer> postOpTypeMap = new HashMap<>();
  static {
    // Only query-style endpoints accept POST; network, model, virtual model and entailment
    // templates give UNKNOWN here.
    postOpTypeMap.put(SPARQL_TEMPLATE,SPARQL);
    postOpTypeMap.put(SPARQL2SQL_TEMPLATE,SPARQL2SQL);
    postOpTypeMap.put(GRAPH_TEMPLATE,GRAPH);
  }
  
  private static final Map<String,Integer> deleteOpTypeMap = new HashMap<>();
  static {
    // SEM_API entries map to the drop methods; SPARQL and GRAPH entries reuse the endpoint
    // operation codes.
    deleteOpTypeMap.put(NETWORK_TEMPLATE,SEM_API);
    deleteOpTypeMap.put(MODEL_TEMPLATE,SEM_API);
    deleteOpTypeMap.put(VMODEL_TEMPLATE,SEM_API);
    deleteOpTypeMap.put(ENTAILMENT_TEMPLATE,SEM_API);
    deleteOpTypeMap.put(SPARQL_TEMPLATE,SPARQL);
    deleteOpTypeMap.put(SPARQL2SQL_TEMPLATE,SPARQL2SQL);
    deleteOpTypeMap.put(GRAPH_TEMPLATE,GRAPH);
  }

  // This Map stores the operation for each supported PUT template.
  private static final Map<String,Integer> putOpTypeMap = new HashMap<>();
  static {
    // SEM_API entries map to the create methods; GRAPH maps to a graph load or replace.
    putOpTypeMap.put(NETWORK_TEMPLATE,SEM_API);
    putOpTypeMap.put(MODEL_TEMPLATE,SEM_API);
    putOpTypeMap.put(VMODEL_TEMPLATE,SEM_API);
    putOpTypeMap.put(ENTAILMENT_TEMPLATE,SEM_API);
    putOpTypeMap.put(GRAPH_TEMPLATE,GRAPH);
  }
  
  /**
   * Defaults when no format is requested: N-Triples for graph data and SPARQL XML for query
   * results.
   */
  public static final String DEFAULT_RDF_MIME = MimeType.NT.getValue();
  public static final String DEFAULT_SPARQL_MIME = MimeType.SPARQL_XML.getValue();
       
  /**
   * Each getOpTypeFor* method picks the map for its HTTP method, so the same template can mean
   * different operations per method.
   */
  public static int getOpTypeForGET(String template)
  {
    return getOpTypeFromMap(template,getOpTypeMap);
  }

  public static int getOpTypeForPOST(String template)
  {
    return getOpTypeFromMap(template,postOpTypeMap);
  }
   
  public static int getOpTypeForDELETE(String template)
  {
    return getOpTypeFromMap(template,deleteOpTypeMap);
  }
  
  public static int getOpTypeForPUT(String template)
  {
    return getOpTypeFromMap(template,putOpTypeMap);
  }
  
  /**
   * HashMap accepts a null key, so a null or unknown template yields UNKNOWN rather than an
   * exception.
   */
  private static int getOpTypeFromMap(String template, Map<String,Integer> map)
  {
    Integer opType = map.get(template);
    return opType != null ? opType.intValue() : UNKNOWN;
  }  

  /*
   * GET query information is stored in 3 maps: 
   * - getQueriesMap stores the SQL queryString for each template.
   * - getTmpltKeyMap stores the SQL key elements for templates which return a document with multiple elements.
   *     Example: /database/rdf/networks/:network_owner,network_name/models - The key element for this template is: (model_name)
   * - getTmpltArgMap stores the SQL named template parameter (Oracle calls these bind variables. :model_name is a template argument and ? is a bind variable) 
   *     for templates which return only one element at a time.
   *     Example: /database/rdf/networks/:network_owner,network_name/models/:model_name - :model_name (and upper(:model_name)) is converted to ? (upper(?))
   */
  private static final Map<String,String> getQueriesMap = new HashMap<> (); 
  /**
   * Collection queries page with Oracle rownum: the inner query sorts, the middle one numbers
   * rows, and the outer one keeps rnum in (first bind, second bind]; binds 10 and 35 return rows
   * 11 to 35.
   */
  static
  {
    // Finds networks from the dictionary: each table named like '%#RDF_VALUE$' with a LITERAL_TYPE
    // column yields one network, named by the text before '#', so table MYNET#RDF_VALUE$ gives
    // network MYNET.
    final String GET_NETWORKS_QUERY = "select owner, network_name from " +
                                      "(select r.*, rownum as rnum " +
                                      "from (select owner, substr(table_name,1,instr(table_name,'#')-1) as network_name " +
                                      "from sys.all_tab_columns where table_name like '%#RDF_VALUE$' and column_name = 'LITERAL_TYPE' order by owner, network_name) r) " +
                                      "where rnum > ? and rnum <= ?";
    getQueriesMap.put(NETWORKS_TEMPLATE,GET_NETWORKS_QUERY);
    
    // Returns the whole parameter table without paging and without binds; the $pfxForRdfObjName$
    // marker is kept in the returned text.
    final String GET_NETWORK_QUERY = "select namespace, attribute, value, description from $pfxForRdfObjName$rdf_parameter order by namespace, attribute";
    getQueriesMap.put(NETWORK_TEMPLATE,GET_NETWORK_QUERY);
    
    // Paged model list in model_id order, so page boundaries stay stable between requests.
    final String GET_MODELS_QUERY = "select owner, model_id, model_name, table_name, column_name, model_tablespace_name, model_type, inmemory from " +
                                    "(select r.*, rownum as rnum " +
                                    "from (select owner, model_id, model_name, table_name, column_name, model_tablespace_name, model_type, inmemory from $pfxForRdfObjName$rdf_model$ order by model_id) r) " +
                                    "where rnum > ? and rnum <= ?";
    getQueriesMap.put(MODELS_TEMPLATE,GET_MODELS_QUERY);

    // The outer join (+) keeps virtual models that have no dataset rows, with datasets null;
    // listagg joins each model's datasets as "TYPE NAME, TYPE NAME" sorted by type then name.
    final String GET_VMODELS_QUERY = "select owner, virtual_model_name, unique_view_name, duplicate_view_name, status, "+
                                     "model_count, rulebase_count, rules_index_count, datasets from " +
                                     "(select r.*, rownum as rnum " +
                                     "from (select vi.owner, vi.virtual_model_name, vi.unique_view_name, " +
                                     " vi.duplicate_view_name, vi.status, vi.model_count, " +
                                     " vi.rulebase_count, vi.rules_index_count, rd.datasets " +
                                     "from $pfxForRdfObjName$rdf_vmodel_info vi," +
                                     "(select virtual_model_name, " +
                                     " listagg(data_type || ' ' || data_name, ', ') " +
                                     " within group (order by data_type, data_name) datasets " +
                                     " from $pfxForRdfObjName$rdf_vmodel_datasets " +
                                     " group by virtual_model_name) rd " +
                                     "where vi.virtual_model_name = rd.virtual_model_name(+) order by vi.virtual_model_name, vi.owner) r) " +
                                     "where rnum > ? and rnum <= ?";
    getQueriesMap.put(VMODELS_TEMPLATE,GET_VMODELS_QUERY);

    // Same shape as the virtual model listing, built over the rules index tables and ordered by
    // index name then owner.
    final String GET_ENTAILMENTS_QUERY = "select owner, index_name, index_view_name, status, model_count, rulebase_count, datasets from " + 
                                         "(select r.*, rownum as rnum " +                                             
                                         "from (select ri.owner, ri.index_name, ri.index_view_name, "+
                                         "      ri.status, ri.model_count, ri.rulebase_count, rd.datasets " +  
                                         "from $pfxForRdfObjName$rdf_rules_index_info ri," +
                                         "(select index_name, " +
                                         " listagg(data_type || ' ' || data_name, ', ') " +
                                         " within group (order by data_type, data_name) datasets " +
                                         " from $pfxForRdfObjName$rdf_rules_index_datasets " +
                                         " group by index_name) rd " +
                                         "where ri.index_name = rd.index_name(+) order by ri.index_name, ri.owner) r) " +
                                         "where rnum > ? and rnum <= ?";
    getQueriesMap.put(ENTAILMENTS_TEMPLATE,GET_ENTAILMENTS_QUERY); 

    // upper(?) lets a lowercase name from the URL match the stored name; this query takes one
    // bind, the template argument.
    final String GET_MODEL_QUERY = "select owner, model_id, model_name, table_name, column_name, model_tablespace_name, model_type, inmemory from $pfxForRdfObjName$rdf_model$\n" +
                                   " where model_name=upper(?)";
    getQueriesMap.put(MODEL_TEMPLATE,GET_MODEL_QUERY); 
    
    // Single-row form of the virtual model listing without rownum paging; the name filter sits
    // beside the outer-join condition.
    final String GET_VMODEL_QUERY = "select vi.owner, vi.virtual_model_name, vi.unique_view_name, " +
                                    " vi.duplicate_view_name, vi.status, vi.model_count, " +
                                    " vi.rulebase_count, vi.rules_index_count, rd.datasets " +
                                    "from $pfxForRdfObjName$rdf_vmodel_info vi," +
                                    "(select virtual_model_name, " +
                                    " listagg(data_type || ' ' || data_name, ', ') " +
                                    " within group (order by data_type, data_name) datasets " +
                                    " from $pfxForRdfObjName$rdf_vmodel_datasets " +
                                    " group by virtual_model_name) rd " +
                                    "where vi.virtual_model_name = rd.virtual_model_name(+)\n" +
                                    " and vi.virtual_model_name = upper(?)";
    getQueriesMap.put(VMODEL_TEMPLATE,GET_VMODEL_QUERY); 
    
    // Single-row form of the entailment listing, matched on index_name with upper(?).
    final String GET_ENTAILMENT_QUERY = "select ri.owner, ri.index_name, ri.index_view_name, "+
                                        "      ri.status, ri.model_count, ri.rulebase_count, rd.datasets " + 
                                        "from $pfxForRdfObjName$rdf_rules_index_info ri," +
                                        "(select index_name, " +
                                        " listagg(data_type || ' ' || data_name, ', ') " +
                                        " within group (order by data_type, data_name) datasets " +
                                        " from $pfxForRdfObjName$rdf_rules_index_datasets " +
                                        " group by index_name) rd " +
                                        "where ri.index_name = rd.index_name(+)\n" +
                                        " and ri.index_name = upper(?)";
    getQueriesMap.put(ENTAILMENT_TEMPLATE,GET_ENTAILMENT_QUERY); 
  }
  
  /**
   * Returns null for templates that have no SQL, such as the SPARQL and graph-store endpoints.
   */
  public static String getGETQuery (String template)
  {
    return getQueriesMap.get(template);
  }
  
  /**
   * Columns that identify one element in each collection result; networks need owner and name
   * together because two owners can use the same network name.
   */
  private static final String[] NETWORK_KEY = {"owner","network_name"}; 
  private static final String[] MODEL_KEY = {"model_name"};
  private static final String[] ENTAILMENT_KEY = {"index_name"};
  private static final String[] VMODEL_KEY = {"virtual_model_name"};
    
  /**
   * Only collection templates have key columns; single-item templates give null.
   */
  private static final Map <String, String[]> getTmpltKeyMap = new HashMap<> ();
  static 
  {
    getTmpltKeyMap.put(NETWORKS_TEMPLATE, NETWORK_KEY);
    getTmpltKeyMap.put(MODELS_TEMPLATE,MODEL_KEY);
    getTmpltKeyMap.put(ENTAILMENTS_TEMPLATE,ENTAILMENT_KEY);
    getTmpltKeyMap.put(VMODELS_TEMPLATE,VMODEL_KEY);
  }
  
  /**
   * Returns the shared array itself, so callers must not modify it.
   */
  public static String[] getGETElemKey(String template) 
  {
    return getTmpltKeyMap.get(template);
  }
  
  /**
   * Each value is the path variable, without its colon, that the template carries.
   */
  private static final String GET_MODEL_TMPLT_ARG = "model_name";
  private static final String GET_VMODEL_TMPLT_ARG = "virtual_model_name";
  private static final String GET_ENTAILMENT_TMPLT_ARG = "entailment_name";
  private static final String GET_SPARQL_TMPLT_ARG = "model_name";
  private static final String GET_SPARQL2SQL_TMPLT_ARG = "model_name";
  private static final String GET_GRAPH_TMPLT_ARG = "model_name";
  
  /**
   * Holds only templates that carry a single-item path variable; collection templates give null.
   */
  private static final Map <String, String> getTmpltArgMap = new HashMap<> ();
  static 
  {
    getTmpltArgMap.put(MODEL_TEMPLATE,GET_MODEL_TMPLT_ARG);
    getTmpltArgMap.put(VMODEL_TEMPLATE,GET_VMODEL_TMPLT_ARG);
    getTmpltArgMap.put(ENTAILMENT_TEMPLATE,GET_ENTAILMENT_TMPLT_ARG);
    getTmpltArgMap.put(SPARQL_TEMPLATE,GET_SPARQL_TMPLT_ARG);
    getTmpltArgMap.put(SPARQL2SQL_TEMPLATE,GET_SPARQL2SQL_TMPLT_ARG);
    getTmpltArgMap.put(GRAPH_TEMPLATE,GET_GRAPH_TMPLT_ARG);
  }
  
  public static String getGETTemplateParam(String template)
  {
     return getTmpltArgMap.get(template);
  }
  
  /**
   * Returns a new empty array on each call, never null, unlike the other parameter getters.
   */
  public static String[] getGETParameters(String template)
  {
    // GET requests currently do not have parameters other than
    // template args.
    return new String[0];
  }
  
  private static final String POST_SPARQL_PROTOCOL_TMPLT_ARG = "model_name";
  private static final String POST_SPARQL2SQL_TMPLT_ARG = "model_name";
  private static final String POST_GRAPH_TMPLT_ARG = "model_name";
  
  /**
   * POST requests take their model name from the :model_name segment of each endpoint template.
   */
  private static final Map <String, String> postTmpltArgMap = new HashMap<> ();
  static 
  {
    postTmpltArgMap.put(SPARQL2SQL_TEMPLATE,POST_SPARQL2SQL_TMPLT_ARG);
    postTmpltArgMap.put(SPARQL_TEMPLATE,POST_SPARQL_PROTOCOL_TMPLT_ARG);
    postTmpltArgMap.put(GRAPH_TEMPLATE,POST_GRAPH_TMPLT_ARG);
  }
  
  private static final Map <String, String[]> postArgsMap = new HashMap<> ();

  public static String getPOSTTemplateParam(String template)
  {
    return postTmpltArgMap.get(template);
  }
  
  public static String[] getPOSTParameters(String template)
  {
    return postArgsMap.get(template);
  }
  
  private static final String PUT_GRAPH_TMPLT_ARG    = "model_name";
  private static final String PUT_MODEL_TMPLT_ARG    = "model_name";
  private static final String PUT_VMODEL_TMPLT_ARG   = "virtual_model_name";
  private static final String PUT_ENTAILMENT_TMPLT_ARG = "entailment_name";
  
  /**
   * PUT on NETWORK_TEMPLATE has no entry because network creation needs no path argument beyond
   * the owner and name.
   */
  private static final Map<String,String> putTmpltArgMap = new HashMap<> ();
  static
  {
    putTmpltArgMap.put(GRAPH_TEMPLATE, PUT_GRAPH_TMPLT_ARG);
    putTmpltArgMap.put(MODEL_TEMPLATE, PUT_MODEL_TMPLT_ARG);
    putTmpltArgMap.put(VMODEL_TEMPLATE, PUT_VMODEL_TMPLT_ARG);
    putTmpltArgMap.put(ENTAILMENT_TEMPLATE, PUT_ENTAILMENT_TMPLT_ARG);
  }
  
  // Request parameters for each PUT template; the network owner and name
  // follow them in the API argument arrays.
  private static final String[] CREATE_NETWORK_ARGS =
  {
    "tablespace_name","options"
  };
  /**
   * With the model name from the template before these and the network owner and name after, these
   * four fill the seven slots of CREATE_MODEL_ARG_NAMES.
   */
  private static final String[] CREATE_MODEL_ARGS =
  {
    "table_name","column_name","tablespace_name","options"
  };
  /**
   * The models, rulebases and entailments values are comma-separated lists that callSemAPI expands
   * into object constructors.
   */
  private static final String[] CREATE_VIRTUAL_MODEL_ARGS =
  {
    "models","rulebases","options","entailments"
  };
  /**
   * Thirteen request parameters; adding the entailment name in front and owner and name behind
   * gives the sixteen slots of CREATE_ENTAILMENT_ARG_NAMES.
   */
  private static final String[] CREATE_ENTAILMENT_ARGS =
  {
    "models","rulebases","passes","inf_components","options","delta","label_gen",
    "include_named_g","include_default_g","include_all_g","inf_ng_name",
    "inf_ext_user_func_name","ols_ladder_inf_lbl_seq"
  };
  /**
   * Named graph IRI for graph-store PUT; when absent, the graph methods act on the default graph.
   */
  private static final String[] PUT_GRAPH_ARGS =
  {
    "graph"
  };
  /**
   * Returns null for templates with no PUT parameters; the arrays inside are shared and must not
   * be changed.
   */
  private static final Map<String,String[]> putArgsMap = new HashMap<> ();
  static
  {
    putArgsMap.put(GRAPH_TEMPLATE,PUT_GRAPH_ARGS);
    putArgsMap.put(NETWORK_TEMPLATE,CREATE_NETWORK_ARGS);
    putArgsMap.put(MODEL_TEMPLATE,CREATE_MODEL_ARGS);
    putArgsMap.put(VMODEL_TEMPLATE,CREATE_VIRTUAL_MODEL_ARGS);
    putArgsMap.put(ENTAILMENT_TEMPLATE,CREATE_ENTAILMENT_ARGS);
  }
   
  public static String getPUTTemplateParam (String template)
  {
    return putTmpltArgMap.get(template);
  }
  
  public static String[] getPUTParameters(String template)
  {
    return putArgsMap.get(template);
  }
  
  // CREATE API TYPE INFO
  
  private final static int STRING_TYPE = 1;
  /**
   * Type codes that steer callSemAPI: STRING and INTEGER become bind variables, BOOLEAN and
   * LABELGEN become fixed SQL text, and the list types become constructor calls with one bind per
   * element.
   */
  private final static int INTEGER_TYPE = 2;
  private final static int BOOLEAN_TYPE = 3;
  private final static int SEM_MODELS_TYPE = 4;
  private final static int SEM_RULEBASES_TYPE = 5;
  private final static int SEM_ENTAILMENTS_TYPE = 6;
  private final static int SEM_GRAPHS_TYPE = 7;
  private final static int VARCHAR2_LIST_TYPE = 8;
  private final static int LABELGEN_TYPE = 9;

  /**
   * The only label-generation texts ever written into the SQL; input is uppercased and trimmed
   * before it is compared with them, and any other value becomes null.
   */
  private final static String LABELGEN_RULE = "SEM_RDFSA.LABELGEN_RULE";
  private final static String LABELGEN_SUBJECT = "SEM_RDFSA.LABELGEN_SUBJECT";
  private final static String LABELGEN_PREDICATE = "SEM_RDFSA.LABELGEN_PREDICATE";
  private final static String LABELGEN_OBJECT = "SEM_RDFSA.LABELGEN_OBJECT";
  private final static String LABELGEN_DOMINATING = "SEM_RDFSA.LABELGEN_DOMINATING";
  private final static String LABELGEN_ANTECED = "SEM_RDFSA.LABELGEN_ANTECED";

  /**
   * Each types array is parallel to the names array of the same API, index for index; callSemAPI
   * loops over the types array, so args and names must be at least as long.
   */
  private final static int[] CREATE_NETWORK_ARG_TYPES =
  { 
    STRING_TYPE,STRING_TYPE,STRING_TYPE,STRING_TYPE
  };
  
  private final static int[] CREATE_MODEL_ARG_TYPES =
  { 
    STRING_TYPE,STRING_TYPE,STRING_TYPE,STRING_TYPE,STRING_TYPE,STRING_TYPE,STRING_TYPE
  };
  
  /**
   * Slot 4 is SEM_ENTAILMENTS_TYPE, so "e1,e2" becomes sem_entailments(?,?).
   */
  private final static int[] CREATE_VIRTUAL_MODEL_ARG_TYPES =
  {
    STRING_TYPE, SEM_MODELS_TYPE, SEM_RULEBASES_TYPE, STRING_TYPE, SEM_ENTAILMENTS_TYPE, STRING_TYPE, STRING_TYPE
  };
  
  /**
   * Slot 3 (passes) is INTEGER_TYPE and is parsed with Integer.parseInt in executeCS; slot 7 is
   * the label generator.
   */
  private final static int[] CREATE_ENTAILMENT_ARG_TYPES =
  {
    STRING_TYPE, SEM_MODELS_TYPE, SEM_RULEBASES_TYPE, INTEGER_TYPE, STRING_TYPE, STRING_TYPE, SEM_MODELS_TYPE,
    LABELGEN_TYPE, SEM_GRAPHS_TYPE, SEM_MODELS_TYPE, SEM_MODELS_TYPE, STRING_TYPE, STRING_TYPE,
    STRING_TYPE, STRING_TYPE, STRING_TYPE
  };
   
  /**
   * Formal parameter names used in named notation, so calls read "tablespace_name => ?" and
   * omitted arguments can simply be left out.
   */
  private final static String[] CREATE_NETWORK_ARG_NAMES =
  {
    "tablespace_name","options","network_owner","network_name"
  };
  private final static String[] CREATE_MODEL_ARG_NAMES =
  {
    "model_name","table_name","column_name","model_tablespace","options","network_owner","network_name"
  };
  private final static String[] CREATE_VIRTUAL_MODEL_ARG_NAMES =
  {
    "vm_name","models","rulebases","options","entailments","network_owner","network_name"
  };
  private final static String[] CREATE_ENTAILMENT_ARG_NAMES =
  {
    "index_name_in","models_in","rulebases_in","passes","inf_components_in","options","delta_in","label_gen",
    "include_named_g","include_default_g","include_all_g","inf_ng_name","inf_ext_user_func_name",
     "ols_ladder_inf_lbl_seq","network_owner","network_name"
  };

  /**
   * Path variables for DELETE; NETWORK_TEMPLATE has none because owner and name travel separately.
   */
  private final static String DELETE_MODEL_TMPLT_ARG = "model_name";
  private final static String DELETE_VMODEL_TMPLT_ARG = "virtual_model_name";
  private final static String DELETE_ENTAILMENT_TMPLT_ARG = "entailment_name";
  private static final String DELETE_GRAPH_TMPLT_ARG = "model_name";
  
  private final static Map <String, String> deleteTmpltArgMap = new HashMap<> ();
  static 
  {
    deleteTmpltArgMap.put(MODEL_TEMPLATE,DELETE_MODEL_TMPLT_ARG);
    deleteTmpltArgMap.put(VMODEL_TEMPLATE,DELETE_VMODEL_TMPLT_ARG);
    deleteTmpltArgMap.put(ENTAILMENT_TEMPLATE,DELETE_ENTAILMENT_TMPLT_ARG);
    deleteTmpltArgMap.put(GRAPH_TEMPLATE,DELETE_GRAPH_TMPLT_ARG);
  }
  
  public static String getDELETETemplateParam(String template)
  {
    return deleteTmpltArgMap.get(template);
  }
  
  // Request parameters for each DELETE template; the network owner and name
  // follow them in the API argument arrays.
  private static final String[] DELETE_NETWORK_ARGS = 
  {
     "cascade","options"
  };
  private static final String[] DELETE_MODEL_ARGS = 
  {
     "options"
  };
  private static final String[] DELETE_VMODEL_ARGS = 
  {
     "options"
  };
  /**
   * named_g is a comma-separated graph list, expanded into sem_graphs(...); dop is bound as an
   * integer.
   */
  private static final String[] DELETE_ENTAILMENT_ARGS =
  {
    "named_g", "dop"
  };
  
  /**
   * Returns null for GRAPH_TEMPLATE and the SPARQL endpoints, which take no drop-API parameters.
   */
  private static final Map<String,String[]> deleteArgsMap = new HashMap<> ();
  static
  {
    deleteArgsMap.put(NETWORK_TEMPLATE,DELETE_NETWORK_ARGS);
    deleteArgsMap.put(MODEL_TEMPLATE,DELETE_MODEL_ARGS);
    deleteArgsMap.put(VMODEL_TEMPLATE,DELETE_VMODEL_ARGS);
    deleteArgsMap.put(ENTAILMENT_TEMPLATE,DELETE_ENTAILMENT_ARGS);
  }
  
  public static String[] getDELETEParameters(String template)
  {
    return deleteArgsMap.get(template);
  }
  
  // Type and name info for DELETE APIs.
  
  private final static int[] DELETE_NETWORK_ARG_TYPES =
  { 
    BOOLEAN_TYPE, STRING_TYPE, STRING_TYPE, STRING_TYPE
  };
  
  private final static int[] DELETE_MODEL_ARG_TYPES =
  { 
    STRING_TYPE, STRING_TYPE, STRING_TYPE, STRING_TYPE
  };
  
  private final static int[] DELETE_VIRTUAL_MODEL_ARG_TYPES =
  {
    STRING_TYPE, STRING_TYPE, STRING_TYPE, STRING_TYPE
  };
  
  /**
   * Slot 1 expands a comma list into sem_graphs(...); slot 2 must parse as an int or executeCS
   * throws NumberFormatException.
   */
  private final static int[] DELETE_ENTAILMENT_ARG_TYPES =
  {
    STRING_TYPE, SEM_GRAPHS_TYPE, INTEGER_TYPE, STRING_TYPE, STRING_TYPE
  };

  /**
   * These names are the formal parameter names of the drop APIs, placed in order before the owner
   * and network name.
   */
  private final static String[] DELETE_NETWORK_ARG_NAMES =
  {      
    "cascade","options","network_owner","network_name"
  };
  private final static String[] DELETE_MODEL_ARG_NAMES =
  {
    "model_name","options","network_owner","network_name"
  };
  private final static String[] DELETE_VIRTUAL_MODEL_ARG_NAMES =
  {
    "vm_name","options","network_owner","network_name"
  };
  private final static String[] DELETE_ENTAILMENT_ARG_NAMES =
  {
    "index_name_in","named_g_in","dop","network_owner","network_name"
  };
    
  /**
   * Parses the query only to inspect its top-level node; a parse failure is logged at trace level
   * and reported as false, not thrown.
   */
  public static boolean isConstructQuery(String qry, RDFLogger rdfLogger)
  {
    rdfLogger.trace("Checking isConstructQuery");
    boolean isConstruct = false;
    // The parser is built with no reader because parse(qry, "") supplies the text directly.
    sparqlParse parser = new sparqlParse((Reader)null);
    try
    {
      parser.parse(qry,"");
      rdfLogger.trace("Parsed query");
      ASTTopLevelQueryNode q = parser.getTopLevelQueryNode();
      isConstruct = (!(q instanceof  ASTConstructQuery)? false:true);
      rdfLogger.trace("Checked TopLevelQueryNode isConstruct=["+isConstruct+"]");
    }
    catch (ParseException ex)
    {
      rdfLogger.trace("Exception parsing query in isConstructQuery: "+ ex.getMessage());
    }
    return isConstruct;
  }
   
  private final static String ABSOLUTE_URI_REGEX = "^[a-zA-Z](\\p{Alnum}|\\.|\\+|\\-)*:.*";
  private final static Pattern ABSOLUTE_URI_PATTERN = Pattern.compile(ABSOLUTE_URI_REGEX);

  /**
   * Translates the query to SQL, runs it, and writes either N-Triples or a SPARQL result document
   * to pw. Returns true once any row has been written, which dropGraph uses as an existence test.
   */
  private static boolean doSparqlQuery(Connection conn, String model, String query, 
                                       String accept, String[] defaultUris, String[] ngUris,
                                       String options, String networkOwner, String networkName,
                                       PrintWriter pw, RDFLogger rdfLogger)
                      throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
                              RDFException, TypeException, FilterException, UnsupportedMediaTypeException, InvalidResourceException
  {
    boolean nonEmptyResult = false;
    
    // Convert query into sql stmt
    Map <String, String> origVarMap = new HashMap<> ();
    // origVarMap is filled by the translation with SQL column name to original SPARQL variable
    // name; the select branch uses it to print variable names.
    String sql = SPARQLClientUtils.sparqlToSql(conn, query, model, options+DEFAULT_QUERY_OPTIONS, defaultUris, ngUris, origVarMap, 
                                               networkOwner, networkName, rdfLogger);
    // execute query
    rdfLogger.trace("executing query");
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(sql);
      ResultSetMetaData rsmd = rs.getMetaData();
      int colCnt = rsmd.getColumnCount();
      String[] colNames = new String[colCnt];
      boolean isConstruct = false;
      // The loop stops at the first column ending in "$RDFCLBT", so colNames is only complete for
      // SELECT-shaped results, the only case that reads it afterward.
      for (int i = 0; i < colCnt && !isConstruct; i++)
      {
        colNames[i] = rsmd.getColumnName(i+1);
        if (colNames[i].endsWith("$RDFCLBT"))
        {
          isConstruct = true;
        }
      }
      rdfLogger.trace("result columns=["+Arrays.toString(colNames)+"]");
      rdfLogger.trace("isConstruct=["+ isConstruct+ "]");
      // Construct output accepts only N-Triples; a null or "any" accept passes, and any other type
      // throws before rows are read.
      if (isConstruct)
      {
        // build NTRIPLE result using select query result.
        if (accept != null && !accept.equals(MimeType.ANY.getValue()) && !accept.equals(MimeType.NT.getValue()))
        {
          throw new UnsupportedMediaTypeException("Unsupported RDF serialization format. Supported formats: application/n-triples");
        }
        rdfLogger.trace("building construct result: accept=["+accept+"]");
        String s = null;
        String p = null;
        String o = null;
        while (rs.next())
        {
          nonEmptyResult = true;
          // Subject, predicate and object come from fixed columns 9, 19 and 30 of the generated
          // SQL; each is validated before printing, and the object is escaped first.
          s = SecurityUtils.validateRdfTerm(rs.getString(9));
          p = SecurityUtils.validateRdfTerm(rs.getString(19)); 
          o = SecurityUtils.validateRdfTerm(escSpecialCharsInTerm(rs.getString(30)));
          pw.print(s);
          pw.print(" ");
          pw.print(p);
          pw.print(" ");
          pw.print(o);
          pw.print(" .\n");
        }
      }
      else
      {
        // build SPARQL result using select query result
        int colsPerVar = 8;
        // Each variable spans eight columns, so 16 columns give two variables, and a remainder
        // column would be dropped by integer division.
        int varCnt = colCnt/colsPerVar;
        String[] origVarArray = new String[varCnt];
        for (int i = 0; i < varCnt; i++)
        {
          // The first column of each group carries the SQL variable name; colNames is 0-based, so
          // variable 1 reads colNames[8], column 9.
          String var = colNames[i*colsPerVar];
          origVarArray[i] = origVarMap.get(var);
        }
        
        // Validate MIME.
        if (accept != null && !accept.equals(MimeType.ANY.getValue()) && !accept.equals(MimeType.SPARQL_XML.getValue())
            && !accept.equals(MimeType.SPARQL_JSON.getValue()))
        {
          // SELECT output accepts only SPARQL XML or JSON; a null or "any" accept passes and falls
          // back to XML.
          throw new UnsupportedMediaTypeException("Unsupported SPARQL query result format. Supported formats: application/sparql-results+xml, application/sparql-results+json");
        }
        // Set resultFormat
        MimeType format = MimeType.SPARQL_XML;
        // JSON is chosen only when accept contains the JSON type; every other accepted value,
        // including null, yields XML.
        if (accept != null && accept.contains(MimeType.SPARQL_JSON.getValue()))
          format = MimeType.SPARQL_JSON;
        
        // Get corresponding responseStrings for resultFormat
        Map<String, String> responseStructure = new HashMap<>();
        // Both formats fill the same keys, so the writing code below is shared and differs only in
        // the JSON commas that it prints itself.
        switch (format) {
          case SPARQL_JSON:
            responseStructure.put("openDoc", "{\n");
            responseStructure.put("openHeader", "\"head\": { ");
            responseStructure.put("openVars", "\"vars\": [ ");
            responseStructure.put("openVar", "\"");
            responseStructure.put("closeVar", "\" ");
            responseStructure.put("closeVars", "]");
            responseStructure.put("closeHeader", " },\n");
            responseStructure.put("openResults", "\"results\":{\n\"bindings\":[");
            responseStructure.put("openResult", "\n{");
            responseStructure.put("openBinding", "\n  \"");
            responseStructure.put("closeBindingTag", "\": { \"type\":");
            responseStructure.put("openBoolean", "\"boolean\": ");
            responseStructure.put("closeBoolean", "\n");
            responseStructure.put("openURI", "\"uri\", \"value\":\"");
            responseStructure.put("closeURI", "\"");
            responseStructure.put("openLiteral", "\"literal\", ");
            responseStructure.put("openDatatype", "\"datatype\":\"");
            responseStructure.put("closeDatatype", "\", ");
            responseStructure.put("openLang", "\"xml:lang\":\"");
            responseStructure.put("closeLang", "\", ");
            responseStructure.put("openLitValue", "\"value\":\"");
            responseStructure.put("closeLitValue", "\"");
            responseStructure.put("openBnode", "\"bnode\", \"value\":\"");
            responseStructure.put("closeBnode", "\"");
            responseStructure.put("closeBinding", " } ");
            responseStructure.put("closeResult", "\n}");
            responseStructure.put("closeResults", "\n]\n}\n");
            responseStructure.put("closeDoc", "}");
            break;
            
          case SPARQL_XML:
          default:
            // The default branch also covers any future MimeType value, which is written as XML.
            responseStructure.put("openDoc", "<?xml version=\"1.0\"?>\n<sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">\n");
            responseStructure.put("openHeader", "<head>\n");
            responseStructure.put("openVars", "");
            responseStructure.put("openVar", "<variable name=\"");
            responseStructure.put("closeVar", "\"/>\n");
            responseStructure.put("closeVars", "");
            responseStructure.put("closeHeader", "</head>\n");
            responseStructure.put("openResults", "<results>\n");
            responseStructure.put("openResult", "<result>\n");
            responseStructure.put("openBinding", "<binding name=\"");
            responseStructure.put("closeBindingTag", "\">\n");
            responseStructure.put("openBoolean", "<boolean>");
            responseStructure.put("closeBoolean", "</boolean>\n");
            responseStructure.put("openURI", "<uri>");
            responseStructure.put("closeURI", "</uri>");
            responseStructure.put("openLiteral", "<literal");
            responseStructure.put("openDatatype", " datatype=\"");
            responseStructure.put("closeDatatype", "\"");
            responseStructure.put("openLang", " xml:lang=\"");
            responseStructure.put("closeLang", "\"");
            responseStructure.put("openLitValue", ">");
            responseStructure.put("closeLitValue", "</literal>");
            responseStructure.put("openBnode", "<bnode>");
            responseStructure.put("closeBnode", "</bnode>");
            responseStructure.put("closeBinding", "\n</binding>\n");
            responseStructure.put("closeResult", "</result>\n");
            responseStructure.put("closeResults", "</results>\n");
            responseStructure.put("closeDoc", "</sparql>");
            break;
        }
        
        // unbound/boolean result.
        if (varCnt == 1 && origVarArray[0] == null)
        {
          // One variable with no original name is treated as a boolean result: only the first
          // row's first column is printed, after validateBoolean, and nonEmptyResult is set
          // without checking the row.
          pw.print(responseStructure.get("openDoc"));
          pw.print(responseStructure.get("openHeader"));
          pw.print(responseStructure.get("closeHeader"));
          pw.print(responseStructure.get("openBoolean"));
          rs.next();
          nonEmptyResult = true;
          pw.print(SecurityUtils.validateBoolean(rs.getString(1))); //Get the actual boolean value from the result set
          pw.print(responseStructure.get("closeBoolean"));
          pw.print(responseStructure.get("closeDoc"));
        }
        // bound result
        else
        {
          // Header lists every variable in origVarArray order; this order also decides binding
          // order in each result.
          pw.print(responseStructure.get("openDoc"));
          pw.print(responseStructure.get("openHeader"));
          pw.print(responseStructure.get("openVars"));
          for (int i=0; i < varCnt; i++)
          {
            String var = origVarArray[i];
            pw.print(responseStructure.get("openVar"));
            pw.print(var);
            pw.print(responseStructure.get("closeVar"));
            // JSON needs commas between array items, so one is printed after every variable name
            // except the last.
            if ((format == MimeType.SPARQL_JSON) && (i < (varCnt-1)))
              pw.print(",");
          }
          pw.print(responseStructure.get("closeVars"));
          pw.print(responseStructure.get("closeHeader"));
          pw.print(responseStructure.get("openResults"));
          String vtype = null;
          String vltyp = null;
          String vlang = null;
          String val = null;
          
          boolean isFirst = true;
          rdfLogger.trace("building select result: accept=["+accept+"]");
          while (rs.next())
          {
            nonEmptyResult = true;
            // Add comma between elements for JSON formatting.
            if ((format == MimeType.SPARQL_JSON) && !isFirst)
              pw.print(",");
            // isFirst puts the comma before every result object except the first, keeping the
            // bindings array valid JSON.
            isFirst = false;
            pw.print(responseStructure.get("openResult"));
            // firstBinding plays the same role among the bindings of one result; it only moves
            // past true when a bound variable is printed.
            boolean firstBinding = true;
            for (int i=0; i<varCnt; i++)
            {
              String var = origVarArray[i];
              // The value normally comes from column 6 of the group; when it is null, column 1 is
              // used. For variable 1 these are columns 14 and 9.
              val = rs.getString(i*colsPerVar + 6);
              if (val == null)
              {
                val = rs.getString(i*colsPerVar +1);
              }
              // Columns 5, 7 and 8 of the group give the term kind, literal datatype and language
              // tag.
              vtype = rs.getString(i*colsPerVar + 5);
              vltyp = rs.getString(i*colsPerVar + 7);
              vlang = rs.getString(i*colsPerVar + 8);
              // A null kind means the variable is unbound in this row, so no binding is printed,
              // as SPARQL results require.
              if (vtype != null)
              {
                // Add comma between elements for JSON formatting.
                if ((format == MimeType.SPARQL_JSON) && !firstBinding)
                  pw.print(",");
                firstBinding = false;
                pw.print(responseStructure.get("openBinding"));
                pw.print(var);
                pw.print(responseStructure.get("closeBindingTag"));
                switch (vtype)
                {
                  case "URI":
                    // escape special chars
                    String uriVal = val;
                    // XML needs entity escaping before validation, while JSON writes the IRI as
                    // returned.
                    if (format == MimeType.SPARQL_XML)
                      uriVal = XmlUtils.xmlEscapeString(uriVal);
                    pw.print(responseStructure.get("openURI"));
                    pw.print(SecurityUtils.validateUriValueName(uriVal));
                    pw.print(responseStructure.get("closeURI"));
                    break;
                  case "LIT":
                    // The datatype and language attributes are optional and written only when
                    // present; the XML form closes the start tag in openLitValue.
                    pw.print(responseStructure.get("openLiteral"));
                    if(vltyp != null)
                    {
                      String vltypVal = vltyp;
                      if (format == MimeType.SPARQL_XML)
                        vltypVal = XmlUtils.xmlEscapeString(vltypVal);
                      pw.print(responseStructure.get("openDatatype"));
                      pw.print(SecurityUtils.validateUriValueName(vltypVal)); // Data type has to be valid URI
                      pw.print(responseStructure.get("closeDatatype"));
                    }
                    if(vlang != null)
                    {
                      pw.print(responseStructure.get("openLang"));
                      pw.print(SecurityUtils.validateLangTag(vlang));
                      pw.print(responseStructure.get("closeLang"));
                    }
                    pw.print(responseStructure.get("openLitValue"));
                    // The value is escaped and then validated; for XML it is unescaped again and
                    // XML-escaped, so XML receives entity escapes while JSON keeps the escaped
                    // form.
                    String litVal = SecurityUtils.validateLiteralValueName(QueryUtils.escapeSpecialChars(val));
                    if (format == MimeType.SPARQL_XML)
                      litVal = XmlUtils.xmlEscapeString(QueryUtils.unescapeSpecialChars(litVal));
                    pw.print(litVal);
                    pw.print(responseStructure.get("closeLitValue"));
                    break;
                  case "BLN":
                    pw.print(responseStructure.get("openBnode"));
                    // The first two characters of the stored blank node value are dropped before
                    // it is written.
                    pw.print(SecurityUtils.validateBnodeValueName(val.substring(2)));
                    pw.print(responseStructure.get("closeBnode"));
                    break;
                }
                pw.print(responseStructure.get("closeBinding"));
              }
            }
            pw.print(responseStructure.get("closeResult"));
          } // end while
          pw.print(responseStructure.get("closeResults"));
          pw.print(responseStructure.get("closeDoc"));
        } // end building
      }
      rdfLogger.trace("finished processing query");
    }
    finally
    {
      // Each close runs in its own try so that a failure closing the result set still lets the
      // statement close; close errors are only logged.
      try
      {
        if(rs!= null) 
          rs.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing rs:"+ex.getMessage());}

      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing stmt:"+ex.getMessage());}
    }
    return nonEmptyResult;
  }
  
  /**
   * Runs one SPARQL update against applyModel, optionally matching against matchModel, with
   * auto-commit off for the call and restored afterward.
   */
  private static void updateModel(Connection conn, String updateStmt,
                                  String applyModel, String matchModel, 
                                  String matchOptions, String options,
                                  String[] usingUris, String[] usingNamedUris,
                                  String networkOwner, String networkName,
                                  RDFLogger rdfLogger)
    throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
           RDFException, TypeException, FilterException 
  {
    rdfLogger.debug("updateModel networkOwner=["+ networkOwner+"] networkName=["+ networkName+"]");
    // Saves the caller's auto-commit mode so it can be restored in every outcome; with JDBC,
    // restoring true commits the pending work.
    boolean saveAutoCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    boolean updated = false;
    try
    {
      // Create applyModelMdata
      RDFModelMetadata applyModelMdata = SPARQLClientUtils.populateRDFModelMetadata(conn, applyModel, 
                                                                                    networkOwner, networkName, rdfLogger);
      
      // Rejects virtual models and RDF views before any change is attempted.
      checkReadOnlyModel(applyModelMdata);
          
      // Create matchModelMdata
      RDFModelMetadata matchModelMdata = null;
      // matchModel may be null, in which case the match metadata passed on stays null.
      if (matchModel != null)
      {
        matchModelMdata = SPARQLClientUtils.populateRDFModelMetadata(conn, matchModel, 
                                                                     networkOwner, networkName, rdfLogger);
      }
      
      // Execute sparql update
      SPARQLClientUtils.executeSparqlUpdate(conn, updateStmt, applyModelMdata, matchModelMdata,
                                            matchOptions+DEFAULT_MATCH_OPTIONS, 
                                            options+DEFAULT_UPDATE_OPTIONS,
                                            usingUris, usingNamedUris, rdfLogger, null);
      updated = true;
    }
    finally
    {
      // Rolls back only on failure and only when the caller had auto-commit on; a caller already
      // in a transaction keeps control of it.
      if (!updated && saveAutoCommit)
      {
        try
        {
          conn.rollback();
        }
        catch (SQLException ex) { rdfLogger.trace("Exception found rolling back:"+ex.getMessage());}
      }
      // Reset autoCommit
      conn.setAutoCommit(saveAutoCommit);
    }
  }
  
  /**
   * Thin entry point for protocol updates; every check and the transaction handling live in
   * updateModel.
   */
  private static void doSparqlUpdate(Connection conn, String model, String update, String matchModel,
                                     String matchOptions, String options, String[] usingUris, 
                                     String[] usingNamedUris, String networkOwner, String networkName,
                                     RDFLogger rdfLogger)
    throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
           RDFException, TypeException, FilterException
  {
    rdfLogger.debug("executeRestUpdate networkOwner=["+ networkOwner+"] networkName=["+ networkName+"]");
    updateModel (conn, update, model, matchModel, matchOptions, options, usingUris, usingNamedUris, 
                 networkOwner, networkName, rdfLogger);
  }
      
  /**
   * Tokenizes on commas and adds one string bind per token: "m1,m2" with "sem_models" appends
   * sem_models(?,?) and adds "m1" and "m2". Tokens are not trimmed, and an empty string gives
   * sem_models() with no binds.
   */
  private static void appendObjListToStmt (String str, String objName, StringBuffer stmt, List<String> args, List<Integer> argTypes)
  {
    StringTokenizer st = new StringTokenizer(str,",");
    stmt.append(objName).append("(");
    boolean isFirst = true;
    while (st.hasMoreTokens())
    {
      if (!isFirst) stmt.append(",");
      isFirst = false;
      stmt.append("?");
      args.add(st.nextToken());
      argTypes.add(STRING_TYPE);
    }
    stmt.append(")");
  }
  
  /**
   * Overload for APIs whose omitted arguments can simply be left out of the call.
   */
  private static void callSemAPI(Connection conn, String apiName, String[] args, String[] argNames, int[] argTypes, RDFLogger rdfLogger)
    throws SQLException
  {
    List<Integer> emptyList = Collections.emptyList();
    callSemAPI(conn, apiName, args, argNames, argTypes, emptyList, rdfLogger);
  }
  /**
   * Builds "{call api(name => value,...)}" from parallel arrays and runs it through executeCS.
   * User values only ever reach the statement as binds or as matched fixed literals.
   */
  private static void callSemAPI(Connection conn, String apiName, String[] args, String[] argNames, int[] argTypes, List<Integer> requiredNullArgs, RDFLogger rdfLogger)
    throws SQLException
  {
    List<String> argsList = new ArrayList<> ();
    List<Integer> argTypesList = new ArrayList<> ();
    StringBuffer sb = new StringBuffer("{call ").append(apiName).append("(");
    boolean firstArg = true;
    for (int i = 0; i < argTypes.length; i++)
    {
      // An argument is written when it is positional (no name), has a value, or is listed in
      // requiredNullArgs; other null named arguments are omitted so the API default applies.
      if (argNames[i] == null || args[i] != null || requiredNullArgs.contains(i))
      {
        if (!firstArg) sb.append(",");
        firstArg = false;
        if (argNames[i] != null) sb.append(argNames[i]).append(" => ");
        // A required null argument is written as the literal null, with no bind.
        if (args[i] == null)
        {
          sb.append("null");
        }
        else
        {
          switch (argTypes[i])
          {
            case STRING_TYPE:
              sb.append("?");
              argsList.add(args[i]);
              argTypesList.add(STRING_TYPE);
              break;
            case INTEGER_TYPE:
              sb.append("?");
              argsList.add(args[i]);
              argTypesList.add(INTEGER_TYPE);
              break;
            case BOOLEAN_TYPE:
              // Case and surrounding space are ignored: " True " gives true, and "yes" gives null.
              if ("TRUE".equals(args[i].toUpperCase().trim()))
              {
                sb.append("true");
              }
              else if ("FALSE".equals(args[i].toUpperCase().trim()))
              {
                sb.append("false");
              }
              else
              {
                // Use null for an invalid boolean parameter value
                sb.append("null");
              }
              break;
            case SEM_MODELS_TYPE:
              appendObjListToStmt(args[i], "sem_models", sb, argsList, argTypesList);
              break;
            case SEM_RULEBASES_TYPE:
              appendObjListToStmt(args[i], "sem_rulebases", sb, argsList, argTypesList);
              break;
            case SEM_ENTAILMENTS_TYPE:
              appendObjListToStmt(args[i], "sem_entailments", sb, argsList, argTypesList);
              break;
            case SEM_GRAPHS_TYPE:
              appendObjListToStmt(args[i], "sem_graphs", sb, argsList, argTypesList);
              break;
            case VARCHAR2_LIST_TYPE:
              appendObjListToStmt(args[i], "SYS.ODCIVarchar2List", sb, argsList, argTypesList);
              break;
            case LABELGEN_TYPE:
              // The label generator is written as one of the fixed constants, never bound;
              // unmatched input gives null.
              switch (args[i].toUpperCase().trim())
              {
                case LABELGEN_RULE:
                  sb.append(LABELGEN_RULE);
                  break;
                case LABELGEN_SUBJECT:
                  sb.append(LABELGEN_SUBJECT);
                  break;
                case LABELGEN_PREDICATE:
                  sb.append(LABELGEN_PREDICATE);
                  break;
                case LABELGEN_OBJECT:
                  sb.append(LABELGEN_OBJECT);
                  break;
                case LABELGEN_DOMINATING:
                  sb.append(LABELGEN_DOMINATING);
                  break;
                case LABELGEN_ANTECED:
                  sb.append(LABELGEN_ANTECED);
                  break;
                default:
                  sb.append("null");
              }
          }
        }
      }
    }
    // Example: createNetwork with {"TBS", null, "U", "NET"} gives {call
    // sem_apis.create_sem_network(tablespace_name => ?,network_owner => ?,network_name => ?)} with
    // binds TBS, U, NET.
    sb.append(")}");
    executeCS(conn,sb.toString(),argsList,argTypesList,rdfLogger);
  } 
    
  /**
   * Binds argsList in order to the ? markers of stmt, logs the statement and its values at trace
   * level, then executes it; the two lists must match the markers one for one.
   */
  private static void executeCS (Connection conn, String stmt, List<String> argsList, List<Integer> argTypes, RDFLogger rdfLogger)
    throws SQLException
  {
    CallableStatement cs = null;
    try
    {
      StringBuffer logStmt = new StringBuffer();
      logStmt.append("Executing [").append(stmt).append("] {\n");
      cs = conn.prepareCall(stmt);
      for (int i = 1; i <= argTypes.size(); i++)
      {
        logStmt.append(argsList.get(i-1)).append(", type:").append(argTypes.get(i-1)).append("\n");
        switch (argTypes.get(i-1))
        {
          case STRING_TYPE:
            cs.setString(i,argsList.get(i-1));
            break;
          case INTEGER_TYPE:
            // A non-numeric value throws NumberFormatException here, before the call runs.
            cs.setInt(i, Integer.parseInt(argsList.get(i-1)));
            break;
        }
      }
      logStmt.append("}");
      rdfLogger.trace(logStmt.toString());
      cs.execute();
    }
    finally
    {
      try
      {
        if (cs != null)
          cs.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing cs:"+ex.getMessage());}
    }
  }
  
  /**
   * Args follow DELETE_NETWORK_ARG_NAMES: cascade, options, network owner, network name.
   */
  public static void dropRDFNetwork(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {
    callSemAPI(conn,"sem_apis.drop_sem_network", args, DELETE_NETWORK_ARG_NAMES, DELETE_NETWORK_ARG_TYPES, rdfLogger);
  } 
  
  /**
   * Creates a semantic model; args follow CREATE_MODEL_ARG_NAMES, with the network owner second to
   * last. For an MDSYS-owned network with no table name given, the application table and its index
   * are created first.
   */
  public static void createModel(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing createRestModel args=["+Arrays.toString(args)+"]");
    Statement stmt = null;
    // Work on a copy so that missing table and column names can be filled in.
    String[] clnArgs = new String[args.length];
    // Works on a copy so filled-in table and column names never change the caller's array.
    System.arraycopy(args,0,clnArgs,0,args.length);
    String networkOwner = args[args.length-2];   
    try
    {
      // Example: model " books " with no table name gives table BOOKS_TPL, column TRIPLE by
      // default, and index BOOKS_TPL_IDX.
      if (networkOwner.equals("MDSYS") && clnArgs[1] == null)
      {
        // App table must be created.
        clnArgs[1] = Util.checkSQLName(clnArgs[0].toUpperCase().trim()+"_TPL",25);
        // A supplied column name is uppercased, trimmed and checked the same way as the table
        // name.
        if (clnArgs[2] == null)
        {
          clnArgs[2] = "TRIPLE";
        }
        else
        {
          clnArgs[2] = Util.checkSQLName(clnArgs[2].toUpperCase().trim(),25);
        }
        String tablespaceClause = "";
        if (clnArgs[3] != null)
          tablespaceClause = " TABLESPACE "+Util.qualifiedSQLName(conn,clnArgs[3]);
        // The tablespace is passed through Util.qualifiedSQLName before being placed in the DDL.
        String createTabStr = "CREATE TABLE "+clnArgs[1]+"("+clnArgs[2]+" SDO_RDF_TRIPLE_S)"+tablespaceClause + " COMPRESS";
        rdfLogger.trace("Create app table: ["+createTabStr+"]");
        stmt = conn.createStatement();
        stmt.executeUpdate(createTabStr);

        // INSERT on the new table is granted to MDSYS right after the table is created.
        String grantStmt = "GRANT INSERT ON "+clnArgs[1]+" TO MDSYS";
        rdfLogger.trace("Grant app tab priv: ["+grantStmt+"]");
        stmt.executeUpdate(grantStmt);

        stmt.close();
        // The first index key keeps bits 32 to 95 of rdf_m_id and shifts them down by 2^32; the
        // subject, predicate and object ids follow.
        String createIdxStr = "CREATE INDEX " + clnArgs[1] + "_IDX ON " +clnArgs[1] + "( (bitand("+clnArgs[2]+".rdf_m_id,(("
                                  +"power(2,96)-1)-(power(2,32)-1)))/(power(2,32)))," +clnArgs[2] +".rdf_s_id,"
                                  +clnArgs[2]+".rdf_p_id,"+clnArgs[2]+".rdf_c_id ) "+tablespaceClause + " COMPRESS";
        rdfLogger.trace("Create app tab index: [" + createIdxStr+"]");
        stmt = conn.createStatement();
        stmt.executeUpdate(createIdxStr);
      }
      // Indexes 1 and 2 (table and column) are always written, as null when absent, so the API
      // never falls back to defaults for them.
      callSemAPI(conn,"sem_apis.create_rdf_model",clnArgs,CREATE_MODEL_ARG_NAMES, CREATE_MODEL_ARG_TYPES,Arrays.asList(1,2), rdfLogger);// 1 and 2 for tab and col name which may be null.
      rdfLogger.trace("Finished executing createRestModel");
    }
    finally
    {
      try
      {
        if  (stmt != null)
          stmt.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing stmt:"+ex.getMessage());}
    }
  }
  
  /**
   * Drops a model; args follow DELETE_MODEL_ARG_NAMES (model name, options, network owner, network
   * name). For MDSYS-owned networks it also drops the application table unless the options contain
   * DROP_APP_TAB=F.
   */
  public static void dropModel(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing dropRestModel args=["+Arrays.toString(args)+"]");
    CallableStatement cs = null;
    PreparedStatement ps = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {       
      boolean dropAppTab = true;
      // A plain substring test on the options string, so the flag works anywhere in it but only in
      // that exact spelling.
      if (args[1] != null && args[1].contains("DROP_APP_TAB=F"))
      {
        dropAppTab = false;
      }
      String networkOwner = args[2];        
      if (dropAppTab && ! networkOwner.equals("MDSYS"))
      {
        // Only drop the app table when the network owner is MDSYS.
        dropAppTab = false;
      }
      String tableName = null;
      if (dropAppTab)
      {
        // Get table name
        rdfLogger.trace("Getting application table name for drop");
        // The table name is read before the model is dropped; the name is uppercased to match
        // stored model names.
        String selectStr = "SELECT table_name FROM mdsys.rdf_model$ WHERE model_name=?";
        ps = conn.prepareStatement(selectStr);
        ps.setString(1,args[0].toUpperCase());// must be upper case.
        rs = ps.executeQuery();
        if (rs.next())
        {
          tableName = rs.getString(1);
        }
        rdfLogger.trace("tableName=["+tableName+"]");
      }
      callSemAPI(conn, "sem_apis.drop_rdf_model", args, DELETE_MODEL_ARG_NAMES, DELETE_MODEL_ARG_TYPES, rdfLogger);
      if (dropAppTab)
      {
        rdfLogger.trace("Dropping application table");
        stmt = conn.createStatement();
        // The table name read from the dictionary is checked with Util.checkSQLName before it is
        // put into the DROP statement.
        stmt.executeUpdate("DROP TABLE "+ Util.checkSQLName(tableName,25));
        rdfLogger.trace("Finished dropping application table");
      }
      rdfLogger.trace("Finished executing dropRestModel");
    }
    finally
    {
      try
      {
        if (stmt != null)
          stmt.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing stmt:"+ex.getMessage());}

      try
      {
        if  (ps != null)
          ps.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing ps:"+ex.getMessage());}

      try
      {
        if (rs != null)
          rs.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing rs:"+ex.getMessage());}

      try
      {
        if  (cs != null)
          cs.close();
      }
      catch (SQLException ex) { rdfLogger.trace("Exception found closing cs:"+ex.getMessage());}
    }
  }
   
  /**
   * Args follow CREATE_VIRTUAL_MODEL_ARG_NAMES; list-valued slots are expanded by callSemAPI.
   */
  public static void createVirtualModel(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing createRestVirtualModel args=["+Arrays.toString(args)+"]");
    callSemAPI(conn,"sem_apis.create_virtual_model",args,CREATE_VIRTUAL_MODEL_ARG_NAMES,CREATE_VIRTUAL_MODEL_ARG_TYPES, rdfLogger);
    rdfLogger.trace("Finished executing createRestVirtualModel");
  } 
  
  /**
   * Args follow CREATE_NETWORK_ARG_NAMES; a null tablespace or options value is left out of the
   * call.
   */
  public static void createNetwork(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing createRestNetwork args=["+Arrays.toString(args)+"]");
    callSemAPI(conn,"sem_apis.create_sem_network",args,CREATE_NETWORK_ARG_NAMES,CREATE_NETWORK_ARG_TYPES, rdfLogger);
    rdfLogger.trace("Finished executing createRestNetwork");
  } 
  
  /**
   * Args follow DELETE_VIRTUAL_MODEL_ARG_NAMES: name, options, network owner, network name.
   */
  public static void dropVirtualModel(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing dropRestVirtualModel args=["+Arrays.toString(args)+"]");
    callSemAPI(conn,"sem_apis.drop_virtual_model",args,DELETE_VIRTUAL_MODEL_ARG_NAMES,DELETE_VIRTUAL_MODEL_ARG_TYPES, rdfLogger);
    rdfLogger.trace("finished executing dropRestVirtualModel");
  } 
  
  /**
   * Args follow CREATE_ENTAILMENT_ARG_NAMES, sixteen slots with the network owner and name last.
   */
  public static void createEntailment(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing createRestEntailment args=["+Arrays.toString(args)+"]");
    callSemAPI(conn,"sem_apis.create_entailment",args,CREATE_ENTAILMENT_ARG_NAMES,CREATE_ENTAILMENT_ARG_TYPES, rdfLogger);
    rdfLogger.trace("Finished executing createRestEntailment");
  } 
  
  /**
   * Args follow DELETE_ENTAILMENT_ARG_NAMES; named_g becomes sem_graphs(...) and dop an integer
   * bind.
   */
  public static void dropEntailment(Connection conn, String[] args, RDFLogger rdfLogger)
    throws SQLException
  {   
    rdfLogger.trace("Executing dropRestEntailment args=["+Arrays.toString(args)+"]");
    callSemAPI(conn,"sem_apis.drop_entailment",args,DELETE_ENTAILMENT_ARG_NAMES,DELETE_ENTAILMENT_ARG_TYPES, rdfLogger);
    rdfLogger.trace("Finished executing dropRestEntailment");
  } 
  
  /**
   * Returns the generated SQL text without running it; no variable map is collected because no
   * result document is built.
   */
  public static String sparqlToSql (Connection conn, String model, String query, 
                                    String[] defaultUris, String[] ngUris, 
                                    String options, String networkOwner,
                                    String networkName, RDFLogger rdfLogger)
                 throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
                        RDFException, TypeException, FilterException
  {
    rdfLogger.trace("Executing restSparqlToSQL");
    String sql = SPARQLClientUtils.sparqlToSql(conn, query, model, options+DEFAULT_QUERY_OPTIONS, defaultUris, ngUris, null, 
                                               networkOwner, networkName, rdfLogger);
    rdfLogger.trace("Finished executing restSparqlToSQL");
    return sql;
  }
    
  /**
   * Throws for virtual models and RDF views; any other model type passes.
   */
  private static void checkReadOnlyModel(RDFModelMetadata modelMdata)
    throws RDFException
  {
    if (MODEL_TYPE_VIRTUAL.equals(modelMdata.modelType))
    {
      throw new RDFException("Updates cannot be applied to virtual models");
    }
    else if (MODEL_TYPE_RDFVIEW.equals(modelMdata.modelType))
    {
        throw new RDFException("Updates cannot be applied to RDF Views");
    }
  }
    
  /**
   * Handles one SPARQL protocol request; when both are given the query wins, and when neither is
   * given nothing happens. The query's empty-result flag is not returned.
   */
  public static void doSparqlProtocol(Connection conn, String model, String query, 
                                      String update, String accept, String[] defaultUris, 
                                      String[] ngUris, String[] usingUris, 
                                      String[] usingNamedUris, String matchModel, 
                                      String matchOptions, String options, 
                                      String networkOwner, String networkName, 
                                      PrintWriter pw, RDFLogger rdfLogger)
                        throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
                               RDFException, TypeException, FilterException, UnsupportedMediaTypeException,
                               InvalidResourceException
  {
    rdfLogger.trace("Executing restSparqlProtocol");
    if (query != null)
    {
      doSparqlQuery(conn, model, query, accept, defaultUris, ngUris, options,
                    networkOwner, networkName, pw, rdfLogger);
    }
    else if (update != null)
    {
      doSparqlUpdate(conn, model, update, matchModel, matchOptions, options, 
                     usingUris, usingNamedUris, networkOwner, networkName, 
                     rdfLogger);
    }
    rdfLogger.trace("Finished executing restSparqlProtocol");
  }
    
  /**
   * Writes all triples of one named graph, or of the whole model when graph is null, as N-Triples;
   * returns whether any triple was written.
   */
  public static boolean getRestGraph(Connection conn, String model, String graph, String accept,
                                     String networkOwner, String networkName, PrintWriter pw, RDFLogger rdfLogger)
                        throws oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException,
                               RDFException, TypeException, FilterException, UnsupportedMediaTypeException,
                               InvalidResourceException
  {
    // If graph is null - Treat as a query to the default graph
    // else Treat as a query to a named graph.
    rdfLogger.trace("Executing getRestGraph");
    boolean nonEmptyResult = false;
    String sparqlQuery;
    if (graph != null)
    {
      // The IRI is checked by checkGraphIri before it is put into the query text, so it cannot
      // close the angle brackets early.
      sparqlQuery = "CONSTRUCT { ?s ?p ?o } WHERE { graph <"+checkGraphIri(graph)+"> { ?s ?p ?o } }";
    }
    else
    {
      sparqlQuery = "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }";
    }
    // A CONSTRUCT query takes doSparqlQuery's triple branch, so accept must be N-Triples, "any" or
    // null.
    nonEmptyResult = doSparqlQuery(conn, model, sparqlQuery, accept, null, null, DEFAULT_GRAPH_QUERY_OPTIONS,
                                   networkOwner, networkName, pw, rdfLogger);
    rdfLogger.trace("Finished executing getRestGraph");
    return nonEmptyResult;
  }
    
  /**
   * Parses N-Triples, Turtle or TriG from graphData into the model's application table through
   * InsertRDFHandler, into graph when it is given.
   */
  public static void loadGraph(Connection conn, String model, String graph, String contentType, InputStream graphData,
                               String networkOwner, String networkName, RDFLogger rdfLogger) 
                        throws oracle.spatial.rdf.server.parser.ttl.ParseException, SQLException,
                               UnsupportedMediaTypeException, RDFException
  {
    rdfLogger.trace("Executing loadRestGraph model=["+ model+"] graph=[" +graph+"] contentType=["+contentType+"]");
    // A null or "any" content type is accepted; the parser is then left to handle the input.
    if (contentType != null && !contentType.equals(MimeType.ANY.getValue()) && !contentType.equals(MimeType.NT.getValue()) &&
        !contentType.equals(MimeType.TTL.getValue()) && !contentType.equals(MimeType.TRIG.getValue()))
    {
      // unsupported parse mime type
      throw new UnsupportedMediaTypeException("Unsupported RDF serialization format. Supported formats: application/n-triples, text/turtle, application/trig");      
    }
    String clnModel = null;
    // The model name is uppercased, trimmed and checked by Util.checkSQLName.
    clnModel = Util.checkSQLName(model.toUpperCase().trim(),25); // No quoting allowed
    String graphName = graph;
    if (graphName != null)
    {
      // The handler receives the graph already wrapped as <iri>, or null for the default graph.
      graphName = "<"+checkGraphIri(graphName)+">";
    }
    
    rdfLogger.trace("clnModel=["+ clnModel+"] graphName=["+ graphName+"]");
    RDFModelMetadata modelMdata= SPARQLClientUtils.populateRDFModelMetadata(conn, clnModel, 
                                                                            networkOwner, networkName, 
                                                                            rdfLogger);
    String modelOwner = modelMdata.modelOwner;
    String tableName = modelMdata.appTabName;
    String columnName = modelMdata.tripleColName;    
    // The read-only check runs after the metadata lookup and before any parsing, so nothing is
    // inserted into a virtual model or view.
    checkReadOnlyModel(modelMdata);
    // The handler is given the owner, application table and triple column from the model metadata,
    // plus the network owner and name.
    InsertRDFHandler ttlH = new InsertRDFHandler(modelOwner,clnModel,tableName,columnName,graphName,conn,"",networkOwner, networkName);
    TtlParser parser = TtlParser.getParser();
    rdfLogger.trace("Parsing graph data");
    boolean saveAutoCommit = conn.getAutoCommit();
    conn.setAutoCommit(false);
    boolean loaded = false;
    try
    {
      parser.parse(graphData,ttlH);
      loaded = true;
    }
    finally
    {
      // Same rule as updateModel: roll back only after a failed parse and only when the caller had
      // auto-commit on.
      if (!loaded && saveAutoCommit)
      {
        try
        {
          conn.rollback();
        }
        catch (SQLException ex) { rdfLogger.trace("Exception found rolling back:"+ex.getMessage());}
      }
      conn.setAutoCommit(saveAutoCommit);
    }
    rdfLogger.trace("Finished executing loadRestGraph");
  }
  
  /**
   * Drops a named graph, or the default graph when graph is null, only if it holds at least one
   * triple; returns whether it did.
   */
  public static boolean dropGraph (Connection conn, String model, String graph, String networkOwner, String networkName, RDFLogger rdfLogger)
                throws  oracle.spatial.rdf.server.parser.sparql.ParseException, SQLException, RDFException, TypeException, FilterException, 
                        UnsupportedMediaTypeException, InvalidResourceException
  {
    // Check if graph/default exists
    // Do drop if it exists
    rdfLogger.trace("Executing dropRestGraph model=["+ model+"] graph=["+ graph+"]");
    boolean graphExists = false;
    
    String graphExistsQuery = "";
    // LIMIT 1 stops the existence test at the first matching triple.
    if (graph != null)
      graphExistsQuery = "SELECT (1 AS ?x) WHERE { GRAPH <"+ checkGraphIri(graph) +"> { ?s ?p ?o } } LIMIT 1";
    else
      graphExistsQuery = "SELECT (1 AS ?x) WHERE { ?s ?p ?o } LIMIT 1";
    
    // The result document is written to a throwaway writer; only the boolean return value is used.
    PrintWriter pw = new PrintWriter(new StringWriter());
    // Use boolean return value
    graphExists = doSparqlQuery(conn, model, graphExistsQuery, MimeType.SPARQL_JSON.getValue(), null, null,
                                DEFAULT_GRAPH_QUERY_OPTIONS, networkOwner, networkName, pw, rdfLogger);
    
    // Drop graph/default if it exists
    if (graphExists)
    {
      // The plain DROP form is used here because existence was just confirmed.
      String updateStmt = "";
      if (graph != null)
        updateStmt = "DROP GRAPH <"+ checkGraphIri(graph) +">";
      else
        updateStmt = "DROP DEFAULT";
      
      // Null match model and options: the update touches only the named model.
      updateModel (conn, updateStmt, model, null, null, null, 
                   null, null, networkOwner, networkName, rdfLogger);
    }
    rdfLogger.trace("Finished executing dropRestGraph");
    return graphExists;
  }
  
  /**
   * Replaces a graph's contents: a silent drop, which succeeds even when the graph is absent, then
   * a load of the new data.
   */
  public static void replaceGraph (Connection conn, String model, String graph, String contentType, InputStream graphData, String networkOwner, String networkName, RDFLogger rdfLogger)
                throws oracle.spatial.rdf.server.parser.sparql.ParseException, oracle.spatial.rdf.server.parser.ttl.ParseException, SQLException, 
                       RDFException, TypeException, FilterException, UnsupportedMediaTypeException 
  {
    // Drop graph
    // Reinsert triples
    rdfLogger.trace("Executing replaceRestGraph model=["+ model+"] graph=[" +graph+"] contentType=["+contentType+"]");
    String updateStmt = "";
    // The IRI check runs here and again inside loadGraph, so a bad IRI fails before anything is
    // dropped.
    if (graph != null)
      updateStmt = "DROP SILENT GRAPH <"+ checkGraphIri(graph) +">";
    else
      updateStmt = "DROP SILENT DEFAULT";
    
    // With auto-commit on, restoring it at the end of updateModel commits the drop before the load
    // starts, so the two steps are separate units of work.
    updateModel (conn, updateStmt, model, null, null, null,
                 null, null, networkOwner, networkName, rdfLogger);
      
    loadGraph (conn, model, graph, contentType, graphData, networkOwner, networkName, rdfLogger);
    rdfLogger.trace("Finished executing replaceRestGraph");
  }
  
  /**
   * Full-string match against ABSOLUTE_URI_PATTERN; a null uri throws from the matcher.
   */
  public static boolean isAbsoluteUri (String uri)
  {
    return ABSOLUTE_URI_PATTERN.matcher(uri).matches();
  }

  // Accepts only characters allowed inside a SPARQL/Turtle IRIREF.
  private static String checkGraphIri(String graph)
    throws RDFException
  {
    for (int i = 0; i < graph.length(); i++)
    {
      char c = graph.charAt(i);
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0)
      {
        throw new RDFException("Invalid graph IRI");
      }
    }
    return graph;
  }
  private static String escSpecialCharsInTerm(String rdfTerm)
  {
    if(rdfTerm.indexOf('"')>=0)
    {
      int begDqIdx = rdfTerm.indexOf('"');//First double quote
      int endDqIdx = rdfTerm.lastIndexOf('"');//last double quote
      String termStart = rdfTerm.substring(0, begDqIdx+1);
      String termMid = rdfTerm.substring(begDqIdx+1, endDqIdx);
      String termEnd = rdfTerm.substring(endDqIdx);
      return termStart+QueryUtils.escapeSpecialChars(termMid)+termEnd;
    }
    else
    {
      return rdfTerm;
    }
  }
}
