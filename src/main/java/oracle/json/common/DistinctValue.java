package oracle.json.common;

/**
 * One distinct value found at a path of the documents of a collection: its JSON text and the
 * number of documents holding it.
 */
public class DistinctValue
{
  private final String json;
  private final long count;

  /**
   * Both fields are final and set only here; the JSON text is kept as given.
   */
  public DistinctValue(String json, long count)
  {
    this.json = json;
    this.count = count;
  }

  /**
   * The value as JSON text.
   */
  public String getJson()
  {
    return json;
  }

  public long getCount()
  {
    return count;
  }
}
