package oracle.json.rest;

/**
 * Codes of the HTTP methods of the REST protocol.
 */
public class ProtocolConstants
{
  public static final int METHOD_HEAD    = 1;
  public static final int METHOD_GET     = 2;
  public static final int METHOD_POST    = 3;
  public static final int METHOD_PUT     = 4;
  public static final int METHOD_DELETE  = 5;
  public static final int METHOD_OPTIONS = 6;
  public static final int METHOD_PATCH   = 7;
  public static final int METHOD_UNKNOWN = 0;

  private ProtocolConstants()
  {
  }

  /**
   * The code of an HTTP method name in any case, or METHOD_UNKNOWN.
   */
  public static int methodNameToCode(String method)
  {
    if (method == null)
      return METHOD_UNKNOWN;
    switch (method.toUpperCase())
    {
      case "HEAD":    return METHOD_HEAD;
      case "GET":     return METHOD_GET;
      case "POST":    return METHOD_POST;
      case "PUT":     return METHOD_PUT;
      case "DELETE":  return METHOD_DELETE;
      case "OPTIONS": return METHOD_OPTIONS;
      case "PATCH":   return METHOD_PATCH;
      default:        return METHOD_UNKNOWN;
    }
  }
}
