package oracle.soda;

import java.util.Set;

/**
 * Builds an operation on the documents of a collection: the criteria (key, keys, filter, key
 * range), the paging, and then the terminal read or write.
 */
public interface OracleOperationBuilder
{
  /**
   * key, keys, filter and startKey select documents, and skip and limit page them. The methods
   * from getOne on run the operation.
   */
  OracleOperationBuilder key(String key);

  OracleOperationBuilder keys(Set<String> keys);

  OracleOperationBuilder filter(OracleDocument filterSpecification) throws OracleException;

  /**
   * Documents after (or from, when inclusive) the key in ascending key order, or before it in
   * descending order.
   */
  OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive);

  OracleOperationBuilder skip(long skip);

  OracleOperationBuilder limit(int limit);

  /**
   * Whether the documents come in key order; without a call, paged reads are ordered by key.
   */
  OracleOperationBuilder orderByKey(boolean order);

  OracleOperationBuilder headerOnly();

  OracleOperationBuilder hint(String hint);

  OracleOperationBuilder lock();

  OracleOperationBuilder version(String version);

  OracleDocument getOne() throws OracleException;

  OracleCursor getCursor() throws OracleException;

  long count() throws OracleException;

  int remove() throws OracleException;

  boolean replaceOne(OracleDocument document) throws OracleException;

  /**
   * saveAndGet takes a null result to mean no document was replaced, and then inserts instead.
   */
  OracleDocument replaceOneAndGet(OracleDocument document) throws OracleException;

  boolean mergeOne(OracleDocument patch) throws OracleException;
}
