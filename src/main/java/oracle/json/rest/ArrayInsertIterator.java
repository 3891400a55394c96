/*
 * Turns each element text that BulkInsertIterator cuts from a JSON array into an OracleDocument,
 * using the supplied document factory.
 */
package oracle.json.rest;

import java.io.InputStream;

import oracle.soda.OracleDocument;
import oracle.soda.OracleDocumentFactory;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;

class ArrayInsertIterator
  extends BulkInsertIterator<OracleDocument>
{
  private final OracleDocumentFactory jadmin;

  ArrayInsertIterator(OracleDocumentFactory jadmin,
		      InputStream    stream) 
  {
    super(((OracleDatabaseImpl) jadmin).getJsonFactoryProvider(),
	  stream);
    this.jadmin  = jadmin;
  }
 
  @Override
  protected OracleDocument makeNextDocument(String buffer)
  {
    OracleDocument result = null;
    try 
    {
      result = jadmin.createDocumentFromString(buffer);
    }
    catch (OracleException e)
    {
      // A document that fails to build is logged and yields null, so next() returns null for that
      // element instead of throwing.
      log.severe(e.getMessage());
    }
    return result;
  }

}
