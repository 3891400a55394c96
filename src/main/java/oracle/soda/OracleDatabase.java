package oracle.soda;

/**
 * The document store of one schema.
 */
public interface OracleDatabase extends OracleDocumentFactory
{
  /**
   * The collection, or null when it does not exist.
   */
  OracleCollection openCollection(String name) throws OracleException;

  /**
   * Creates the collection with the default metadata, or opens it when it exists.
   */
  OracleCollection createCollection(String name) throws OracleException;

  /**
   * Creates the collection with the given metadata (null for the default), or opens it when it
   * exists with the same metadata.
   */
  OracleCollection createCollection(String name, OracleDocument metadata) throws OracleException;

  /**
   * Administration of the schema's collections, such as listing their names.
   */
  OracleDatabaseAdmin admin();
}
