package oracle.dbtools.plugin.api.json.objects;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Reads JSON documents into {@link JSONNode nodes} and writes nodes, and
 * object graphs of maps, iterables and values, as JSON.
 */
public interface JSONObjects {
  /**
   * Starts a new array.
   *
   * @return a builder
   */
  public JSONArray.Builder array();

  /**
   * Starts a new object.
   *
   * @return a builder
   */
  public JSONObject.Builder object();

  /**
   * Reads a JSON document.
   *
   * @param text the JSON text
   *
   * @return the object or array, {@code null} if the text is empty
   */
  public JSONNode read(CharSequence text);

  /**
   * Reads a JSON document.
   *
   * @param stream the JSON bytes
   *
   * @return the object or array, {@code null} if the stream is empty
   *
   * @throws JSONIOException if the JSON is malformed or reading fails
   */
  public JSONNode read(InputStream stream) throws JSONIOException;

  /**
   * Reads a JSON document from its tokens, consuming only the tokens of the
   * first object or array.
   *
   * @param json the tokens
   *
   * @return the object or array, {@code null} if there are no tokens
   */
  public JSONNode read(Iterator<JSONToken> json);

  /**
   * Reads a JSON document.
   *
   * @param stream the JSON characters
   *
   * @return the object or array, {@code null} if the stream is empty
   *
   * @throws JSONIOException if the JSON is malformed or reading fails
   */
  public JSONNode read(Reader stream) throws JSONIOException;

  /**
   * Writes a node as JSON.
   *
   * @param stream the destination
   * @param node the node
   *
   * @throws JSONIOException if writing fails
   */
  public void write(Appendable stream, JSONNode node) throws JSONIOException;

  /**
   * Writes an object graph as JSON.
   *
   * @param stream the destination
   * @param objectGraph the object graph
   *
   * @throws JSONIOException if writing fails
   */
  public void write(Appendable stream, Object objectGraph) throws JSONIOException;

  /**
   * Writes a node as JSON.
   *
   * @param writer the destination
   * @param node the node
   */
  public void write(JSONWriter writer, JSONNode node);

  /**
   * Writes an object graph as JSON.
   *
   * @param writer the destination
   * @param value the object graph
   */
  public void write(JSONWriter writer, Object value);

  /**
   * Writes a node as JSON.
   *
   * @param stream the destination
   * @param node the node
   *
   * @throws JSONIOException if writing fails
   */
  public void write(OutputStream stream, JSONNode node) throws JSONIOException;

  /**
   * Writes an object graph as JSON.
   *
   * @param stream the destination
   * @param objectGraph the object graph
   *
   * @throws JSONIOException if writing fails
   */
  public void write(OutputStream stream, Object objectGraph) throws JSONIOException;
}
