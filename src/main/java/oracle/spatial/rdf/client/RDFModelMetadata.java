/*
 * Plain mutable holder for the metadata of an RDF model and its network: session user and schema,
 * network storage settings, geometry settings, model identity, attached models and rulebases,
 * index, partition, view and path-predecessor details. Callers fill and read the public fields
 * directly; for example, CompiledSPARQL builds bind-value info and the value-table name from them.
 * clone builds a new instance field by field and copies the arrays and the partition map, so the
 * copy can be changed on its own. toString renders every field on its own line for debug logs.
 */
package oracle.spatial.rdf.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An RDF model metadata class for both read 
 * and write purposes.  All of the members are 
 * public for simple map access.
 */
public class RDFModelMetadata
{
  // session metadata
  public String currSchema;
  public String currUser;

  // rdf network metadata
  public String networkOwner;
  /**
   * networkOwner and networkName together give the prefix for network objects; CompiledSPARQL
   * builds the RDF_VALUE$ table name from them.
   */
  public String networkName;
  /**
   * Passed into each OraBindValueInfo that CompiledSPARQL creates, together with modelType,
   * usesIMVC and networkMaxStringSize.
   */
  public String networkStorageForm;
  public String networkTablespace;
  public boolean orderColsPopulated;
  public int networkMaxStringSize;

  // rdf geometry metadata
  public long srid;
  public boolean hasMatSpaIdx;
  public String geoColumn;
  public String geoTolerance;
  public String geoDimension;

  // rdf model metadata
  public String modelName;
  public long modelId;
  public String modelOwner;
  public String modelType;
  public String appTabName;
  public String tripleColName;

  public boolean usesIMVC;
  public boolean usesMV;

  // attached rdf models metadata
  public String[] attachedModelNames;
  public long[] attachedModelIds;

  // attached rulebases metadata
  public String[] attachedRulebases;

  // precomputed index metadata
  public String precompIndexName;

  // partitioned model metadata
  public String idxStatus;
  /**
   * Must be non-null before clone is called, since clone iterates its entries without checking for
   * null.
   */
  public Map<String,List<String>> spmTabColMap;

  // unique and dup views metadata
  public String uniqueViewName;
  public String dupViewName;

  // path predecessor metadata
  public boolean sdoRdfPPExists;
  public boolean sdoRdfPPRangeEnabled;

  /**
   * Does not call Object.clone, so CloneNotSupportedException is declared but never raised here.
   * Strings and primitives are shared by value; only the arrays and the map are copied.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    RDFModelMetadata clone = new RDFModelMetadata();

    // mdata info
    clone.currSchema = currSchema;
    clone.currUser = currUser;

    // rdf graph info
    clone.networkOwner = networkOwner;
    clone.networkName = networkName;
    clone.networkStorageForm = networkStorageForm;
    clone.networkTablespace = networkTablespace;
    clone.orderColsPopulated = orderColsPopulated;
    clone.networkMaxStringSize = networkMaxStringSize;

    // rdf geometry info
    clone.srid = srid;
    clone.hasMatSpaIdx = hasMatSpaIdx;
    clone.geoColumn = geoColumn;
    clone.geoTolerance = geoTolerance;
    clone.geoDimension = geoDimension;

    // rdf model metadata
    clone.modelName = modelName;
    clone.modelId = modelId;
    clone.modelOwner = modelOwner;
    clone.modelType = modelType;
    clone.appTabName = appTabName;
    clone.tripleColName = tripleColName;
    clone.usesIMVC = usesIMVC;
    clone.usesMV = usesMV;

    // attached rdf models metadata
    clone.attachedModelNames = attachedModelNames == null ? new String[0] : Arrays.copyOf(attachedModelNames,attachedModelNames.length);
    clone.attachedModelIds = attachedModelIds == null ? new long[0] : Arrays.copyOf(attachedModelIds,attachedModelIds.length);

    // attached rulebases metadata
    clone.attachedRulebases = attachedRulebases == null ? new String[0] : Arrays.copyOf(attachedRulebases,attachedRulebases.length);

    // precomputed index metadata
    clone.precompIndexName = precompIndexName;

    // partitioned model metadata
    clone.idxStatus = idxStatus;
    // The copy is always a TreeMap, whatever map type the original used, so its keys iterate in
    // sorted order.
    clone.spmTabColMap = new TreeMap<String,List<String>>();
    // Each list is copied into a new ArrayList, so adding to or removing from a list in the clone
    // leaves the original list unchanged; the string elements themselves are shared.
    for(Map.Entry<String,List<String>> entry : spmTabColMap.entrySet())
      clone.spmTabColMap.put(entry.getKey(),new ArrayList<String>((Collection<String>) entry.getValue()));

    // views metadata
    clone.uniqueViewName = uniqueViewName;
    clone.dupViewName = dupViewName;

    // path predecessor metadata
    clone.sdoRdfPPExists = sdoRdfPPExists;
    clone.sdoRdfPPRangeEnabled = sdoRdfPPRangeEnabled;

    return clone;
  }

  /**
   * Writes one field per line with aligned names and each value in brackets. Arrays print through
   * Arrays.toString, so attachedModelIds of {3, 7} shows as attachedModelIds=[[3, 7]] and a null
   * array shows as [null].
   */
  @Override
  public String toString()
  {
    StringBuffer str = new StringBuffer("");

    str.append("RDFModelMetadata:\n");

    // mdata info
    str.append("            currSchema=[" + this.currSchema + "]\n");
    str.append("              currUser=[" + this.currUser + "]\n");

    // rdf graph info
    str.append("          networkOwner=[" + this.networkOwner + "]\n");
    str.append("           networkName=[" + this.networkName + "]\n");
    str.append("    networkStorageForm=[" + this.networkStorageForm + "]\n");
    str.append("     networkTablespace=[" + this.networkTablespace + "]\n");
    str.append("    orderColsPopulated=[" + this.orderColsPopulated + "]\n");
    str.append("  networkMaxStringSize=[" + this.networkMaxStringSize + "]\n");

    // rdf geometry info
    str.append("                  srid=[" + this.srid + "]\n");
    str.append("          hasMatSpaIdx=[" + this.hasMatSpaIdx + "]\n");
    str.append("             geoColumn=[" + this.geoColumn + "]\n");
    str.append("          geoTolerance=[" + this.geoTolerance + "]\n");
    str.append("          geoDimension=[" + this.geoDimension + "]\n");

    // rdf model metadata
    str.append("             modelName=[" + this.modelName + "]\n");
    str.append("               modelId=[" + this.modelId + "]\n");
    str.append("            modelOwner=[" + this.modelOwner + "]\n");
    str.append("             modelType=[" + this.modelType + "]\n");
    str.append("            appTabName=[" + this.appTabName + "]\n");
    str.append("         tripleColName=[" + this.tripleColName + "]\n");
    str.append("              usesIMVC=[" + this.usesIMVC + "]\n");
    str.append("                usesMV=[" + this.usesMV + "]\n");

    // attached rdf models metadata
    str.append("    attachedModelNames=[" + Arrays.toString(this.attachedModelNames) + "]\n");
    str.append("      attachedModelIds=[" + Arrays.toString(this.attachedModelIds) + "]\n");

    // attached rulebases metadata
    str.append("     attachedRulebases=[" + Arrays.toString(this.attachedRulebases) + "]\n");

    // precomputed index metadata
    str.append("      precompIndexName=[" + this.precompIndexName + "]\n");

    // partitioned model metadata
    str.append("             idxStatus=[" + this.idxStatus + "]\n");
    // The map prints through its own toString, so a TreeMap with key A mapped to the list [X]
    // appears as spmTabColMap=[{A=[X]}].
    str.append("          spmTabColMap=[" + this.spmTabColMap + "]\n");

    // unique and dup views metadata
    str.append("        uniqueViewName=[" + this.uniqueViewName + "]\n");
    str.append("           dupViewName=[" + this.dupViewName + "]\n");

    // path predecessor metadata
    str.append("        sdoRdfPPExists=[" + this.sdoRdfPPExists + "]\n");
    str.append("  sdoRdfPPRangeEnabled=[" + this.sdoRdfPPRangeEnabled + "]\n");

    return str.toString();
  }
}
