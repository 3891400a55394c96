/*
 * Lists the names of the schema's collections, with overloads that take a limit, a number of names
 * to skip, or a name to start from.
 */
package oracle.soda;

import java.util.List;

/**
 * Administration of the document store of one schema.
 */
public interface OracleDatabaseAdmin
{
  List<String> getCollectionNames() throws OracleException;

  List<String> getCollectionNames(int limit) throws OracleException;

  List<String> getCollectionNames(int limit, int skip) throws OracleException;

  List<String> getCollectionNames(int limit, String startName) throws OracleException;
}
