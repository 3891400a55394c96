package oracle.analysis.oav;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.analysis.jdbc.JDBCAnalyzer;
import oracle.analysis.relational.HierAndLevel;
import oracle.analysis.relational.SchemaBrowse;
import oracle.analysis.relational.TupleManager;
import oracle.schema.analysis.core.AutoCubeBuild;
import oracle.schema.analysis.core.AutoCubeData;
import oracle.schema.analysis.core.AutoCubeDim;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.JoinString;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

public class OavCreator
{
  // This is the suffix we add to the name of the time expansion view
  private static final String _EXPAND = "_EXPAND";

  // The suffix we add to all new generated attributes - just to be unique
  private static final String ATTR_SUFFIX = "_ATTR";

  private AutoCubeData autoCubeData;
  private SchemaBrowse schemaBrowse;
  private Schema queryAnalysisSchema;
  private List<String> sourcesTableList;
  private String[] joins;
  private ArrayList<String> usedHierarchyNames;
  private HashMap<String, OavApexHierarchy> tableDotColToOavApexHier = new HashMap<>();
  private ArrayList<String> aliasColumns = new ArrayList<>();
  private String plsqlProducerVersion;
  private String javaProducerVersion;

  // this hash table maps all columns used in hierarchies to the
  // hierarchy-level they are used in
  private HashMap<String, HierAndLevel> tableDotColToHierLevelMap = new HashMap<>();

  // this will hold the combination of hierarchy-level used for every query hash
  HashMap<Integer, OavApexCacheTuple> caches = new HashMap<>();

  // view holding expanded time columns
  private OavApexView hierSourceView = null;
  private String hierSourceViewSourceName = "";
  // configuration option to expand time dimensions (default false)
  private boolean expandTimeDimensions = false;

  private String projectName;

  // hier types
  private final String HIER_TYPE_STANDARD = "STANDARD";
  private final String HIER_TYPE_TIME = "TIME";
  private String hierType;
  private HashMap<String, String> dimGenColNameToColType;

  private TupleManager tupleManager = new TupleManager();

  /**
   * Only autoCubeData is set here; schemaBrowse, joins, the query-analysis schema and the producer
   * versions stay null.
   */
  public OavCreator(AutoCubeBuild autoCubeBuild)
  {
    this.autoCubeData = autoCubeBuild.autoCubeData;
  }

  public OavCreator(JDBCAnalyzer jdbcAnalyzer)
  {
    this.autoCubeData = jdbcAnalyzer.getAutoCubeData();
    this.schemaBrowse = jdbcAnalyzer.getSchemaBrowse();
    this.joins = jdbcAnalyzer.getFactDimJoins();
    this.plsqlProducerVersion = jdbcAnalyzer.getPlSqlProducerVersion();
    this.queryAnalysisSchema = jdbcAnalyzer.getSchema();
    this.javaProducerVersion = jdbcAnalyzer.getJavaProducerVersion();
    
    this.expandTimeDimensions = jdbcAnalyzer.getConfig().isExpandTimeDimensions();
  }

  /**
   * Joins the elements with commas and no trailing comma; an empty list gives an empty string,
   * which processJsonDim treats as no extra attributes.
   */
  private String getCommaListStringFromArrayList(ArrayList<String> lst)
  {
    StringBuilder sb = new StringBuilder();

    for (String elem : lst)
    {
      sb.append(elem + ",");
    }
    if (lst.size() > 0)
    {
      sb.setLength(sb.length() - 1); // remove the last comma
    }

    return (sb.toString());
  }

  /**
   * Fills the three output collections for one generation list. keyColumnsStartWithBase gets the
   * header name of each generation column in list order, stopping at the first 0 entry.
   * attribsOfLevel maps that name to a comma list of the columns whose chain ends at it, leaving
   * out columns recorded as its alias. aliasesOfColumn maps a column name to the header names of
   * all columns whose wasAlias entry points at it. Index 0 of the arrays is never read.
   */
  private void getKeyColumnsOfDim(int attribute[],
                                  int wasAlias[],
                                  ArrayList<Integer> dimGenColumns,
                                  ArrayList<String> headerText,
                                  ArrayList<String> colNames,
                                  ArrayList<String> keyColumnsStartWithBase,
                                  HashMap<String, String> attribsOfLevel,
                                  HashMap<String, ArrayList<String>> aliasesOfColumn)
  {
    int nf = attribute.length;

    for (int currGenNum = 0; currGenNum < dimGenColumns.size(); currGenNum++)
    {
      if (dimGenColumns.get(currGenNum) == 0)
      {
        break; // we reached 0 in dim gen list - so its over
      }

      String baseColOfGen = headerText.get(dimGenColumns.get(currGenNum));
      keyColumnsStartWithBase.add(baseColOfGen);

      ArrayList<String> attribsOfCurrCol = new ArrayList<>();
      // A column counts as an attribute of this generation when its chain root is the generation
      // column and it is not an alias of that column.
      for (int currAttribNum = 1; currAttribNum < nf; currAttribNum++)
      {
        if ((getfirstColumnInChain(attribute, currAttribNum) == dimGenColumns.get(currGenNum)) && (wasAlias[currAttribNum] != dimGenColumns.get(currGenNum)))
        {
          attribsOfCurrCol.add(colNames.get(currAttribNum));
        }
      }

      attribsOfLevel.put(baseColOfGen, getCommaListStringFromArrayList(attribsOfCurrCol));
    }

    // build hash that holds logical column numbers as keys and list of columnholds
    // of values. This is used for ALTERNATE KEYS, in case a logical column has
    // more than one column as alias
    //
    // scan wasAlias
    // if wasAlias[x]>0 then mark x at the list of logical column wasAlias[x]
    HashMap<Integer, ArrayList<Integer>> colIdToAliasesIdHash = new HashMap<>();
    // Keys 1..nf-1 are created up front, so every positive wasAlias value must fall in that range
    // for the lookup below to find a list.
    for (int col = 1; col < nf; col++)
    {
      colIdToAliasesIdHash.put(col, new ArrayList<Integer>());
    }

    for (int currAliasNum = 1; currAliasNum < nf; currAliasNum++)
    {
      int col = wasAlias[currAliasNum];
      if (col > 0) // verify that it was an alias
      {
        colIdToAliasesIdHash.get(col).add(currAliasNum);
      }
    }

    // now walk the hash and convert each array-list to
    // array list with alias column names
    for (int col : colIdToAliasesIdHash.keySet())
    {
      ArrayList<String> aliasNames = new ArrayList<>();
      for (int alias : colIdToAliasesIdHash.get(col))
      {
        String aliasName = headerText.get(alias);
        aliasNames.add(aliasName);
      }
      String colName = headerText.get(col);
      // Columns without aliases get no entry, so callers test for absence rather than for an empty
      // list.
      if (!aliasNames.isEmpty())
      {
        aliasesOfColumn.put(colName, aliasNames);
      }
    }
  }

  /**
   * Follows the parent links in attribute[] from index until it reaches a column whose entry is
   * not positive, and returns that column. For example attribute[5]=3, attribute[3]=2,
   * attribute[2]=-1 gives 2. A start column whose entry is 0 returns 0. A chain longer than
   * autoCubeData.nf steps is taken as a cycle, logged, and also returns 0.
   */
  private int getfirstColumnInChain(int attribute[], int index)
  {
    // start with index, go until you find a non positive attribute
    int value = index;
    int nonFailCounter = autoCubeData.nf;
    if (attribute[value] == 0)
    {
      return 0;
    }
    else
    {
      while (attribute[value] > 0)
      {
        value = attribute[value];
        if (--nonFailCounter < 0)
        {
          AnalysisLogger.log("problem detecting attributes of generation for AVJson. checking column index " + index + " on dim " + autoCubeData.getTableName());
          return 0;
        }
      }
    }
    return value;
  }

  public String getJson(String projectName, String projectCaption, String projectDescription, String projectCode) throws Exception
  {
    AnalysisLogger.log("Generating JSON:");
    String json = createJson(projectName, projectCaption, projectDescription, projectCode);
    return json;
  }

  /**
   * Order matters here. createAnalyticViews builds the hierarchies first, which creates
   * sourcesTableList, fills the hierarchy-level map, registers table levels with the tuple manager
   * and may create the time expansion view. createJsonSources and prepareCacheMap both read that
   * state, so they must run after it.
   */
  private String createJson(String projectName, String projectCaption, String projectDescription, String projectCode) throws Exception
  {
    // Only the stored name has spaces replaced. The root object below still gets the name as
    // passed, while the analytic view name and the expansion view name derive from the stored one.
    this.projectName = projectName.replace(" ", "_"); // make sure no spaces in name
    OavApex oavApex = new OavApex();
    // create the basic structure first
    // root object
    oavApex.setName(projectName);
    oavApex.setCaption(projectCaption);
    oavApex.setDescription(projectDescription);
    oavApex.setAvjson(createAVJSON());
    oavApex.setProject_code(projectCode);
    oavApex.setAvExtensions(createAvExtensions()); // create extensions
    OavApexAnalyticView analyticViews=createAnalyticViews(projectCaption, projectDescription, projectCode);
    oavApex.setAnalyticViews(analyticViews);  
    
    oavApex.setSources(createJsonSources());
    
    debugPrintTableDotColToHierLevelMap();
    prepareCacheMap();
    // The merged map replaces caches and then replaces the empty cache list that
    // createAnalyticViews put on the analytic views.
    caches = tupleManager.fixSimilarTuplesToUseLowestLevelCombinations(caches);
    oavApex.getAnalyticViews().setCaches(tupleManager.extractListOfCaches(caches));
    debugPrintCacheMap();

    // now process to handle joins: create composites and handle exotic join sources
    OavPostProcessor postProcessor=new OavPostProcessor(oavApex);
    oavApex=postProcessor.processForComposite(autoCubeData);
    
    // print it with jackson
    String json = getJacksonJson(oavApex);
    return (json);
  }

  private List<OavApexAvExtension> createAvExtensions()
  {
    // Both extension values can be overridden through PropEnv. The defaults are DISABLED for the
    // query transform and ENABLED for the aggregate cache, while transparency views are always
    // ENABLED.
    String AV_BASETABLE_QUERY_TRANSFORM = PropEnv.getPropEnv("AV_BASETABLE_QUERY_TRANSFORM", "DISABLED");
    String AV_AUTONOMOUS_AGGREGATE_CACHE = PropEnv.getPropEnv("AV_AUTONOMOUS_AGGREGATE_CACHE", "ENABLED");
    List<OavApexAvExtension> extensions = new ArrayList<>();
    OavApexAvExtension cache=new OavApexAvExtension();
    OavApexAvExtension rerouteQueries=new OavApexAvExtension();
    OavApexAvExtension transparencyViews=new OavApexAvExtension();
    cache.setName("AV_AUTONOMOUS_AGGREGATE_CACHE");
    cache.setValue(AV_AUTONOMOUS_AGGREGATE_CACHE);
    rerouteQueries.setName("AV_BASETABLE_QUERY_TRANSFORM");
    rerouteQueries.setValue(AV_BASETABLE_QUERY_TRANSFORM);
    transparencyViews.setName("AV_TRANSPARENCY_VIEWS");
    transparencyViews.setValue("ENABLED");
    extensions.add(cache);
    extensions.add(rerouteQueries);
    extensions.add(transparencyViews);  
    return extensions;
  }

  protected String getJacksonJson(OavApex oavApex)
  {
    String json = "";
    try
    {
      AnalysisLogger.log("Using Jackson serialization");
      ObjectMapper mapper = new ObjectMapper();
      // Sorting properties keeps the output order independent of field declaration order in the
      // model classes.
      mapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
      json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(oavApex);
    }
    catch (Exception x)
    {
      // Serialization failures are logged and swallowed, so callers receive an empty string
      // instead of an exception.
      AnalysisLogger.log("Problem with JSON generation: " + x.getMessage());

    }
    return (json);
  }

  protected final String ENV_UNITESTS = "ANALYSIS_UNITESTING";

  private OavApexAvJson createAVJSON()
  {
    OavApexAvJson avjson = new OavApexAvJson();
    avjson.setJsonversion("2");
    avjson.setProducer("Auto AV");
    avjson.setProducerVersion(javaProducerVersion);
    // The PL/SQL producer version is left unset when the analyzer reports none.
    if (plsqlProducerVersion!=null)
      avjson.setPlsqlProducerVersion(plsqlProducerVersion);
    return avjson;
  }

  private List<OavApexSource> createJsonSources()
  {
    List<OavApexSource> sources=new ArrayList<>();
        
    for (String sourceTable:sourcesTableList)
    {
      OavApexSource source=new OavApexSource();
      source.setOwner(schemaBrowse.data.schema);
      String sourceName=SQLOperations.removeDoubleQuoteForPrepareStatement(sourceTable);
      source.setSource(sourceName);
      // check if the hierSourceView exists
      if (sourceName.equals(hierSourceViewSourceName))
      {
        // At most one source carries the expansion view: the one whose name matches the source of
        // the first expanded hierarchy.
        source.setView(hierSourceView);
      }
      
      sources.add(source);
    }
    return sources;
  }
  
  private OavApexAnalyticView createAnalyticViews(String projectCaption, String projectDescription, String projectCode) throws Exception
  {
    OavApexAnalyticView aViews=new OavApexAnalyticView();
    // The suffix is skipped when "_AV" appears anywhere in the name, e.g. "SALES" becomes
    // "SALES_AV" but "MY_AVG" stays as it is.
    String newProjectName=(projectName.contains("_AV")?projectName:projectName+"_AV");
    aViews.setAnalyticViewName(newProjectName);
    aViews.setHierarchies(createHierarchies());
    aViews.setMeasures(createMeasures());
    aViews.setJoins(createJoinList());
    aViews.setCaches(createJsonCaches());
    
    return aViews;
  }

  private List<OavApexCacheTuple> createJsonCaches()
  {
    List<OavApexCacheTuple> caches = new ArrayList<>();
    return caches;
  }

  /**
   * Each raw join may hold several conditions joined by the literal lowercase " and "; each
   * condition becomes its own join entry, with duplicates dropped. A null joins array gives an
   * empty list.
   */
  private List<OavApexJoin> createJoinList() throws Exception
  {
    List<OavApexJoin> joinList = new ArrayList<>();
    if (joins != null)
    {
      for (String rawJoin : joins)
      {
        if (rawJoin.contains(" and "))
        {
          String[] compositeJoins = rawJoin.split(" and ");
          for (String internalJoin : compositeJoins)
          {
            OavApexJoin apexJoin = convertRawJoinToApexJoin(internalJoin);
            addToListIfDoesntExist(apexJoin, joinList);
          }
        }
        else
        {
          OavApexJoin apexJoin = convertRawJoinToApexJoin(rawJoin);
          addToListIfDoesntExist(apexJoin, joinList);
        }
      }
    }
    return joinList;
  }
  
  /**
   * Linear scan, so the first of any equal joins is kept and list order follows first appearance.
   */
  private void addToListIfDoesntExist(OavApexJoin newJoin, List<OavApexJoin> existingJoinList)
  {
    for (OavApexJoin currJoin : existingJoinList)
    {
      if (newJoin.isSameAs(currJoin))
      {
        return;
      }
    }
    existingJoinList.add(newJoin);
  }
  

  /**
   * The left side of the equality is taken as the fact source and key, the right side as the
   * hierarchy source and key. Both tables are qualified with the schema owner and stripped of
   * double quotes.
   */
  private OavApexJoin convertRawJoinToApexJoin(String rawJoin) throws Exception
  {
    if (!rawJoin.contains("="))
    {
      throw new Exception("Error: Analysis join not in correct format, expected '=' sign not found");
    }
    OavApexJoin join = new OavApexJoin();
    join.setFactSource(schemaBrowse.data.schema + "." + SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable1(rawJoin)));
    join.setFactKeyColumn(SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn1(rawJoin)));
    join.setHierarchySource(schemaBrowse.data.schema + "." + SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getTable2(rawJoin)));
    join.setHierarchyKeyColumn(SQLOperations.removeDoubleQuoteForPrepareStatement(JoinString.getColumn2(rawJoin)));

    return join;
  }

  /**
   * Every flagged column becomes a SUM measure named after its column, scanning column indexes
   * 1..nf inclusive. sourcesTableList must already exist, so createHierarchies has to run first.
   * The fact table is appended only if an inline dimension did not add it already.
   */
  private List<OavApexMeasure> createMeasures()
  {
    List<OavApexMeasure> measureList = new ArrayList<>();

    // remove double quotations for create json
    // if table/column name exist with quotations
    String factTable = SQLOperations.removeDoubleQuoteForPrepareStatement(autoCubeData.getTableName());
    for (int i = 1; i <= autoCubeData.nf; i++)
    {
      if (autoCubeData.measure[i] == true)
      {
        String meas = SQLOperations.removeDoubleQuoteForPrepareStatement(autoCubeData.getDimensionColName(i));
        OavApexMeasure measure=new OavApexMeasure();
        measure.setMeasureName(meas);
        measure.setSourceColumn(meas);
        measure.setOwner(schemaBrowse.data.schema);
        measure.setSource(factTable);
        measure.setAggregateBy("SUM");  
        addClassificationToMeasure(measure);
        measureList.add(measure);
      }
    }
    if (!sourcesTableList.contains(factTable))
    {
      sourcesTableList.add(factTable);
    }
    return (measureList);
  }

  /**
   * Resets sourcesTableList and usedHierarchyNames, then builds hierarchies for dimensions
   * 1..dimcnt. Dimension 0 is never processed, and dimensions with no generation columns are
   * skipped.
   */
  private List<OavApexHierarchy> createHierarchies()
  {
    AutoCubeDim acd = null;
    List<OavApexHierarchy> hiers = new ArrayList<>();
    sourcesTableList = new ArrayList<>();
    ArrayList<AutoCubeDim> backendDims = autoCubeData.autoCubeDimList;
    if (backendDims == null)
    {
      backendDims = generateFactDims();
    }

    usedHierarchyNames = new ArrayList<>();

    List<OavApexHierarchy> newHiers = null;

    // iterate on dims
    for (int dimId = 1; dimId <= autoCubeData.dimcnt; dimId++)
    {
      ArrayList<Integer> dimGenColumns = autoCubeData.dimGenColumns.get(dimId);

      // If the Dimension have no GeneratedColumns - skip to the next dimension
      if (dimGenColumns == null || dimGenColumns.size() == 0)
      {
        continue;
      }

      // (generations are build from generation number 1 to last generation)
      int baseColumnId = autoCubeData.dimbase[dimId];

      int topColumnId = dimGenColumns.get(dimGenColumns.size() - 1);

      String dimName = this.autoCubeData.getDimensionName(dimId);
      String tableName = this.autoCubeData.getTableName();
      String topColumnName = autoCubeData.headerText.get(topColumnId);
      // The dimension is looked up by its base column; a match means it comes from a separate
      // dimension table, and duplicate dimension tables produce no hierarchies.
      acd = autoCubeData.findExternalDim(baseColumnId);
      // Create hierarchies
      newHiers = null;
      // hierType is an instance field read inside processJsonDim, so it must be reset here before
      // each dimension.
      hierType = HIER_TYPE_STANDARD;

      if (acd != null) // Dimension comes from a dimension table
      {
        if (!acd.isDuplicateDim())
        {
          // if this is a time dimension, get the column name and column type for joins
          dimGenColNameToColType = new HashMap<>();
          // A date dimension is typed as TIME only when it has more than one generation list.
          // Level types come from the columns of generation list 1, and levels not found there get
          // a null type.
          if ((acd.getAutoCubeDateDim() != null) && (acd.dimGenColumns.size() > 1))
          {
            hierType = HIER_TYPE_TIME;
            // for date dimension, assume that in Hier level 2 all of the columns are relevant to time
            ArrayList<String> dimColNames = acd.headerText;
            for (int genId : acd.dimGenColumns.get(1))
            {
              dimGenColNameToColType.put(dimColNames.get(genId), acd.getStringOAVTypeOfDateDimColumn(genId));
            }
          }
          newHiers = processJsonDim(acd, sourcesTableList);
        }
      }
      else
      { // Dimension is inline to FACT table
        ArrayList<String> alternateList = new ArrayList<>();
        alternateList.add(topColumnName);
        Map<String, Boolean> colContainsNulls = getListOfNullColumns(autoCubeData);

        // Expansion applies only when the configuration flag is on and the base column qualifies.
        boolean timeExpand=(expandTimeDimensions==false)?false:autoCubeData.isTimeExpandColumn(baseColumnId);
        
        newHiers = processJsonDim(tableName, dimName, autoCubeData.attribute, autoCubeData.wasAlias, dimGenColumns, autoCubeData.headerText, autoCubeData.colNames, sourcesTableList, alternateList, null, colContainsNulls, false, timeExpand, false, null);
        if (newHiers!=null && timeExpand==true)
          fixTimeExpansion(newHiers);        
      }
      if (newHiers != null)
      {
        hiers.addAll(newHiers);
      }
    }

    return (hiers);
  }
  
  /**
   * Turns the single level of an expanded hierarchy into DAY, MONTH and YEAR levels fed from one
   * shared view named projectName + "_EXPAND". Any other shape is reported on stdout and left
   * unchanged.
   */
  private void fixTimeExpansion(List<OavApexHierarchy> newHiers)
  {
    // time expansion is only supported for a single hierarchy with a single level
    if (newHiers.size()==1 && newHiers.get(0).getLevelsDetails().getHierLevels().size()==1)
    {
      // use first hier level
      for (OavApexHierarchy hier:newHiers)
      {
        String viewName=this.projectName+_EXPAND;
        // The view is created once, taking its source from the first expanded hierarchy; later
        // expanded hierarchies only add columns to it.
        if (hierSourceView==null) // check if the view exit
        {
          hierSourceView=new OavApexView();
          hierSourceViewSourceName=hier.getSource();
          hierSourceView.setViewOwner(schemaBrowse.data.schema); // the hier sources and view source should be the same
          // set view name
          hierSourceView.setViewName(viewName);
          hierSourceView.setColumns(new ArrayList<OavApexViewColumn>());
        }
        OavApexViewColumn viewCol =new OavApexViewColumn();
        viewCol.setExpansion(new ArrayList<OavApexViewExpansion>());
        OavApexHierLevel hierOrigLevel= hier.getLevelsDetails().getHierLevels().get(0);
        
        // create 2 additional hier levels from that
        OavApexHierLevel hierYearLevel=new OavApexHierLevel(hierOrigLevel);
        OavApexHierLevel hierMonthLevel=new OavApexHierLevel(hierOrigLevel);
        // For an inline dimension the hierarchy name is its last level column, so with one level
        // it also names the column the view expands.
        String origHierSourceColName=hier.getHierName();
        // fix the 3 levels hier (day/month/year)
        //fixDay
        convertExpandedTimeLevel(hierOrigLevel, "DAY", "DD-MON-YYYY", viewCol, viewName);
        // month
        convertExpandedTimeLevel(hierMonthLevel, "MONTH", "MON-YYYY", viewCol, viewName);        
        //fix year
        convertExpandedTimeLevel(hierYearLevel, "YEAR", "YYYY", viewCol, viewName);               
                
        // The level list ends up ordered YEAR, MONTH, DAY.
        hier.getLevelsDetails().getHierLevels().add(0, hierMonthLevel);
        hier.getLevelsDetails().getHierLevels().add(0, hierYearLevel);
        
        // set source column of hierarchy to be the column in view
        viewCol.setSourceColumn(origHierSourceColName);
        hierSourceView.getColumns().add(viewCol);
      }
    }
    else
    {
      System.out.println("ERROR: Time expansion heirarchy analysis should only contain one hierarchy and one level");
    }
  }

  /**
   * Renames the level with the element suffix and points its key, sort, name, description and
   * caption at a new attribute. For example, level "ORDER_DATE" with "MONTH" becomes
   * "ORDER_DATE_MONTH", keyed by "ORDER_DATE_MONTH_ATTR" and read from the view with format
   * MON-YYYY. Requires a key attribute list and a first attribute with CAPTION and DESCRIPTION
   * classifications, as createLevelAttrDetails builds. Only the first attribute is rewired; the
   * others still read the base table.
   */
  private void convertExpandedTimeLevel(OavApexHierLevel hierLevel, String expandedElement, String format, OavApexViewColumn viewCol, String viewName)
  {
    // set level name to be level name with expanded suffix
    String levelName=hierLevel.getLevelName();
    String levelFullName=levelName+"_"+expandedElement;
    hierLevel.setLevelName(SQLOperations.removeDoubleQuoteForPrepareStatement(levelFullName));
        
    // add expansion to view
    OavApexViewExpansion expansion=new OavApexViewExpansion();
    expansion.setFormat(format);
    expansion.setName(levelFullName);
    viewCol.getExpansion().add(expansion);
    // set hier level to be the new expanded element
    // attribute name is the source column with attr suffix
    // (date format)
    String attrName=levelFullName+ATTR_SUFFIX;
    hierLevel.setSortColumn(attrName);
    hierLevel.setMemberNameColumn(attrName);
    hierLevel.setMemberDescriptionColumn(attrName);
    hierLevel.setMemberCaptionColumn(attrName);
    hierLevel.getLevelKeyAttribute().remove(0);
    hierLevel.getLevelKeyAttribute().add(attrName);       
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setSource(viewName); // set source to view
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setSourceColumn(levelFullName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).setAttrName(attrName);
    // now change attribute classifications to point to the new attr
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).getClassifications().get(0).setValue(attrName);
    hierLevel.getLevelAttrsDetails().getHierLevelAttributes().get(0).getClassifications().get(1).setValue(attrName);
  }

  private ArrayList<AutoCubeDim> generateFactDims()
  {
    ArrayList<AutoCubeDim> factDims = new ArrayList<>();
    int dimNumber = 0;
    // Skip first dim (measures)
    for (ArrayList<Integer> dimGenerations : autoCubeData.dimGenColumns)
    {
      if ((++dimNumber == 1) || (dimGenerations.size() == 0))
      {
        continue;
      }
      AutoCubeDim dim = new AutoCubeDim();
      dim.setTableName(autoCubeData.getTableName());
      dim.headerText = autoCubeData.headerText;
      dim.dimGenColumns = new ArrayList<>();
      dim.dimGenColumns.add(new ArrayList<Integer>());
      dim.dimGenColumns.add(dimGenerations);
      dim.attribute = autoCubeData.attribute;
      dim.dimName = autoCubeData.headerText.get(dimGenerations.get(0));// Create dummy dim name
      factDims.add(dim);
    }
    return (factDims);
  }

  private List<OavApexHierarchy> processJsonDim(AutoCubeDim acd, List<String> sourcesList)
  {
    ArrayList<String> alternateList = null;
    // collect the dimension key and its alternates when the dimension has a foreign key column
    if (acd.FKColumnNumber[0] > 0)
    {
      String joinStr = acd.getDimJoin();
      int fKId = schemaBrowse.data.findFKId(acd.getDimJoin());
      // Get the dim table name and key name
      String dimTable = JoinString.getTable2(joinStr);
      String dimKey = JoinString.getColumn2(joinStr);

      // Set keys
      if (fKId >= 0)
      {
        alternateList = new ArrayList<>();
        alternateList.add(SQLOperations.removeDoubleQuoteForPrepareStatement(dimKey));
        if ((schemaBrowse.data.fk[fKId].getAlternateList() != null))
        {

          // search for other joins that has between fact and same dimension
          // this means look for dimension table at the fc side of alternate
          // key of the foreign key
          for (String alternate : schemaBrowse.data.fk[fKId].getAlternateList())
          {
            if (alternate.endsWith("." + dimTable))
            {
              String columnName = alternate.substring(0, alternate.indexOf("."));
              columnName = SQLOperations.removeDoubleQuoteForPrepareStatement(columnName);
              if (!alternateList.contains(columnName))
              {
                alternateList.add(columnName);
              }
            }
          }
        }
      }
    }

    List<OavApexHierarchy> allHiers = new ArrayList<>();

    // Generation list 0 is not turned into a hierarchy. Suggested names are numbered from the top
    // member name, e.g. "_H1" for list 1.
    for (int i = 1; i < acd.dimGenColumns.size(); i++)
    {
      // suggested hierarchy name from essbase suggestion
      String suggestedHierName = (acd.essbaseTopDimensionMemberName == null ? null : acd.essbaseTopDimensionMemberName + "_H" + i);
      Map<String, Boolean> colContainsNulls = getListOfNullColumns(acd);
      List<OavApexHierarchy> currentHiers = processJsonDim(acd.getTableName(), acd.getDimName(), acd.attribute, acd.wasAlias, acd.dimGenColumns.get(i), acd.headerText, acd.colNames, sourcesList, alternateList, suggestedHierName, colContainsNulls, true, false, acd.isCompositeJoin(), acd.getDimJoin());
      if (currentHiers != null)
      {
        allHiers.addAll(currentHiers);
      }
    }

    return (allHiers);
  }

  /**
   * This method is used to scan table columns and to determine if each column
   * contains at least one NULL. Having this information is used later to determine
   * if to create a SKIP HIERARCHY LEVEL OR NOT
   *
   */
  private Map<String, Boolean> getListOfNullColumns(AutoCubeDim acd)
  {
    Map<String, Boolean> colContainsNulls = new HashMap<String, Boolean>();
    for (String colName : acd.headerText)
    {
      // Null or empty header names are left out; lookups for them return null, which
      // processJsonDim treats as a column without nulls.
      if ((colName != null) && (!colName.isEmpty()))
      {
        colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
      }
    }
    return colContainsNulls;
  }
  
  private Map<String,Boolean> getListOfNullColumns(AutoCubeData acd)
  {
      Map<String,Boolean> colContainsNulls =new HashMap<String,Boolean>();
      for (String colName:acd.headerText)
      {
        if(colName!=null && !colName.isEmpty())
          colContainsNulls.put(colName, acd.isColumnWithNulls(colName));
      }
      return colContainsNulls;
  }

  /**
   * Builds at most one hierarchy from one generation list and returns it in a list. Returns null
   * when the list yields no key columns or the chosen hierarchy name is already taken. The table
   * is added to sourcesList and the levels registered with the tuple manager before the name
   * check, so those stay even when null is returned.
   */
  private List<OavApexHierarchy> processJsonDim(String rawTableName, String dimName, int attribute[], int wasAlias[], ArrayList<Integer> dimGenColumns, ArrayList<String> headerText, ArrayList<String> colNames, List<String> sourcesList, ArrayList<String> alternateList, String essbaseSuggestedHierName, Map<String, Boolean> colContainsNulls, boolean dimFromDimTable, boolean expand, boolean isCompositeDim, String dimFactJoinString)
  {
    List<OavApexHierarchy> hiers = new ArrayList<>();

    OavApexHierarchy hier = new OavApexHierarchy();
    String lastLevelName = "";
    hier.setOwner(schemaBrowse.data.schema);
    String tableName = SQLOperations.removeDoubleQuoteForPrepareStatement(rawTableName);
    hier.setSource(tableName);
    if (!sourcesList.contains(tableName))
    {
      sourcesList.add(tableName);
    }
    
    
    OavApexLevelsDetails levelsDetails=new OavApexLevelsDetails();
    hier.setLevelsDetails(levelsDetails);

    List<OavApexHierLevel> hierLevels = new ArrayList<>();
    levelsDetails.setHierLevels(hierLevels);

    ArrayList<String> keyColumnsStartWithBase = new ArrayList<>();

    HashMap<String, String> attribsOfLevel = new HashMap<>();
    HashMap<String, ArrayList<String>> aliasesOfColumn = new HashMap<>(); // column name to its alternates

    getKeyColumnsOfDim(attribute, wasAlias, dimGenColumns, headerText, colNames, keyColumnsStartWithBase, attribsOfLevel, aliasesOfColumn);

    if (keyColumnsStartWithBase.size() == 0)
    {
      return null;
    }

    boolean dimBaseColumnFound = false;
    // Collects level columns base first. hierLevels is reversed after the loop so the top level
    // sits at index 0, while this list keeps the base-first order for the tuple manager.
    ArrayList<String> levelColumnsFromBase = new ArrayList<>();
    for (String hierColumn : keyColumnsStartWithBase)
    {
      if (!dimBaseColumnFound)
      {
        dimBaseColumnFound = true;
      }

      OavApexHierLevel hierLevel = new OavApexHierLevel();
      lastLevelName = hierColumn; // Keep last level

      String levelName = hierColumn;
      hierLevel.setLevelName(SQLOperations.removeDoubleQuoteForPrepareStatement(levelName));
      if (hierType.equals(HIER_TYPE_TIME))
      {
        String levelType = dimGenColNameToColType.get(hierColumn);
        hierLevel.setLevelType(levelType);
      }
      else
      {
        hierLevel.setLevelType(null);
      }

      // A level is marked skippable when its column holds at least one null; columns missing from
      // the map count as having none.
      boolean skipThisLevel = (colContainsNulls.get(hierColumn) == null ? false : colContainsNulls.get(hierColumn));
      hierLevel.setSkipLevel(skipThisLevel);

      List<String> hierColumnList = new ArrayList<String>();
      // The key attribute name must match the name createLevelAttrDetails gives the column, i.e.
      // column + "_ATTR".
      hierColumnList.add(hierColumn + "_ATTR"); // make sure we add it as attribute
      hierLevel.setLevelKeyAttribute(hierColumnList);
      hierLevel.setMemberNameColumn(hierColumn + "_ATTR");//Member Name Column need to be an existing attribut
      hierLevels.add(hierLevel); // add current level to levels list

      OavApexLevelAttrsDetails levelAttrsDetails=new OavApexLevelAttrsDetails();
      List<OavApexHierLevelAttribute> hierLevelAttributes=new ArrayList<>();
      levelAttrsDetails.setHierLevelAttributes(hierLevelAttributes);
      hierLevel.setLevelAttrsDetails(levelAttrsDetails);

      // add alternate keys if exist
      fillAlternateList(tableName, aliasesOfColumn, hierColumn, hierLevel, hierLevelAttributes);

      // Alias attributes, if any, precede this key attribute in the list.
      OavApexHierLevelAttribute hierLevelAttribute = createLevelAttrDetails(hierColumn, tableName); // key
      hierLevelAttributes.add(hierLevelAttribute);

      // add the other attributes of the level
      if ((attribsOfLevel.containsKey(hierColumn)) && (attribsOfLevel.get(hierColumn) != null))
      {
        String attrCommaString = attribsOfLevel.get(hierColumn);
        if ((attrCommaString != null) && (!attrCommaString.isEmpty()))
        {
          String[] attrs = attrCommaString.split(",");
          for (String attr : attrs)
          {
            // if the attribute is also an alternate key alias
            // the alias wins and we wont create an attribute for it
            // otherwise we create standard attribute
            if ((aliasesOfColumn.get(hierColumn) == null) || (!aliasesOfColumn.get(hierColumn).contains(attr)))
            {
              hierLevelAttribute = createLevelAttrDetails(attr, tableName);
              hierLevelAttributes.add(hierLevelAttribute);
            }
          }
        }
      }

      // levels are going from day to year (lower to upper)
      // we collect and add them here so we can use them when building caches
      levelColumnsFromBase.add(hierColumn);
    }

    // mark new hier levels
    tupleManager.addNewTableLevels(tableName, levelColumnsFromBase);

    // We need to reverse hierarchy order to have the top at 0
    Collections.reverse(hierLevels);

    // Set HierName according to essbaseHierName and joins
    String hierName;
    // Dimension tables default to the table name, inline dimensions to the last generation column;
    // a suggested name overrides both.
    if (dimFromDimTable)
    {
      // for dims from dim table, we take essbase suggestion
      // or do the simple case of taking the base table of
      // the dimension
      hierName = (essbaseSuggestedHierName == null ? tableName : essbaseSuggestedHierName);
    }
    else
    {
      // for dims inline with fact, we take essbase suggestion
      // or take last level name
      hierName = (essbaseSuggestedHierName == null ? lastLevelName : essbaseSuggestedHierName);
    }
    // The first hierarchy to claim a name keeps it; a later one with the same name is dropped
    // entirely.
    if (usedHierarchyNames.contains(hierName))
    {
      // generation duplication
      return null;
    }
    else
    {
      usedHierarchyNames.add(hierName);
    }


    hier.setHierName(hierName);
    hier.setHierType(hierType);
    addClassificationToHier(hier);
    
    addHierLevelsToTableColMap(hier);
    hiers.add(hier);
    return hiers;
  }

  /**
   * Maps "table.column" of each level's first attribute to its hierarchy and level; a column
   * reused by a later hierarchy overwrites the earlier entry.
   */
  private void addHierLevelsToTableColMap(OavApexHierarchy hier)
  {
    if (hier.getLevelsDetails() == null)
    {
      return;
    }
    for (OavApexHierLevel level : hier.getLevelsDetails().getHierLevels())
    {
      // table and column are held by the 1st item on the list of attributes
      OavApexHierLevelAttribute levelAttr = level.getLevelAttrsDetails().getHierLevelAttributes().get(0);
      String table = levelAttr.getSource();
      String col = levelAttr.getSourceColumn();
      tableDotColToHierLevelMap.put(table + "." + col, new HierAndLevel(hier.getHierName(), level.getLevelName()));
    }
  }

  /**
   * CAPTION must stay at index 0 and DESCRIPTION at index 1, because convertExpandedTimeLevel
   * rewrites them by position.
   */
  private void addClassificationToLevelAttribute(OavApexHierLevelAttribute hierLevelAttribute)
  {
    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();
    classification1.setName("CAPTION");
    classification1.setValue(hierLevelAttribute.getAttrName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(hierLevelAttribute.getAttrName());
    List<OavApexClassification> classifications = new ArrayList<>();
    classifications.add(classification1);
    classifications.add(classification2);
    hierLevelAttribute.setClassifications(classifications);
  }

  private void addClassificationToHier(OavApexHierarchy hier)
  {
    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();
    classification1.setName("CAPTION");
    classification1.setValue(hier.getHierName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(hier.getHierName());
    List<OavApexClassification> classifications = new ArrayList<>();
    classifications.add(classification1);
    classifications.add(classification2);
    hier.setClassifications(classifications);
  }

  private void addClassificationToMeasure(OavApexMeasure measure)
  {
    OavApexClassification classification0 = new OavApexClassification();
    OavApexClassification classification1 = new OavApexClassification();
    OavApexClassification classification2 = new OavApexClassification();
    // The column type is looked up with the measure column wrapped in double quotes.
    String measureColumnType=schemaBrowse.data.getColumnType(measure.getSource(), SQLOperations.addDoubleQuoteForOracle(measure.getSourceColumn()));

    classification0.setName("AVX_DATA_TYPE");
    classification0.setValue(measureColumnType);
    classification1.setName("CAPTION");
    classification1.setValue(measure.getMeasureName());
    classification2.setName("DESCRIPTION");
    classification2.setValue(measure.getMeasureName());
    List<OavApexClassification> classifications = new ArrayList<>();
    classifications.add(classification0);
    classifications.add(classification1);
    classifications.add(classification2);
    measure.setClassifications(classifications);
  }
  
  /**
   * Alternate key names get the same "_ATTR" suffix as the attributes created for them. Each alias
   * is also recorded as table.alias in aliasColumns, which accumulates across all hierarchies.
   */
  private void fillAlternateList(String tableName, HashMap<String, ArrayList<String>> aliasesOfLevel, String hierColumn, OavApexHierLevel hierLevel, List<OavApexHierLevelAttribute> hierLevelAttributes)
  {
    if ((aliasesOfLevel.containsKey(hierColumn)) && (aliasesOfLevel.get(hierColumn) != null))
    {
      ArrayList<String> levelAlternateKeyAttribute = addUnderscoreAttrSufixToList(aliasesOfLevel.get(hierColumn));
      hierLevel.setLevelAlternateKeyAttribute(levelAlternateKeyAttribute);
      // add alias to attribute list
      OavApexHierLevelAttribute hierLevelAttribute;
      for (String alias : aliasesOfLevel.get(hierColumn))
      {
        aliasColumns.add(tableName + "." + alias); // add to global alias list
        hierLevelAttribute = createLevelAttrDetails(alias, tableName); // alias alt key
        hierLevelAttributes.add(hierLevelAttribute);
      }
    }
  }

  private ArrayList<String> addUnderscoreAttrSufixToList(ArrayList<String> arrayList)
  {
    ArrayList<String> retVal = new ArrayList<String>();
    for (String s : arrayList)
    {
      retVal.add(s + ATTR_SUFFIX);
    }
    return retVal;
  }

  // routine to create details hier attribute, also calling to add classification
  private OavApexHierLevelAttribute createLevelAttrDetails(String alias, String tableName)
  {
    OavApexHierLevelAttribute hierLevelAttribute = new OavApexHierLevelAttribute();
    hierLevelAttribute.setAttrName(alias + ATTR_SUFFIX);
    // Add classification
    addClassificationToLevelAttribute(hierLevelAttribute);
    hierLevelAttribute.setSourceColumn(alias);
    hierLevelAttribute.setOwner(schemaBrowse.data.schema);
    hierLevelAttribute.setSource(tableName);
    return (hierLevelAttribute);
  }

  private void debugPrintTableDotColToHierLevelMap()
  {
    System.out.println("tableDotColToHierLevelMap:");
    int i = 1;
    for (String key : tableDotColToHierLevelMap.keySet())
    {
      HierAndLevel hierLevel = tableDotColToHierLevelMap.get(key);
      System.out.printf("%d) [%s][Hier-Level: %s-%s]\n", i++, key, hierLevel.hierName, hierLevel.levelName);
    }
  }

  /**
   * Builds one cache tuple per query hash from the query-analysis schema, and does nothing when no
   * schema was supplied. The table name is passed as the hierarchy and the column as the level,
   * matching how processJsonDim registered table levels with the tuple manager.
   */
  private void prepareCacheMap()
  {
    System.out.println("\nCreating caches");
    if (queryAnalysisSchema == null)
    {
      return;
    }
    for (Table table : queryAnalysisSchema.getTables())
    {
      for (Column col : table.getColumns())
      {
        if (col.isJoinOnly()) // col is only part in joins and should not be added to caches
        {
          continue;
        }
        for (Integer queryHash : col.getGeneratedByQuery().keySet())
        {
          addToToCacheTuples(table.getName(), col.getName(), queryHash);
        }
      }
    }

    tupleManager.print();
    cleanupCachesFromDuplicates();
  }

  /**
   * this method will remove duplicated cache tuples from final cache list
   */
  private void cleanupCachesFromDuplicates()
  {
    // Entries are re-keyed by their tuple name, which is the query hash string, so keys normally
    // stay the same. A non-numeric name maps to key 0, and a later one at that key replaces it.
    // Which of two equal tuples survives depends on HashMap iteration order.
    HashMap<Integer, OavApexCacheTuple> cachesNew = new HashMap<>();
    for (Integer queryHash : caches.keySet())
    {
      OavApexCacheTuple tuple = caches.get(queryHash);
      if (!tuple.existsInList(cachesNew))
      {
        // if the tuple does not exist on final list add it
        Integer tupleNumber;
        try
        {
          tupleNumber = Integer.valueOf(tuple.getTupleName());
        }
        catch (NumberFormatException e)
        {
          tupleNumber = 0;
        }
        cachesNew.put(tupleNumber, tuple);
      }
    }
    caches = cachesNew;
  }

  /**
   * A query hash gets one entry per table; a second column of the same table replaces the stored
   * one only when the tuple manager finds it lower. Double quotes are stripped only from the level
   * stored in a new entry.
   */
  private void addToToCacheTuples(String hier, String level, Integer queryHash)
  {
    // get tuple associated with query
    OavApexCacheTuple oavApexCacheTuple = caches.get(queryHash);

    // clean name from double qoutes
    String cleanLevel = removeDoubleQuotesIfExist(level);
    OavApexCacheHierLevel oavApexHierLevel = new OavApexCacheHierLevel(hier, cleanLevel);

    if (oavApexCacheTuple == null)
    {
      // no tuple exists in map so add it with same key as query has in query schema)
      ArrayList<OavApexCacheHierLevel> hierLevelList = new ArrayList<>();
      hierLevelList.add(oavApexHierLevel);
      oavApexCacheTuple = new OavApexCacheTuple();

      // set list in tuple
      oavApexCacheTuple.setCacheTuple(queryHash.toString(), hierLevelList);

      // now update the caches map
      caches.put(queryHash, oavApexCacheTuple);

      System.out.println("addToCacheTuples: CREATING NEW TUPLE (" + queryHash + ") and adding to it" + "(hier=" + hier + " level=" + level + ")");

    }
    else // tuple exist so check to replace hierarchy level or to add hierarchy level
    {
      List<OavApexCacheHierLevel> hierLevelList = oavApexCacheTuple.getCacheTuple();
      if (!tupleManager.hierExistsInTuple(hier, hierLevelList))
      {
        // add value to hierarchy list
        hierLevelList.add(oavApexHierLevel);
        System.out.println("addToCacheTuples: ADDING TO EXISTING TUPLE (" + queryHash + ") (hier=" + hier + " level=" + level + ")");
      }
      else // hierExists - intelligently replace hierarchy level if needed
      {
        if (tupleManager.replaceHierLevelIfLowerThanExisting(hier, level, hierLevelList))
        {
          System.out.println("addToCacheTuples: REPLACING IN EXISTING TUPLE (" + queryHash + ") (hier=" + hier + " level=" + level + ")");
          return;
        }
      }
    }
  }

  /**
   * Strips one pair of surrounding double quotes, e.g. "\"ORDER_DATE\"" gives ORDER_DATE; a name
   * quoted on one side only is returned unchanged.
   */
  public static String removeDoubleQuotesIfExist(String level)
  {
    String cleanLevel = level;
    if (cleanLevel.startsWith("\"") && cleanLevel.endsWith("\""))
    {
      cleanLevel = cleanLevel.substring(1, cleanLevel.length() - 1);
    }
    return cleanLevel;
  }

  private void debugPrintCacheMap()
  {
    System.out.println("Cache Map:");
    if ((caches == null) || (caches.entrySet().size() == 0))
    {
      System.out.println("** NO CACHE **");
      return;
    }
    for (Integer queryHash : caches.keySet())
    {
      System.out.println("query hash [" + queryHash + "]");
      OavApexCacheTuple tuple = caches.get(queryHash);
      for (OavApexCacheHierLevel hierLevel : tuple.getCacheTuple())
      {
        System.out.println("   " + hierLevel.getHierName() + "." + hierLevel.getLevelName());
      }
    }
  }

}
