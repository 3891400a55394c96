/*
 * Holds one session's transaction: the session id passed to MongoSession, a transaction number, a
 * deadline fixed when it is built, one MongoSodaHandler, and a map of cursors opened within it.
 * endTransaction closes every cursor, commits or rolls back through the handler, closes the
 * handler, and then rethrows the last error it collected.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoTransaction extends MongoSession {
  
  static final Logger LOG = Logger.getLogger(MongoTransaction.class.getName());
  private long txnNumber = -1;
  private MongoSodaHandler sodaHandler = null;
  private HashMap<Long, MongoCursor> cursors;
  final long expiredTime;

  
  public MongoTransaction(byte[] uuid, final long txn, final long timeout) {
    super(uuid);
    txnNumber=txn;
    // timeout is added in milliseconds; with a timeout of 60000 the transaction stays valid for 60
    // seconds from construction.
    expiredTime=System.currentTimeMillis()+timeout;
  }
  
  long getTxnNumber() {
    return txnNumber;
  }
  void setHandler(MongoSodaHandler handler) {
    sodaHandler=handler;
  }
  
  MongoSodaHandler getHandler() {
    return sodaHandler;
  }

  /**
   * The map is created on the first put; getCursor and removeCursor return null until then.
   */
  public void putCursor(MongoCursor cursor) {
    if (cursors==null)
      cursors=new HashMap<Long, MongoCursor>();
    cursors.put (cursor.getNumber(), cursor);
  }
  
  public MongoCursor getCursor(long cursornum) {
    return cursors==null?null:cursors.get(cursornum);
  }
  
  public MongoCursor removeCursor(long cursornum) {
    return cursors==null?null:cursors.remove(cursornum);
  }
  
  long getExpiredTime() {
    return expiredTime;
  }
  
  boolean isTxnValid() {
    // Once endTransaction has cleared the handler, this is false even before the deadline.
    return (System.currentTimeMillis()<expiredTime && sodaHandler!=null);
  }
  
  synchronized void endTransaction(boolean commit)
    throws MongoSodaException {
    // Every cursor is still tried after a failure, but only the last error is kept.
    Throwable error = null;
    if (cursors!=null) {
      for (Map.Entry<Long, MongoCursor> entry : cursors.entrySet()) {
        try {
          entry.getValue().txnClose();
        }
        catch (Throwable e) {
          error=e; 
        }
      }
      cursors=null;
    }
    
    // The handler is cleared first, so the transaction reads as invalid even if ending it throws.
    MongoSodaHandler tmpHandler=sodaHandler;
    sodaHandler = null;
    if (tmpHandler!=null) {
      try {
        tmpHandler.endTransaction(commit);
      }
      catch (MongoSodaException e) {
        error=e;
      }      
      if (tmpHandler.close()) {
        if (LOG.isLoggable(Level.FINE))
          LOG.fine("Transaction "+getSessionKey()+" "
              +txnNumber+" ended cleanly");
      } else {
        // If the handler will not close cleanly, its connection is closed directly; an
        // SQLException here is thrown at once and replaces any error collected earlier.
        LOG.severe("ERROR: Closing handler for transaction had remaining cursors");
        Connection con=tmpHandler.getConnection();
        if (con!=null) {
          try {
            con.close();
          }
          catch (SQLException e) {
            throw new MongoSodaException(e);
          }
        }
      }
    }
    if (error!=null)
      throw new MongoSodaException(error);
  }
}
