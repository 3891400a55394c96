package oracle.spatial.rdf.server;

/**
 * Where the RDF code writes its diagnostics; the host program supplies an implementation that
 * hands them to its own log.
 */
public interface RDFLogger
{
  /**
   * Each level takes one finished message, without format arguments or a throwable.
   */
  public void trace(String msg);

  public void debug(String msg);

  public void info(String msg);

  public void warn(String msg);

  public void error(String msg);

}
