package oracle.soda;

/**
 * Administration of a collection.
 */
public interface OracleCollectionAdmin
{
  String getName();

  /**
   * The name of the table that stores the collection.
   */
  String getDBObjectName();

  OracleDocument getMetadata() throws OracleException;

  boolean isReadOnly();

  void drop() throws OracleException;

  /**
   * Removes every document and keeps the collection.
   */
  void truncate() throws OracleException;

  void createIndex(OracleDocument indexSpecification) throws OracleException;

  /**
   * A missing index is not an error here.
   */
  void dropIndex(String indexName) throws OracleException;
}
