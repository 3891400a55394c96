package oracle.spatial.rdf.server.parser;

import oracle.spatial.rdf.server.RDFException;

/**
 * Receives the quads a parser reads. Terms come in N-Triples form: &lt;iri&gt;, _:label, or a
 * quoted literal with its language tag or datatype.
 */
public interface QuadHandler
{
  /**
   * Called once before the first quad.
   */
  public void init() throws RDFException;

  /**
   * @param graph the graph IRI in angle brackets, or null for the default graph
   */
  public void processQuad(String subject, String predicate, String object, String graph) throws RDFException;

  /**
   * Called once after the last quad.
   */
  public void commit() throws RDFException;
}
