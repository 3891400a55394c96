package oracle.json.rest;

import java.nio.charset.CharacterCodingException;
import java.util.Arrays;

import oracle.json.common.ArgumentList;
import oracle.json.common.ArgumentParseException;
import oracle.json.util.UriTools;

/*
 * Class UriParser extracts fields from a request URI. The parsing includes matching the
 * URI steps to the REST API. Step values are extracted with UriTools.parsePath.
 * To reuse the parser object for another URI, call method parse() with the new URI string.
 * Getter methods can then be called to retrieve the extracted fields
 */
public class UriParser
{
  // Predefined step value for metadata-catalog GET
  public static final String METADATA_GET = "metadata-catalog";

  // Predefined step value for custom action
  public static final String CUSTOM_ACTIONS = "custom-actions";

  // Predefined step value for custom action with value not in steps
  public static final String EMPTY_ACTION = "";

  /**
   * Fixed for the life of the parser; parse() can be called again with a new URI.
   */
  private final boolean hasServiceSteps;
  private final ArgumentList argList = new ArgumentList();

  private String account = null;  
  private String service = null;
  private String version = null;
  private String collection = null;
  private String dockey = null;
  private String action = null;
  private boolean trailingSlash = false;
  private String[] extraSteps = null;

  /*
   * Initialize the UriParser for URIs without service name and version steps.
   */
  public UriParser()
  {
    this(false);
  }

  /*
   * Initialize the UriParser. The hasServiceSteps parameter indicates whether the URI
   * is expected to include service name and version steps.
   */
  public UriParser(boolean hasServiceSteps)
  {
    this.hasServiceSteps = hasServiceSteps;
  }

  // Clean URI-related fields
  private void reset()
  {
    this.account = null;
    this.service = null;
    this.version = null;
    this.collection = null;
    this.dockey = null;
    this.action = null;
    this.trailingSlash = false;
    this.extraSteps = null;
  }

  /*
   * Parse a URI consisting of a raw path and an optional query string. 
   * Steps are URL-decoded.
   */ 
  public void parse(String uri) throws CharacterCodingException
  {
    parse(uri, true);
    return; 
  }

  /*
   * Parse a URI consisting of a raw path and an optional query string.
   * Steps are URL-decoded if urlDecode is set.
   * Pre-defined steps (ie known values to the URI parser) are recognized. Any other step value 
   * is for data.
   */ 
  public void parse(String uri, boolean urlDecode ) throws CharacterCodingException
  {
    parse(uri, urlDecode, false);
    return; 
  }

  /*
   * Parse a URI consisting of a raw path and an optional query string.
   * Steps are URL-decoded if urlDecode is set.
   * Pre-defined steps (ie known values to the URI parser) are recognized. Any other step value 
   * is for data.
   * If withAccount is set, the first step is not considered as the account.
   */ 
  public void parse(String uri, boolean urlDecode, boolean withAccount) throws CharacterCodingException
  {
    String path = null;
    String query = null;
    String[] steps = null;
    int length;
    int i;
    int q;

    // Clears every step field so nothing carries over from the previous URI. The argument list is
    // cleared further down.
    reset();
    // A null URI leaves all step fields null and trailingSlash false.
    if (uri == null)
      return;

    // Only the first '?' splits; e.g. "acct/emp?a=1?b" gives path "acct/emp" and query "a=1?b".
    q = uri.indexOf('?');
    if (q < 0)
      path = uri;
    else
    {
      query = uri.substring(q + 1);
      path = uri.substring(0, q);
    }
    
    // Extract steps
    steps = UriTools.parsePath(path, urlDecode);
    length = steps.length;

    // If the last step is empty, the URI had a trailing forward slash
    if (length > 0 && steps[length - 1].length() == 0)
    {
      trailingSlash = true;
      length--;
    }

    // First step is the account name
    i = 0;
    // With withAccount set, account stays null and the first step is read as the service or
    // collection.
    if (length > i && ! withAccount)
    {
      account = steps[i];
      i++;
    }

    // Optional next steps are service name and service version
    if (hasServiceSteps)
    {
      if (length > i)
      {
        service = steps[i];
        i++;
      }
      if (length > i)
      {
        version = steps[i];
        i++;
      }
    }

    // Optional next step is a collection name
    if (length > i)
    {
      collection = steps[i];
      i++;
    }

    // Optional next step is a document key
    if (length > i)
    {
      dockey = steps[i];
      i++;
    }

    // With no service steps, "acct/metadata-catalog/emp" gives action "metadata-catalog",
    // collection "emp" and no key. "acct/custom-actions/insert/emp/k1" gives action "insert",
    // collection "emp" and key "k1".
    if (collection != null)
    {
      // If the collection step is "metadata-catalog": custom operation GET + metadata-catalog
      if (collection.equals(METADATA_GET))
      {
        action = METADATA_GET;
        collection = dockey;
        dockey = null;
      }
      // If the collection step is "custom-actions": custom operation custom-actions + action type
      else if (collection.equals(CUSTOM_ACTIONS))
      {        
        // custom-actions step requires an extra step for the action type
        action = dockey;

        collection = null;
        dockey = null;

        // the next steps are a collection and a document key
        if (length > i)
        {
          collection = steps[i];
          i++;
        }
        if (length > i)
        {
          dockey = steps[i];
          i++;
        }

        // when custom-actions is matched, use a non-null action
        if (action == null)
          action = EMPTY_ACTION;                    
      }
    }  

    // If the URI has more steps, copy the remaining into the extraSteps array
    if (length > i)
      extraSteps = Arrays.copyOfRange(steps, i, length);

    // If query string, parse it into an argument list for later access
    argList.clear();
    if (query != null)
    {
      // if the query string is invalid, ignore it
      try
      {
        argList.parseUrl(query);
      }
      catch (ArgumentParseException e)
      {
        // An invalid query drops every parameter, including any parsed before the error. The path
        // fields are kept.
        argList.clear();
      }
    }
  }

  /*
   * Return the account in the URI
   */
  public String getAccount()
  {
    return account;
  }

  /*
   * Return the service name in the URI
   */
  public String getServiceName()
  {
    return service;
  }

  /*
   * Return the service version in the URI
   */
  public String getServiceVersion()
  {
    return version;
  }

  /*
   * Return the collection name in the URI
   */
  public String getCollectionName()
  {
    return collection;
  }

  /*
   * Return the document key in the URI
   */
  public String getDocumentKey()
  {
    return dockey;
  }

  /*
   * Return the name of the custom action in the URI
   */
  public String getCustomAction()
  { 
    return action;
  }

  /*
   * Return the flag indicating whether the URI has a trailing forward slash
   */
  public boolean hasTrailingSlash()
  {
    return trailingSlash;
  }

  /*
   * Return an array of step values after the document key. May be null if URI has no extra steps
   */
  public String[] getExtraSteps()
  {
    return extraSteps;
  }

  /*
   * Return a query parameter
   */
  public String getParameter(String name)
  {
    return argList.getParameter(name);
  }

  /*
   * Return an array of parameter values for a query parameter
   */
  public String[] getParameterValues(String name)
  {
    return argList.getParameterValues(name);
  }
}
