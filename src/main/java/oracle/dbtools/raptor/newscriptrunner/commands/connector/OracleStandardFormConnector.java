/*
 * Builds the JDBC property set for an Oracle connection and opens it, with subclasses supplying
 * URL handling through createOracleStandardFormConnection and data source setup through
 * configureDataSource. createConnection layers the program name, global properties, user, password
 * and role translation, authentication plugin properties and the TNS admin directory, in that
 * order, so later entries replace earlier ones with the same key. logConnectionURL wraps the
 * low-level connect with expired-password recovery and a preliminary-authentication fallback,
 * collecting user-facing failure lines in urlMessage. completeConnectionDetails prompts for
 * missing fields and may retry, and prepareConnection tunes row prefetch and records the last
 * login time. installPlugin must run before createConnection for plugin properties to be included.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ResetPasswordHelper;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.dbtools.util.Pair;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Creates Oracle connection following standard form using Oracle data source.
 */
public abstract class OracleStandardFormConnector extends StandardFormConnector
{
  /**
   * Set by installPlugin; when non-null, its additional properties are merged last in
   * processAuthentication, so they override user, password or internal_logon values set before
   * them.
   */
  private ConnectPlugin authPlugin;

  protected OracleStandardFormConnector(ConnectorArgs args)
  {
    super(args);
  }

  /**
   * Each call replaces the previous plugin, so only the last installed one contributes properties.
   */
  protected final void installPlugin(ConnectPlugin addin)
  {
    this.authPlugin = addin;
  }

  /**
   * Receives the full property set from createConnection and the host string unchanged; urlMessage
   * is the same list that logConnectionURL fills with failure lines.
   */
  protected abstract ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB, Properties props);

  /**
   * Called from createDataSource with a copy of the properties, so an implementation may remove or
   * change entries without affecting the caller's Properties.
   */
  protected abstract void configureDataSource(OracleDataSource dataSource, String url, Properties props)  throws SQLException;

  @Override
  protected ConnectionRec createConnection(List<String> urlMessage, String username, String pass, String hostString, String role)
  {

    // Set first so that a global property with the same key can replace the program name.
    Properties props = new Properties();

    props.setProperty("v$session.program", SQLPLUSUtil.getProductName());
   
    // Check to see if we have some global props
    Properties globalProps = (Properties) ctx.getProperty("sqlcl.global.conn.props");
   
    // Copied key by key after the program name but before authentication, so user, password,
    // internal_logon and plugin values win over same-named global entries.
    if (globalProps != null) {
      for (String key : globalProps.stringPropertyNames() )
      {
        props.setProperty(key, globalProps.getProperty(key));
      }
    }

    processAuthentication(username, pass, role, props);

    // Applied after the global properties, so a directory from TNSHelper overrides any global
    // oracle.net.tns_admin; when it returns null the global value, if any, stays.
    String tnsnamesDir = TNSHelper.getTnsnamesDir();
    if (tnsnamesDir != null)
    {
      props.setProperty("oracle.net.tns_admin", tnsnamesDir);
    }
    
    return createOracleStandardFormConnection(urlMessage, hostString, props);
  }

  /**
   * Translates a SQL*Plus style role clause into driver properties. A role whose first word is
   * "as" and whose rest is sysdba, sysoper or sysasm becomes internal_logon in uppercase; any
   * other "as" clause is appended to the user name in lowercase instead, e.g. user scott with role
   * "AS Proxy" gives user "scott as proxy". Roles of one character or less, and clauses not
   * starting with "as", change nothing.
   */
  private void processAuthentication(String username, String pass, String role, Properties props)
  {
    // An empty password is not set at all, so the driver receives no password property rather than
    // an empty one.
    if (pass != null && pass.length() > 0 )
    {
      props.setProperty("password", pass);
    }

    if (username != null && username.length() > 0 )
    {
      String altered = username;
      if (role != null && role.length() > 1 )
      {
        String[] retVal = SQLPLUSUtil.nextWordAndRest(role);
        if ((retVal[0].trim().equalsIgnoreCase("as")) && !(retVal[1].trim().equalsIgnoreCase("sysdba")) && !(retVal[1].trim().equalsIgnoreCase("sysoper")) && !(retVal[1].trim().equalsIgnoreCase("sysasm")) )
          altered += " as " + retVal[1].trim().toLowerCase();
      }
      
      props.setProperty("user", altered);
    }

    if (role != null && role.length() > 1 )
    {
      String[] retVal = SQLPLUSUtil.nextWordAndRest(role);

      if ((retVal[0].trim().equalsIgnoreCase("as")) && (retVal[1].trim().equalsIgnoreCase("sysdba")) )
      {
        props.setProperty("internal_logon", "SYSDBA");
      }
      if ((retVal[0].trim().equalsIgnoreCase("as")) && (retVal[1].trim().equalsIgnoreCase("sysoper")) )
      {
        props.setProperty("internal_logon", "SYSOPER");
      }
      if ((retVal[0].trim().equalsIgnoreCase("as")) && (retVal[1].trim().equalsIgnoreCase("sysasm")) )
      {
        props.setProperty("internal_logon", "SYSASM");
      }
    }
    
    // Plugin properties are applied after everything above, so any key they share with earlier
    // entries takes the plugin's value.
    if( null != authPlugin )
    {
      Properties additionalProperties = authPlugin.getAdditionalProperties();
      for( String key : additionalProperties.stringPropertyNames() )
      {
        props.setProperty(key, additionalProperties.getProperty(key));
      }
    }
  }

  @Override
  protected void prepareConnection(Connection newConnection)
  {
    // Non-Oracle connections are left untouched: no prefetch and no last-login lookup.
    if( newConnection instanceof OracleConnection )
    {
      if( supportsDefaultRowPrefetch() )
      {
        try
        {
          int pref = 0;
          try
          {
            // An unset property makes Integer.valueOf throw NumberFormatException just like a
            // non-numeric one, leaving pref at 0; Math.max then keeps prefetch at 50 or more, e.g.
            // arraysize 15 gives 50 and 200 gives 200.
            pref = Integer.valueOf((String) ctx.getProperty("script.runner.arraysize"));
          }
          catch (NumberFormatException e)
          {
          }
          ((OracleConnection) newConnection).setDefaultRowPrefetch(Math.max(pref, 50));
        }
        catch (SQLException e)
        {
          // A failure to set prefetch is only logged; the last-login lookup below still runs.
          Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
      }

      // Reads the current user's last login from dba_users as formatted text and passes it to
      // propertyConsumer under LAST_LOGIN_TIME.
      String lastLoginTime = DBUtil.getInstance(newConnection).executeReturnOneCol("select INITCAP(TO_CHAR(last_login ,'DY MON DD YYYY HH24:MI:SS TZH:TZM')) from dba_users where username=USER");
      propertyConsumer.accept(ConnectionProperty.LAST_LOGIN_TIME, lastLoginTime);
    }
  }

  @Override
  protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd)
  {
    if (cd == null)
    { // tried to get the connection but wasn't prompted or entered nothing.
      return true;
    }
    // With script.runner.threetimes unset or false, the loop prompts at most once and then breaks
    // before any connection attempt. With it true, passes 0 and 1 each try getNewConnection, and
    // pass 2 only prompts and breaks, leaving the fresh details in cd. The method returns false
    // only when the prompt is cancelled.
    for (int ii = 0; ii < 3; ii++)
    { // check failed 3 times. Handle like SQL*Plus
      // Only the first pass may skip the prompt, and only when the spec has a slash and name,
      // password and database are all present; later passes always prompt, with ii > 0 marking the
      // prompt as a retry.
      if ((ii == 0 && cd.getSlash() != -1) && (cd.getConnectName() != null && cd.getConnectPassword() != null && cd.getConnectDB() != null))
      { // we have connection details
      }
      else
      { // ask for connection details
        ConnectionDetails threeFields = ctx.getConnectFieldsProvider().get3Fields(ctx, cd, ii > 0);
        if (threeFields == null)
        {
          return false;
        }
        // Copies the prompted values into the caller's cd, so the caller sees them after the loop.
        cd.cloneFrom(threeFields);
      }
      String totalErrors = "";
      ArrayList<String> urlMessage = new ArrayList<String>();
      Boolean threeTimes = (Boolean) ctx.getProperty("script.runner.threetimes");
      if (threeTimes == null)
      {
        threeTimes = Boolean.FALSE;
      }
      // The break comes before getNewConnection, so in these cases no connection is attempted
      // here.
      if (ii == 2 || threeTimes.equals(Boolean.FALSE))
      {
        break;
      }
      Connection myconn = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(), cd.getConnectDB(), cd.getRole());
      if (myconn != null)
      {
        // A successful connection is stored in cd, ending the retries.
        cd.setConnection(myconn);
        break;
      }
      // Non-classic mode concatenates every message line, while SQL*Plus classic mode keeps only
      // the first non-empty line.
      for (String outln : urlMessage)
      {
        if (!ctx.isSQLPlusClassic())
        {
          totalErrors += outln; // display all message lines as errors
        }
        else
        {// only the first non-empty line
          if (outln != null && !outln.equals(""))
          {
            totalErrors = outln;
            break;
          }
        }
      }
      // WHENEVER handling runs before the failure is reported, so an exit it triggers suppresses
      // the message.
      SQLPLUSUtil.doWhenever(ctx, cmd, conn, true);

      // stop when the whenever handling has exited
      if (ctx.getExited())
        return true;

      // Plain message at the top-level command line, with line details otherwise
      if (ctx.isCommandLine() && ctx.getTopLevel())
      {
        // The "Z" prefix shields leading whitespace from trim, so only trailing whitespace is
        // removed before substring drops the "Z", e.g. "  ORA-01017 \n" becomes "  ORA-01017"; an
        // empty totalErrors yields "".
        SQLPLUSUtil.report(ctx, ("Z" + totalErrors).trim().substring(1));
      }
      else
      {
        // Outside the top-level command line the message carries the command's one-based start
        // line and original SQL, wrapped in the retry text.
        SQLPLUSUtil.report(ctx, ScriptRunnerContext.lineErr(cmd.getStartLine() + 1, cmd.getSQLOrig(), ScriptRunnerDbArb.format("CONNECTION_FAILED_RETRY_ARG", ("Z" + totalErrors).trim().substring(1)), ctx).trim());
      }
    }
    return true;
  }

  /**
   * Subclasses return false to skip setDefaultRowPrefetch in prepareConnection.
   */
  protected boolean supportsDefaultRowPrefetch()
  {
    return true;
  }

  protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString, Properties props, boolean tryPrelim) throws Throwable
  {
    return logConnectionURL(urlMessage, username, URLString, props, tryPrelim, true);
  }

  /**
   * Returns the connection, or null when the password has expired and no password provider exists.
   * On failure, user, URL and error text are added to urlMessage when log is true, and the
   * exception is rethrown unless preliminary authentication succeeded. Nothing is added to
   * urlMessage on a first-try success.
   */
  protected Connection logConnectionURL(List<String> urlMessage, String username, String URLString, Properties props, boolean tryPrelim, boolean log) throws Throwable
  {
    String user = "";
    boolean prelimAuthThrown = false;
    Connection conn = null;
    if (log)
    {
      Logger.getLogger(this.getClass().getName()).log(Level.INFO, ScriptRunnerDbArb.format("CONNECTING", URLString));
    }
    // Only replaced on failure; the finally block that reports it belongs to the failure path.
    String feedback = ScriptRunnerDbArb.getString("NO_ERROR");
    try
    {
      try
      {
        conn = lowLevelConnect(URLString, props);
      }
      catch (SQLException e)
      {
        // On an expired password the error is shown, a new password is prompted for, and
        // ResetPasswordHelper reconnects through createDataSource. Without a password provider
        // conn stays null and no exception or message results.
        if (e.getErrorCode() == 28001 /* ORA-28001: the password has expired */)
        {
          SQLPLUSUtil.report(ctx, e.getLocalizedMessage()); // May impose password requirements
          IGetPromptedPasswordFieldsProvider passProvider = ctx.getPasswordFieldsProvider();
          if (passProvider != null)
          {
            Pair<String, String> passPair = passProvider.passwordGetPassword(ctx, username + "donotdisplay", username);
            // A cancelled prompt rethrows the original error into the outer catch, which reports
            // it.
            if (passPair == null || passPair.first() == null)
            {
              throw e;
            }
            conn = new ResetPasswordHelper().resetAndReconnect(ctx, username, URLString, props, passPair.first(), e, (u,p) -> createDataSource(u, p).getConnection());
          }
        }
        else
        {
          throw e;
        }
      }
      // Cleared on every non-throwing path, including the null return when no password provider
      // exists.
      ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.FALSE);
    }
    catch (Throwable e)
    {
      // Prefers the localized message, then getMessage, trimmed; with neither the text is empty
      // and the finally block adds nothing.
      feedback = e.getLocalizedMessage();
      if (feedback == null)
      {
        feedback = e.getMessage();
      }
      if (feedback != null)
      {
        feedback = feedback.trim();
      }
      else
      {
        feedback = "";
      }
      user = props.getProperty("user");
      if (user == null)
      {
        user = "";
      }
      try
      {
        String internalLogin = props.getProperty("internal_logon");
        // Preliminary authentication is tried only from the command line with tryPrelim set, for
        // error codes 1034 or 1090, or for 1033 on a plain CONNECT whose internal_logon is SYSDBA,
        // SYSOPER or SYSASM.
        if (tryPrelim && ctx.isCommandLine() && ((e instanceof SQLException && (((((SQLException)e).getErrorCode() == 1034) || (((SQLException)e).getErrorCode()) == 1090))) || ((((SQLException)e).getErrorCode() == 1033) 
          && cmd.getStmtSubType().equals(SQLCommand.StmtSubType.G_S_CONNECT) 
          && internalLogin != null && (internalLogin.equalsIgnoreCase("SYSDBA")||internalLogin.equalsIgnoreCase("SYSOPER")||internalLogin.equalsIgnoreCase("SYSASM"))) ))
        {
          // The retry uses a new property set holding only user, password, prelim_auth=true and
          // internal_logon, so global, plugin and tns_admin entries are dropped, and it goes
          // through DriverManager rather than the data source.
          Properties duplicateProperties = new Properties();
          String userName = props.getProperty("user");
          if (userName != null)
          {
            duplicateProperties.setProperty("user", userName);
          }
          String password = props.getProperty("password");
          if (password != null)
          {
            duplicateProperties.setProperty("password", password);
          }
          duplicateProperties.setProperty("prelim_auth", "true");
          duplicateProperties.setProperty("internal_logon", internalLogin);
          try
          {
            conn = DriverManager.getConnection(URLString, duplicateProperties);
            try
            {
              Logger.getLogger(this.getClass().getName()).log(Level.INFO, "(prelim auth) conn.isClosed()=" + conn.isClosed());
            }
            catch (SQLException ee)
            {
              Logger.getLogger(this.getClass().getName()).log(Level.INFO, "(prelim auth) conn.isClosed()_exception", ee);
            }
            // Marks the session as preliminary, keeps the original error code for later use, and
            // records the URL and full properties. Feedback still holds the original error, so the
            // finally block reports it even though a connection is returned.
            ctx.putProperty("script.runner.PRELIM_AUTH", Boolean.TRUE);
            ctx.putProperty("PRELIMAUTHPREERROR", ((SQLException)e).getErrorCode());

            if (ctx != null)
            {
              ctx.putProperty("cli.conn.url", URLString);
              ctx.putProperty("cli.conn.props", props);
            }
          }
          catch (Throwable t2)
          {
            // When the preliminary attempt also fails, the original error is logged here. The
            // finally block then adds the preliminary error with " prelim_auth" after the user,
            // giving two lines.
            if (log)
            {
              if (!ctx.isSQLPlusClassic())
              {
                urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", user, URLString, feedback));
              }
              else
              {
                SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString, feedback);
              }
            }
            feedback = "";
            feedback = t2.getLocalizedMessage();
            if (feedback == null)
            {
              feedback = e.getMessage(); // fall back to the original error
            }
            if (feedback != null)
            {
              feedback = feedback.trim();
            }
            else
            {
              feedback = "";
            }
            prelimAuthThrown = true;
            throw t2;
          }
        }
        else
        {
          // Errors not eligible for preliminary authentication are rethrown after the finally
          // block records their message.
          throw e;
        }
      }
      finally
      {
        if (feedback != null && !feedback.equals(""))
        {
          user = props.getProperty("user");
          if (user == null)
          {
            user = "";
          }
          if (prelimAuthThrown)
          {
            user += " prelim_auth";
          }
          if (log)
          {
            if (!ctx.isSQLPlusClassic())
            {
              urlMessage.add(ScriptRunnerDbArb.format("URL_MESSAGE", user, URLString, feedback));
            }
            else
            {
              SQLPLUSUtil.classicUrlMessageAdd(urlMessage, user, URLString, feedback);
            }
          }
        }
      }
    }
    return conn;
  }

  private Connection lowLevelConnect(String urlin, Properties props) throws SQLException
  {
    String url = urlin;
    if (ctx.getProperty("script.runner.jline") != null && url != null)
    {
      if (url.startsWith("http:") || url.startsWith("https:"))
      {
        // add jdbc:oracle:orest connection interface
        url = "jdbc:oracle:" + "orest" + "@" + url;
      }
    }
    if (url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("jdbc:oracle:" + "orest")))
    {
      // /orest needs to have a / at the end
      if (!url.endsWith("/"))
      {
        if (url.indexOf('?') == -1)
        {
          url = url + '/';
        }
      }
    }
    if (ctx != null)
    {
      ctx.putProperty("cli.conn.url", url);
      ctx.putProperty("cli.conn.props", props);
    }
    boolean doDebug = false;
    if (url != null && (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("jdbc:oracle:"+"orest")))
    {
      doDebug = true;
    }
    if (doDebug)
    {
      if (url.startsWith("jdbc:oracle:"+"orest"))
      {
      }
    }
    // orest and nucleo URLs go straight through DriverManager; all other URLs go through the data
    // source configured by the subclass.
    Connection forReturn = ( url.startsWith("jdbc:oracle:" + "orest") || url.startsWith("jdbc:oracle:nucleo") ) ?
      DriverManager.getConnection(url, props) :
      createDataSource(url, props).getConnection();
    if (doDebug)
    {
      oracle.dbtools.util.Logger.info(getClass(),"Connection got, class:"+forReturn.getClass());
    }
    return forReturn;
  }

  /**
   * Also used by the password-reset callback in logConnectionURL, so a reconnect after a password
   * change gets the same data source configuration.
   */
  private OracleDataSource createDataSource(String url, Properties props) throws SQLException
  {
    OracleDataSource dataSource = new oracle.jdbc.datasource.impl.OracleDataSource();
    
    // putAll makes a separate Properties copy, so configureDataSource can change it without
    // altering the caller's set.
    Properties filteredProps = new Properties();
    filteredProps.putAll(props);
    
    configureDataSource(dataSource, url, filteredProps);
    
    return dataSource;
  }
}
