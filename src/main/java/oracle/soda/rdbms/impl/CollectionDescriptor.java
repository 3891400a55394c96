/*
 * Turns a collection's JSON metadata into typed settings, writes them back as JSON and builds the
 * SQL that creates the collection's table. parse starts from the field defaults and overwrites
 * each setting whose key is present with the expected JSON type. It then rejects key and content
 * SQL types outside fixed lists. toJSON and getCreateTableSQL read the same fields, and both leave
 * out the optional columns whose names are null.
 */
package oracle.soda.rdbms.impl;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;

import oracle.json.common.Message;
import oracle.soda.OracleException;

/**
 * The metadata of a collection: the table that stores it and the columns of the key, the
 * content, the version and the time stamps, read from and written as the JSON collection
 * metadata.
 */
public class CollectionDescriptor
{
  /**
   * The metadata of a collection created without metadata.
   */
  public static final String DEFAULT_METADATA =
    "{\"keyColumn\":{\"name\":\"ID\",\"sqlType\":\"VARCHAR2\",\"maxLength\":255,\"assignmentMethod\":\"UUID\"},"
    + "\"contentColumn\":{\"name\":\"JSON_DOCUMENT\",\"sqlType\":\"BLOB\"},"
    + "\"versionColumn\":{\"name\":\"VERSION\",\"method\":\"UUID\"},"
    + "\"lastModifiedColumn\":{\"name\":\"LAST_MODIFIED\"},"
    + "\"creationTimeColumn\":{\"name\":\"CREATED_ON\"},"
    + "\"readOnly\":false}";

  /**
   * The collection name; the table name falls back to it when the metadata names no table.
   */
  private final String uriName;
  private String schemaName;
  private String tableName;
  private String objectType = "table";
  private String keyColumnName = "ID";
  private String keySqlType = "VARCHAR2";
  private int keyMaxLength = 255;
  private String keyAssignmentMethod = "UUID";
  private String keyPath = null;
  private String contentColumnName = "JSON_DOCUMENT";
  private String contentSqlType = "BLOB";
  private String contentJsonFormat = null;
  /**
   * A null name here, and in the three column names below, means the collection has no such
   * column.
   */
  private String versionColumnName = null;
  private String versionMethod = "UUID";
  private String lastModifiedColumnName = null;
  private String creationTimeColumnName = null;
  private String mediaTypeColumnName = null;
  private boolean readOnly = false;

  /**
   * Setting the table name to the collection name gives parse its fallback for a missing
   * "tableName".
   */
  private CollectionDescriptor(String uriName)
  {
    this.uriName = uriName;
    this.tableName = uriName;
  }

  /**
   * Reads the metadata of the named collection; null metadata gives the default.
   */
  public static CollectionDescriptor parse(String uriName, String schemaName, String metadata)
    throws OracleException
  {
    CollectionDescriptor desc = new CollectionDescriptor(uriName);
    desc.schemaName = schemaName;
    JsonObject obj;
    // With null metadata the default text is parsed. It names version, last-modified and
    // creation-time columns, so a default collection has all three even though the field defaults
    // leave them null. The try-with-resources closes the reader.
    try (JsonReader reader = Json.createReader(new StringReader(metadata == null ? DEFAULT_METADATA : metadata)))
    {
      obj = reader.readObject();
    }
    catch (RuntimeException e)
    {
      // Malformed text, or text whose top value is not an object, surfaces as an invalid-metadata
      // error that carries the parser's message.
      throw new OracleException(Message.EX_INVALID_METADATA.get(e.getMessage()));
    }
    desc.schemaName = string(obj, "schemaName", schemaName);
    desc.tableName = string(obj, "tableName", uriName);
    desc.objectType = string(obj, "objectType", "table");
    // Only the JSON literal true sets this; a missing key, a string "true" or any other value
    // leaves the collection writable.
    desc.readOnly = obj.containsKey("readOnly") && obj.get("readOnly") == JsonValue.TRUE;
    JsonObject key = object(obj, "keyColumn");
    if (key != null)
    {
      desc.keyColumnName = string(key, "name", "ID");
      // Upper-casing lets "varchar2" pass the checks below and lets later exact comparisons match.
      desc.keySqlType = string(key, "sqlType", "VARCHAR2").toUpperCase();
      desc.keyAssignmentMethod = string(key, "assignmentMethod", "UUID").toUpperCase();
      desc.keyPath = string(key, "path", null);
      // The length is taken only from a JSON number; any other type keeps 255.
      if (key.get("maxLength") instanceof JsonNumber)
        desc.keyMaxLength = key.getInt("maxLength");
    }
    JsonObject content = object(obj, "contentColumn");
    if (content != null)
    {
      desc.contentColumnName = string(content, "name", "JSON_DOCUMENT");
      desc.contentSqlType = string(content, "sqlType", "BLOB").toUpperCase();
      desc.contentJsonFormat = string(content, "jsonFormat", null);
    }
    JsonObject version = object(obj, "versionColumn");
    if (version != null)
    {
      // A present "versionColumn" object enables the column even without a name, which then
      // defaults to "VERSION"; the same holds for the three column objects below.
      desc.versionColumnName = string(version, "name", "VERSION");
      desc.versionMethod = string(version, "method", "UUID").toUpperCase();
    }
    JsonObject modified = object(obj, "lastModifiedColumn");
    if (modified != null)
      desc.lastModifiedColumnName = string(modified, "name", "LAST_MODIFIED");
    JsonObject created = object(obj, "creationTimeColumn");
    if (created != null)
      desc.creationTimeColumnName = string(created, "name", "CREATED_ON");
    JsonObject media = object(obj, "mediaTypeColumn");
    if (media != null)
      desc.mediaTypeColumnName = string(media, "name", "MEDIA_TYPE");
    // The check runs after upper-casing, so "raw" passes and "clob" fails with the message naming
    // "CLOB".
    if (!desc.keySqlType.equals("VARCHAR2") && !desc.keySqlType.equals("NVARCHAR2")
        && !desc.keySqlType.equals("RAW") && !desc.keySqlType.equals("NUMBER"))
      throw new OracleException(Message.EX_INVALID_METADATA.get("keyColumn.sqlType " + desc.keySqlType));
    if (!desc.contentSqlType.equals("BLOB") && !desc.contentSqlType.equals("CLOB")
        && !desc.contentSqlType.equals("VARCHAR2") && !desc.contentSqlType.equals("JSON"))
      throw new OracleException(Message.EX_INVALID_METADATA.get("contentColumn.sqlType " + desc.contentSqlType));
    return desc;
  }

  /**
   * Returns null for a missing value or a value that is not an object, so a column entry given as
   * a string is ignored like an absent one.
   */
  private static JsonObject object(JsonObject obj, String name)
  {
    JsonValue v = obj.get(name);
    return (v instanceof JsonObject) ? (JsonObject) v : null;
  }

  /**
   * Returns the default for a missing value, JSON null or any non-string value; for example
   * {"name":5} yields dflt.
   */
  private static String string(JsonObject obj, String name, String dflt)
  {
    JsonValue v = obj.get(name);
    return (v != null && v.getValueType() == JsonValue.ValueType.STRING) ? obj.getString(name) : dflt;
  }

  /**
   * The metadata as JSON text.
   */
  public String toJSON()
  {
    JsonObjectBuilder b = Json.createObjectBuilder();
    if (schemaName != null)
      b.add("schemaName", schemaName);
    b.add("tableName", tableName);
    // "objectType" is written only when it differs from "table", so a table collection's JSON has
    // no such key.
    if (!"table".equals(objectType))
      b.add("objectType", objectType);
    // The key column is always written with all four fields, including values that parse filled in
    // from defaults.
    JsonObjectBuilder key = Json.createObjectBuilder()
      .add("name", keyColumnName).add("sqlType", keySqlType)
      .add("maxLength", keyMaxLength).add("assignmentMethod", keyAssignmentMethod);
    if (keyPath != null)
      key.add("path", keyPath);
    b.add("keyColumn", key);
    JsonObjectBuilder content = Json.createObjectBuilder()
      .add("name", contentColumnName).add("sqlType", contentSqlType);
    if (contentJsonFormat != null)
      content.add("jsonFormat", contentJsonFormat);
    b.add("contentColumn", content);
    if (versionColumnName != null)
      b.add("versionColumn", Json.createObjectBuilder().add("name", versionColumnName).add("method", versionMethod));
    if (lastModifiedColumnName != null)
      b.add("lastModifiedColumn", Json.createObjectBuilder().add("name", lastModifiedColumnName));
    if (creationTimeColumnName != null)
      b.add("creationTimeColumn", Json.createObjectBuilder().add("name", creationTimeColumnName));
    if (mediaTypeColumnName != null)
      b.add("mediaTypeColumn", Json.createObjectBuilder().add("name", mediaTypeColumnName));
    // readOnly is always written, true or false.
    b.add("readOnly", readOnly);
    return b.build().toString();
  }

  /**
   * The SQL that creates the collection's table.
   */
  String getCreateTableSQL()
  {
    // With the default metadata and table T, the result is: create table "T" ("ID" varchar2(255)
    // not null, "CREATED_ON" timestamp not null, "LAST_MODIFIED" timestamp not null, "VERSION"
    // varchar2(255) not null, "JSON_DOCUMENT" blob, primary key ("ID")).
    StringBuilder sb = new StringBuilder("create table ");
    sb.append(quote(tableName)).append(" (");
    sb.append(quote(keyColumnName)).append(' ').append(keySqlType.toLowerCase());
    // A NUMBER key gets no length; VARCHAR2, NVARCHAR2 and RAW take keyMaxLength.
    if (!keySqlType.equals("NUMBER"))
      sb.append('(').append(keyMaxLength).append(')');
    sb.append(" not null");
    if (creationTimeColumnName != null)
      sb.append(", ").append(quote(creationTimeColumnName)).append(" timestamp not null");
    if (lastModifiedColumnName != null)
      sb.append(", ").append(quote(lastModifiedColumnName)).append(" timestamp not null");
    if (versionColumnName != null)
      sb.append(", ").append(quote(versionColumnName)).append(" varchar2(255) not null");
    if (mediaTypeColumnName != null)
      sb.append(", ").append(quote(mediaTypeColumnName)).append(" varchar2(255)");
    sb.append(", ").append(quote(contentColumnName)).append(' ').append(contentSqlType.toLowerCase());
    // Only VARCHAR2 content gets a length; BLOB, CLOB and JSON are written bare.
    if (contentSqlType.equals("VARCHAR2"))
      sb.append("(4000)");
    sb.append(", primary key (").append(quote(keyColumnName)).append("))");
    return sb.toString();
  }

  /**
   * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b". The
   * quoted identifier keeps its exact case.
   */
  static String quote(String name)
  {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }

  public String getSchemaName()
  {
    return schemaName;
  }

  public String getTableName()
  {
    return tableName;
  }

  public String getKeyColumnName()
  {
    return keyColumnName;
  }

  public String getKeyDataType()
  {
    return keySqlType;
  }

  public String getKeyAssignmentMethod()
  {
    return keyAssignmentMethod;
  }

  public String getContentColumnName()
  {
    return contentColumnName;
  }

  public String getContentDataType()
  {
    return contentSqlType;
  }

  public String getVersionColumnName()
  {
    return versionColumnName;
  }

  public String getVersionMethod()
  {
    return versionMethod;
  }

  public String getLastModifiedColumnName()
  {
    return lastModifiedColumnName;
  }

  public String getCreationTimeColumnName()
  {
    return creationTimeColumnName;
  }

  public String getMediaTypeColumnName()
  {
    return mediaTypeColumnName;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  /**
   * The content is stored in the binary JSON format.
   */
  public boolean hasBinaryFormat()
  {
    // The comparison ignores case, and a null format gives false.
    return "OSON".equalsIgnoreCase(contentJsonFormat);
  }

  /**
   * The content column has the JSON type.
   */
  public boolean hasJsonType()
  {
    return contentSqlType.equals("JSON");
  }

  /**
   * The key is the "_id" of the document, taken from the content by the database.
   */
  public boolean hasMaterializedEmbeddedID()
  {
    // Both conditions are needed: the assignment method must be EMBEDDED_OID and a key path must
    // be set.
    return keyAssignmentMethod.equals("EMBEDDED_OID") && keyPath != null;
  }

  public boolean isDualityView()
  {
    // Comparison ignores case, so "DUALITYVIEW" also matches.
    return "dualityView".equalsIgnoreCase(objectType);
  }
}
