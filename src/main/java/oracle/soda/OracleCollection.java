package oracle.soda;

import java.util.Iterator;

/**
 * A collection of documents.
 */
public interface OracleCollection
{
  OracleCollectionAdmin admin();

  /**
   * A builder of a read or write operation on the documents of the collection.
   */
  OracleOperationBuilder find();

  /**
   * A document without a key gets one, unless the collection requires client-assigned keys.
   */
  void insert(OracleDocument document) throws OracleException;

  /**
   * Inserts every document the iterator yields, in order.
   */
  void insert(Iterator<OracleDocument> documents) throws OracleException;

  /**
   * Inserts and returns the stored document's key and metadata, without content.
   */
  OracleDocument insertAndGet(OracleDocument document) throws OracleException;

  /**
   * Inserts, or replaces the document with the same key.
   */
  OracleDocument saveAndGet(OracleDocument document) throws OracleException;
}
