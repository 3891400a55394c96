/*
 * Servlet that sends every HTTP method, including PATCH, into a new RestRequest with an int method
 * code. init gets the shared services through RestInit, copies the servlet init parameters into
 * the shared configuration, and sets the default charset and the session cookie name. Request
 * handling reads these fields, so init must run first. Each failure while handling a request is
 * caught and logged rather than rethrown. The servlet also serves as the MimeTypeLookup that
 * RestRequest receives.
 */
package oracle.json.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.json.common.Configuration;
import oracle.json.common.SharedServices;
import oracle.json.util.LogFormatter;
import oracle.json.util.MimeTypeLookup;

@SuppressWarnings("serial")
public class RestServlet extends HttpServlet implements MimeTypeLookup
{
  private static final String PARAM_CHARSET = "default_charset";
  private static final String PARAM_COOKIE_NAME = "cookie_name";

  /*
    Key specific to the REST servlet in the HTTP session attributes
  */
  private static final String REST_SESSION_KEY = "json:session";

  /*
    Amount of idle time after which a session
    is considered resumed.
  */
  private static final long SESS_TIMEOUT= 24L * 60 * 60 * 1000;

  private static final long serialVersionUID = 1L;
  private static final Logger log =
    Logger.getLogger(RestServlet.class.getName());
  /**
   * Set once in loadParameters during init and then read by every request this instance handles.
   */
  private Configuration conf;
  private SharedServices shared;
  private Properties params;
  
  private String charset = null;
  private String cookieName = null;

  /**
   * Names that come back null are skipped, and values are trimmed, so stray whitespace from the
   * deployment settings never reaches the configuration.
   */
  private void loadParameters(ServletConfig config)
  {
    shared = RestInit.initialize(config.getServletContext());
    conf = shared.getConfiguration();
    
    params = new Properties();
    Enumeration<?> paramNames = config.getInitParameterNames();
    if (paramNames != null)
    {
      String n, v;
      while (paramNames.hasMoreElements())
      {
        n = (String) paramNames.nextElement();
        if (n == null)
          continue;
        v = config.getInitParameter(n);
        if (v != null)
          v = v.trim();
        params.setProperty(n, v);
      }
    }

    // These calls act on the configuration that RestInit shares across the servlet context. An
    // absent parameter is passed as null.
    if (conf != null)
    {
      conf.setServiceInfo(
        params.getProperty("service_name"),
        params.getProperty("service_version"));
      conf.setLimitMaxParam(
        params.getProperty("soda.maxLimit"));
      conf.setLimitDefaultParam(
        params.getProperty("soda.defaultLimit"));
      conf.setCacheEnabledParam(
        params.getProperty("soda.cachingEnabled"));
    }

    // Without a default_charset parameter this falls back to utf-8. runRequest uses it only when
    // the request declares no encoding.
    charset = params.getProperty(PARAM_CHARSET);
    if (charset == null)
      charset = "utf-8";

    // Left null when cookie_name is absent, which turns off both getSessionCookie and addCookie.
    cookieName = params.getProperty(PARAM_COOKIE_NAME);
  }

  /**
   * Returns the value of the first cookie whose name matches cookieName, ignoring case. Returns
   * null when no name is configured, when the request carries no cookies, or when none match.
   */
  private String getSessionCookie(HttpServletRequest request)
  {
    if (cookieName != null)
    {
      String value = null;
      Cookie[] cookies = request.getCookies();
      if (cookies == null)
        return null;
      for (Cookie cooky : cookies)
      {
        if (! cookieName.equalsIgnoreCase(cooky.getName()))
          continue;
        value = cooky.getValue();
        break;
      }
      return value;
    }
    return null;
  }

  /**
   * Package-visible so request handling can issue the session cookie. Nothing is added unless both
   * a cookie name and an id are present.
   */
  void addCookie(HttpServletResponse response, String path,
                 String definedPath, String id) throws IOException
  {
    if (cookieName == null || id == null)
      return;

    Cookie cookie = new Cookie(cookieName, id);

    // Make sure the cookie's PATH value is the defined path

    String cookiePath = cookie.getPath();

    if (cookiePath != null)
    {
      // If incorrect then overwrite it
      if (! cookiePath.equals(definedPath))
      {
        cookie.setPath(definedPath);
        log.fine("Fixed cookie path from " + cookiePath + " to " +
          definedPath);
      }
    }
    else
    {
      // A newly built Cookie has no path under the servlet API, so this branch is the usual one.
      cookie.setPath(definedPath);
      log.fine("Set cookie path to " + definedPath);
    }

    // Secure and HttpOnly make browsers send the cookie only over HTTPS and hide it from page
    // scripts.
    cookie.setSecure(true);
    cookie.setHttpOnly(true);
    response.addCookie(cookie);
  }

  private void runRequest(
    HttpServletRequest request, HttpServletResponse response, int method)
  {
    try
    {
      long now, prev;
      String oldCookie;
      // getSession(true) creates a session when the request has none.
      HttpSession session = request.getSession(true);

      // Fall back to the default character encoding
      String charset = request.getCharacterEncoding();
      // The local charset shadows the field; the field only supplies the fallback.
      if (charset == null)
        charset = this.charset;

      // Check the session
      if (session != null)
      {
        session.getId();
        // An idle gap longer than SESS_TIMEOUT (24 * 60 * 60 * 1000 = 86,400,000 ms, one day) is
        // only logged as a resumed session. Nothing else changes.
        prev = session.getLastAccessedTime();
        now = System.currentTimeMillis();
        oldCookie = getSessionCookie(request);
 
        // Simple check for resumed sessions
        if (now - prev > SESS_TIMEOUT)
          log.fine("Resuming an old session");
      }

      // A new RestRequest is built for each call, with the shared services and this servlet as the
      // MIME lookup.
      new RestRequest(shared, this).runRequest(request, response, method);
    }
    catch (IOException e)
    {
      // The message and the stack trace are both logged, and the exception goes no further, so the
      // container never sees it.
      log.severe(e.toString());
      log.severe(RestRequest.stackTraceToString(e));
    }
    catch (ServletException e)
    {
      log.severe(e.toString());
      log.severe(RestRequest.stackTraceToString(e));
    }
    catch (Throwable e)
    {
      log.severe(e.toString());
      log.severe(RestRequest.stackTraceToString(e));
    }
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    // The method codes are HEAD 1, GET 2, POST 3, PUT 4, DELETE 5, OPTIONS 6 and PATCH 7. They are
    // passed unchanged to RestRequest.
    runRequest(request, response, 2);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    runRequest(request, response, 3);
  }

  public void doPut(HttpServletRequest request, HttpServletResponse response)
  {
    runRequest(request, response, 4);
  }

  public void doDelete(HttpServletRequest request, HttpServletResponse response)
  {
    runRequest(request, response, 5);
  }

  public void doHead(HttpServletRequest request, HttpServletResponse response)
  {
    runRequest(request, response, 1);
  }

  public void doOptions(HttpServletRequest request, HttpServletResponse response)
  {
    runRequest(request, response, 6);
  }

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
  {
    // HttpServlet's own dispatch has no PATCH handler, so PATCH is matched here ignoring case and
    // routed directly. Every other method goes through super.service to the do methods above.
    String method = request.getMethod();

    /*
      PATCH method is not dispatched by HttpServlet
    */
    if (method.equalsIgnoreCase("PATCH"))
      runRequest(request, response, 7);
    else
    try
    {
      super.service(request, response);
    }
    catch (Throwable e)
    {
      log.severe(e.toString());
      log.severe(RestRequest.stackTraceToString(e));
    }
  }

  private String getPid()
  {
    // Builds the log prefix. It is empty when the pid system property is unset, and otherwise the
    // value followed by ": ", run through the log sanitizer.
    String pid = System.getProperty("pid");

    if (pid == null)
      pid = "";
    else
      pid = pid + ": ";

    return LogFormatter.sanitizeString(pid);
  }

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    loadParameters(config);
    synchronized (this)
    {
      log.info(getPid() + ": REST servlet initialized");
    }
  }

  @Override
  public void destroy()
  {
    synchronized (this)
    {
      log.info(getPid() + ": REST servlet destroyed");
    }
  }

  @Override
  public String getServletInfo()
  {
    return "JSON REST Servlet 12.2.0.1";
  }

  /* (non-Javadoc)
   * @see oracle.json.util.MimeTypeLookup#getMimeType(java.lang.String)
   */
  @Override
  public String getMimeType(String name)
  {
    // Looks the name up in the servlet context's MIME table. This method is what lets the servlet
    // act as the MimeTypeLookup handed to RestRequest.
    return super.getServletConfig().getServletContext().getMimeType(name);
  }
}
