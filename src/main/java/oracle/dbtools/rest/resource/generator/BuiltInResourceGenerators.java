/*
 * Holds string identifiers for the built-in resource generator kinds. Each identifier has a
 * category prefix such as "json/", "object/" or "plsql/", and some add a ";type=" qualifier to
 * pick a variant within a category. A static helper classifies an identifier by its prefix.
 */
package oracle.dbtools.rest.resource.generator;

public abstract class BuiltInResourceGenerators
{
  public static final String CSV = "csv/query";
  public static final String ETAG = "etag/digest";
  public static final String JAVASCRIPT = "text/javascript";
  public static final String JSON_COLLECTION = "json/collection";
  public static final String JSON_FEED = "json/query;type=feed";
  public static final String JSON_ITEM = "json/item";
  public static final String JSON_QUERY = "json/query";
  public static final String JSON_QUERY_SINGLE = "json/query;type=single";
  public static final String MEDIA = "resource/lob";
  public static final String OBJECT_BATCH_LOAD = "object/action;type=batch";
  public static final String OBJECT_COLLECTION = "object/collection";
  public static final String OBJECT_FILTER_DELETE = "object/action;type=delete_filter";
  public static final String OBJECT_FILTER_PATCH = "object/action;type=patch_filter";
  public static final String OBJECT_ITEM = "object/item";
  public static final String OBJECT_ITEM_CREATE = "object/action;type=create";
  public static final String OBJECT_ITEM_DELETE = "object/action;type=delete";
  public static final String OBJECT_ITEM_PATCH = "object/action;type=patch";
  public static final String OBJECT_ITEM_UPDATE = "object/action;type=update";
  public static final String PLSQL = "plsql/block";

  public static final String OBJECT_EXECUTE = "object/execute";
  
  public static final String SQL_SCRIPT = "sql/script";
  
  public static boolean isObjectGenerator(String generatorType)
  {
    // A null identifier gives false. Otherwise only the "object/" prefix counts, so "object/item"
    // and "object/action;type=delete" give true, while "json/item" gives false.
    return ((generatorType != null) && generatorType.startsWith("object/"));
  }
}
