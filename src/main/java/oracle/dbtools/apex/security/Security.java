/*
 * Decides whether an HTTP request may run a PL/SQL procedure, and can also authenticate the caller
 * through a configured database function. The constructor reads configuration into lowercased
 * regex inclusion and exclusion lists and into function names. isValidRequest then checks
 * identifier syntax and resolves the procedure through the context's OWA. It consults the
 * context's shared cache of validation results, runs the configured validation mode and matches
 * the resolved name against both lists, leaving an HTTP or database error code in _errCode.
 * authenticateRequest binds basic-auth credentials, the client IP and the host into an anonymous
 * PL/SQL block, and throws an unauthorized challenge when the function answers false.
 */
package oracle.dbtools.apex.security;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.Procedure;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.auth.HttpBasicAuthentication;
import oracle.dbtools.http.auth.HttpBasicChallengeConstraint;
import oracle.dbtools.http.errors.PlainUnauthorizedException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleCallableStatement;

/**
 * 
 *This class manages the security aspect of the Http requests that ModApex handles.
 *
 */

public class Security {

  
  /**
   * Records which path produced a validation answer: CACHED when it came from the shared cache,
   * NOT_CONFIGURED when no validation function name is set.
   */
  public enum ValidationMode {
    ORDS_DEFAULT, APEX_DEFAULT, CUSTOM, NOT_CONFIGURED, CACHED
  }

  /**
   * Pairs the exclude flag with the mode that produced it; allowed() is simply the negation of
   * exclude.
   */
  public class ValidationFunctionResult {
    boolean exclude;
    ValidationMode validationExecuted;

    public ValidationFunctionResult(ValidationMode validationExecuted, boolean exclude) {
      this.exclude = exclude;
      this.validationExecuted = validationExecuted;
    }

    public boolean allowed() {
      return !exclude;
    }

    public boolean exclude() {
      return exclude;
    }

    public ValidationMode validationExecuted() {
      return validationExecuted;
    }

  }

  /**
   * Taken from the context once so that every check and error path logs through the same sink.
   */
  private final Log log;

  /**
   * The procedure name and the validated-procedures cache come from the context, so the cache is
   * shared with whatever else holds that context; init then parses configuration once per
   * instance.
   */
  public Security(ModApexContext ctx) {
    this.log = ctx.getLog();
    this._ctx = ctx;
    this._procedureName = ctx.getProcedureName();
    this._validatedProceduresCache = ctx.getValidatedProceduresCache();
    init(ctx.getConfiguration());
  }

  /**
   * 
   * Returns error code - 400 (invalid procedure name),
   *                      403 (procedure not allowed),
   *                      404 (procedure not found),
   *                      201 (validation function not declared)
   *                      or the database error code of a failed validation
   * 
   * @return int error code
   * 
   */  
  public int getErrorCode() {
    // Stays 0 until a check fails; isValidRequest sets HTTP codes, and the SQL catch blocks store
    // the database error code or 201.
    return _errCode;
  }

  /**
   * Returns requested procedure name
   *  
   * @return String
   * 
   */  
  public String getProcedureName() {
    return _procedureName;
  }

  /**
   * Authenticates the request with the configured request authentication function,
   * passing the basic authentication credentials, the client ip address and host name.
   * 
   * Throws a PlainUnauthorizedException when the request is not authenticated.
   */
  public void authenticateRequest() throws IOException, UnsupportedCallbackException {
    //Is there an nuthentication function configured ?
    if (_requestAuthenticationFunction!=null && !_requestAuthenticationFunction.trim().isEmpty()) {
      
      // The configured name replaces the %s inside AUTHENTICATION_FUNCTION, so it must form a
      // PL/SQL boolean expression; for example "my_pkg.auth" yields "if (my_pkg.auth = TRUE)
      // then".
      String validationFunction = String.format(AUTHENTICATION_FUNCTION, this._requestAuthenticationFunction);
      
      // Using JAAS to get user and password from the auth header if there is one
      CallbackHandler handler = new HttpBasicAuthentication(_ctx.getHttpServletRequest());
      // JAAS callbacks are filled by the basic-auth handler from the request; the code below
      // treats a missing name or password as SQL NULL.
      PasswordCallback passwordCallback = new PasswordCallback("password", false);
      NameCallback nameCallback=new NameCallback("user");
      Callback [] callbacks={passwordCallback,nameCallback};
      handler.handle(callbacks);
      
      boolean isAutenticated=false;
      String realm=null;
      
      String userId=nameCallback.getName();
      char [] password=passwordCallback.getPassword();
      // getClientIPAddress returns a four-element array in every case, which the index-table bind
      // below requires.
      int[] ipAddress=this.getClientIPAddress(this._ctx.getHttpServletRequest());

      String hostname = this.getClientHostName(_ctx.getHttpServletRequest());

      
      // Positions 1 to 4 match the owa.user_id, password, ip_address and hostname assignments in
      // the block; 5 and 6 are the realm and the 'true'/'false' result.
      try (OracleCallableStatement stmt = (OracleCallableStatement) this._ctx.getConnection().prepareCall(validationFunction))
      {                           
        if (userId==null)
          stmt.setNull(1,Types.VARCHAR);
        else
          stmt.setString(1, userId);
        
        if (password==null)
          stmt.setNull(2, Types.VARCHAR);
        else
          stmt.setString(2, new String(password));
        
        // Binds the int array as a PL/SQL index-by table for owa.ip_address, with both the maximum
        // and current length equal to the array length.
        stmt.setPlsqlIndexTable(3,ipAddress,ipAddress.length,ipAddress.length,Types.INTEGER, IP_ADDRESS_LENGTH);
        
        if (hostname == null) {
          stmt.setNull(4, Types.VARCHAR);
        }
        else {
          stmt.setString(4, hostname);
        }       
        
        stmt.registerOutParameter(5,Types.VARCHAR);
        stmt.registerOutParameter(6,Types.VARCHAR);                                
        stmt.execute();
        
        realm=stmt.getString(5); 
        // Boolean.parseBoolean ignores case, so the block's 'true' gives true and any other value,
        // including NULL, gives false.
        isAutenticated = Boolean.parseBoolean(stmt.getString(6));
        
        if (this._ctx.isDebug())
          _ctx.debug("\n ** checkRequestAuthenticationFunction()," + "> isAuthenticated= " + isAutenticated + "\n");
         
        
      } catch (SQLException e) {
        // On a SQL failure isAutenticated stays false, so once handleError returns the request is
        // still challenged below.
        if (log.isLoggable(Log.SEVERE)) {
          StringBuilder _errorMessage =new StringBuilder(); 
          _errorMessage.append("\nRequest Authentication Function Failed:\n" + e.getMessage()
                  + "\n");        
          log.severe(_errorMessage.toString());
        }
        this._ctx.handleError (e);                
      }
      if (!isAutenticated) {
        // realm is the value of owa.protection_realm; it is still null when the call failed before
        // reading it.
        HttpBasicChallengeConstraint constraint = new  HttpBasicChallengeConstraint(realm);
       throw new PlainUnauthorizedException(new UnauthorizedException(null,constraint.challenges(), new Reason[0]));
      }
    }
  }
  
  private String getClientHostName(HttpServletRequest request) {
    // Passed as owa.hostname; the bind above writes SQL NULL when the container returns null.
    String hostname = request.getRemoteHost();

    return hostname;
  }

  private int[] getClientIPAddress(HttpServletRequest request)
  {
    
    // APEX expects an integer array containing 4 integer elements where each of the 
    // 4 elements denotes a byte in the ip address.
    // Handling loopback in ipv4 & ipv6.  TODO;handle non standard loopbacks?
    int[] remoteAddressIntArray=INVALID_IP;
    // A null address throws inside the try block and also falls back to INVALID_IP.
    String remoteAddress=request.getRemoteAddr();
    
    try
    {      
      // Not the greatest way to determine if the address is ipv6 format.
      if (remoteAddress.indexOf(":")!=-1)
      {
        remoteAddressIntArray=createIPV4AddressFromIPV6(remoteAddress);
      }
      else
      {
        // split takes a regex, so the dot is quoted; an unquoted "." would match every character
        // and leave no parts.
        String [] remoteAddressParts=remoteAddress.split(Pattern.quote("."));
        remoteAddressIntArray=new int[IP_ADDRESS_LENGTH];
        // Only the first four parts are read, so "1.2.3.4.5" becomes {1,2,3,4}.
        for(int i=0;i<remoteAddressIntArray.length;i++)
          remoteAddressIntArray[i]=Integer.parseInt(remoteAddressParts[i]);
      }
    }
    catch(Throwable t)
    {
      // Keep processing request, default to invalid ip array.
      log.finest("Problem deciphering the ip address:"+remoteAddress);
      log.finest(t.getMessage());
      
      remoteAddressIntArray=INVALID_IP;
    }
    
    return remoteAddressIntArray;
  }

  /**
   * Only the exact strings "::1" and "0:0:0:0:0:0:0:1" map to {0,0,0,1}; every other IPv6 address
   * returns INVALID_IP.
   */
  private int [] createIPV4AddressFromIPV6(String remoteAddress)
  {
    // See if the remote address is a loopback
    for(String ipv6LocalAddress:LOCAL_IPV6_IP_ADDRESSES)
        if (ipv6LocalAddress.equals(remoteAddress))
           return LOCAL_IPV6_TO_IPV4_MAPPING;

    // Todo: Create ipv4 address from ipv6 address       
    return INVALID_IP;  
  }
  
  /**
   * This method establishes whether the request of the procedure is to be accepted
   * or rejected by ModApex by checking the configuration of Inclusion & Exclusion
   * lists as well as making a call to the the request validation function, if defined. 
   * 
   * @return boolean isValid 
   */
  public boolean isValidRequest() throws IOException {

    // Checks run in a fixed order: syntax (400), then resolution (404), then the validation
    // function and the lists (403). The first failure returns immediately.
    boolean isValid = true;

    String procedureName = this._procedureName;

    if (this._ctx.isDebug()) {
      this._ctx.debug("\n isValidRequest(), procedure name: <" + procedureName + ">\n");
    }

    // Rejects malformed names before any database work, so a bad name never reaches
    // validateProcedure.
    if (!DatabaseIdentifiers.isValidQualifiedIdentifier(procedureName)) {      
      _errCode = HttpURLConnection.HTTP_BAD_REQUEST;
      isValid = false;
      return isValid;
    }

    Procedure resolvedProcedure = _ctx.getOWA().validateProcedure();

    if (resolvedProcedure == null || !resolvedProcedure.isValid() ) {
      _errCode = HttpURLConnection.HTTP_NOT_FOUND; // Throw a nice 404
      isValid = false;
      return isValid;
    }
    // An empty or null requested name is accepted without validation-function or list checks.
    if (procedureName == null || procedureName.isEmpty()) {
      isValid = true;
      return isValid;
    } else {

      String resolvedProcedureName = resolvedProcedure.resolvedName();

      boolean validatedProcedureName = DatabaseIdentifiers.isValidQualifiedIdentifier(resolvedProcedureName);
      // The || operators short-circuit, so the validation function runs before both lists and they
      // are skipped once it excludes. Its result may come from the cache. An inclusion-list miss
      // returns true here, meaning reject.
      if (!validatedProcedureName || checkRequestValidationFunction(resolvedProcedure, getProcedureIdentifier(resolvedProcedure)).exclude()
              || checkInclusionList(resolvedProcedureName) || checkExclusionList(resolvedProcedureName)) {
        isValid = false;
        // A failed validation function may already have stored a database error code; that code is
        // kept rather than replaced with 403.
        if (_errCode == 0) {
          _errCode = HttpURLConnection.HTTP_FORBIDDEN; // This is somewhat ambiguous however
                                                        // 406 not appropriate in this case
        }
        return isValid;                                                                           
      }

      isValid = true;
    }

    return isValid;
  }

  /**
   * Builds the cache key from the request location with its query parameters cleared, the resolved
   * name and the PL/SQL version, so requests differing only in parameters share one entry.
   */
  private ValidateProcedureRequest getProcedureIdentifier(Procedure resolvedProcedure) {
    // The procedure is identified by the request location without its parameters
    UriRequest uriRequestNoParams = UriRequest.builder(_ctx.getHttpServletRequest()).clearParameters().build();
    String absoluteLocation = uriRequestNoParams.getAbsoluteLocation();
    return new ValidateProcedureRequest(absoluteLocation, resolvedProcedure.resolvedName(),
            resolvedProcedure.plsqlVersion());
  }
 
  private String _procedureName = null;
 
  /**
   * Returns true, meaning reject, on the first pattern that fully matches the lowercased name,
   * since String.matches anchors both ends. With the default list, "dbms_output.put_line" matches
   * "dbms\_.*".
   */
  private boolean checkExclusionList(String procedureName) {

    // The list field is final and always created, so in practice only the isEmpty branch applies;
    // an empty list excludes nothing.
    if ((_exclusionList == null) || (_exclusionList.isEmpty()))
      return false;

    boolean exclude = false;

    // Checking for exclusions
    Iterator<String> iter = _exclusionList.iterator();

    String s = null;
    String lcProcName = procedureName.toLowerCase();

    while (iter.hasNext()) {
      s = iter.next();
      if (!lcProcName.matches(s)) {
        continue;
      }
      if (this._ctx.isDebug()) {
        _ctx.debug("\n ** checkExclusionList(), FOUND item match for " + s + " for name: "
                + procedureName + "\n");
      }
      exclude = true;
      break;
    }

    return exclude;
  }

  /**
   * Acts as an allow list: when it has entries, the name is rejected (true) unless some pattern
   * fully matches the lowercased name. An empty list restricts nothing.
   */
  private boolean checkInclusionList(String procedureName) {

    // If inclusion list is empty, we bail out
    if ((_inclusionList == null) || (_inclusionList.isEmpty()))
      return false;

    boolean exclude = true;

    // Checking for inclusion.
    Iterator<String> iter = _inclusionList.iterator();

    String s = null;
    String lcProcName = procedureName.toLowerCase();

    while (iter.hasNext()) {
      s = iter.next();

      if (!lcProcName.matches(s))
        continue;

      if (this._ctx.isDebug()) {
        _ctx.debug("\n ** checkInclusionList(), FOUND item match for " + s + " for name: "
                + procedureName + "\n");
      }
      exclude = false;
      break;

    }
    return exclude;
  }

  /**
   * This method establishes whether the request of the procedure is to be accepted
   * or rejected by ModApex.
   * 
   * This may differ based on ModApex configuration:
   * 
   * a) APEX_DEFAULT - In the default case using APEX's default procedure 'wwv_flow_epg_include_modules.authorize'.
   * b) ORDS_DEFAULT - ORDS default using the ords_util.authorize_plsql_gateway procedure
   * c) CUSTOM setting of ModApex configuration setting (security.requestValidationFunction)
   * 
   * @return the validation result 
   */
  protected ValidationFunctionResult checkRequestValidationFunction(Procedure procedure, ValidateProcedureRequest procedureIdentifier)
          throws IOException {

    // Consults the shared cache first, so a cached answer skips both mode selection and the
    // database call and is reported as CACHED.
    boolean exclude = true;
    String unresolvedProcedureName = procedure.name();
    
    Boolean maybeExclude = _validatedProceduresCache.get(procedureIdentifier);
    if (maybeExclude !=null) {
      exclude=maybeExclude;
      if (this._ctx.isDebug()) {
        this._ctx.debug("\n Checking procedure <" + unresolvedProcedureName + ">  exclude= " + exclude + "\n");
      }
      return new ValidationFunctionResult(ValidationMode.CACHED, exclude);
    }
    
    // The mode is recomputed on each uncached call because the ORDS fallback below can change
    // _requestValidationFunction.
    ValidationMode configuredValidation = determineValidationMode();
    switch (configuredValidation) {
      case NOT_CONFIGURED:
        return new ValidationFunctionResult(configuredValidation, false);
      case ORDS_DEFAULT:
        log.fine("Using ORDS procedure validation for: " + procedureIdentifier);
        return checkOrdsRequestValidationFunction(procedure, procedureIdentifier);
      case APEX_DEFAULT:
        log.fine("Using APEX procedure validation for: " + procedureIdentifier);
        return checkApexRequestValidationFunction(unresolvedProcedureName, procedureIdentifier);
      // CUSTOM is the only remaining mode, so default handles it.
      default:
        log.fine("Using CUSTOM procedure validation for: " + procedureIdentifier);
        return checkCustomRequestValidationFunction(unresolvedProcedureName, procedureIdentifier);
    }
  }

  /**
   * Asks ords_util.authorize_plsql_gateway about the resolved owner, package and procedure; only
   * the two enabled_* answers allow the procedure, and any other value, including null, excludes
   * it.
   */
  private ValidationFunctionResult checkOrdsRequestValidationFunction(Procedure procedure,ValidateProcedureRequest procedureIdentifier) {
    boolean exclude = true;
    try
    {
      String allowListOutput;
      if ( ConnectionType.type(_ctx.getConnection()) != ConnectionType.EMULATOR) {
        try (OracleCallableStatement stmt = (OracleCallableStatement) this._ctx.getConnection()
                .prepareCall(VALIDATION_FUNCTION_ORDS))
        {
          stmt.registerOutParameter(1, Types.VARCHAR);
          stmt.setString(2, procedure.owner());
          stmt.setString(3, procedure.packageName());
          stmt.setString(4, procedure.procedureName());
          stmt.execute();
          allowListOutput = stmt.getString(1);
        }
      }
      else
      {
        // For EMULATOR connections the function is queried with SELECT; column 1 holds its answer
        // and column 2 a dotted version string.
        try (PreparedStatement stmt = this._ctx.getConnection()
                .prepareStatement(VALIDATION_FUNCTION_ORDS_JUNIT))
        {
          stmt.setString(1, procedure.owner());
          stmt.setString(2, procedure.packageName());
          stmt.setString(3, procedure.procedureName());
          
          ResultSet rs = stmt.executeQuery();
          rs.next();
          
          String ordsVersion = rs.getString(2);
          String [] segments = ordsVersion.split("\\.");
          int major =  Integer.parseInt(segments[0]);
          int minor =  Integer.parseInt(segments[1]);
            
          // Versions 22.3 and later use column 1; for example "22.2" gives major 22 and minor 2
          // and goes to the throw, which the catch below treats as a missing function.
          if (major > 22 || (major == 22 && minor >= 3)) {
            allowListOutput = rs.getString(1);
          } else {
            throw new SQLException("Mock of could not find the procedure PLS-00302");
          }
        }
      }

      boolean isValidProcedure = ALLOWED_CROSS_ORIGIN.equals(allowListOutput) || ALLOWED_SAME_ORIGIN.equals(allowListOutput);
      
      exclude=!isValidProcedure;
      
      // Only a completed call reaches this line, so an answer is cached only when no SQL error
      // occurred.
      addName(procedureIdentifier, exclude);
      if (this._ctx.isDebug()) {
        this._ctx.debug("\n ** checkOrdsRequestValidationFunction(), <" + procedure.name() + "> exclude= "
                + exclude + " using ords' validation function\n");
      }
          
    } catch (SQLException e) {
      
      _errCode = SQLExceptions.getErrorCode(e); 
      // When the function is missing (PLS-00201 or PLS-00302 in the message), the error code is
      // cleared and the instance switches permanently to the APEX default function. The result
      // then reports APEX_DEFAULT mode.
      if (e.getMessage().indexOf("PLS-00201") > 0 || e.getMessage().indexOf("PLS-00302") > 0) {
        _errCode = 0;
        StringBuilder _errorMessage =new StringBuilder(); 
        _errorMessage.append("The configured request validation function cannot be found. Please check "
                + "security.requestValidationFunction pool setting. Falling back to APEX Request Validation Function");
        log.warning(_errorMessage.toString());
        String unresolvedProcedureName = procedure.name();
        _requestValidationFunction = APEX_DEFAULT_VALIDATION_FUNCTION;
        return checkApexRequestValidationFunction(unresolvedProcedureName, procedureIdentifier);
      }
      if (log.isLoggable(Log.SEVERE)) {
        StringBuilder _errorMessage =new StringBuilder(); 
        _errorMessage.append("\nORDS Request Validation Function Failed:\n" + e.getMessage() + "\n");
        log.severe(_errorMessage.toString());
      }
      // For other SQL errors exclude stays true, so the procedure is refused, and nothing is
      // cached.
      this._ctx.handleError (e);                      
    }
   
  return new ValidationFunctionResult(ValidationMode.ORDS_DEFAULT,exclude);
        
  }

  private ValidationFunctionResult checkApexRequestValidationFunction(String unresolvedProcedureName,ValidateProcedureRequest procedureIdentifier) { 
    return new ValidationFunctionResult(ValidationMode.APEX_DEFAULT,checkRequestValidationFunctionUnresolved(unresolvedProcedureName, procedureIdentifier));
  }

  private ValidationFunctionResult checkCustomRequestValidationFunction(String unresolvedProcedureName,ValidateProcedureRequest procedureIdentifier) {  
    return new ValidationFunctionResult(ValidationMode.CUSTOM,checkRequestValidationFunctionUnresolved(unresolvedProcedureName, procedureIdentifier));
  }
  
  /**
   * Returns the exclude flag. A javascript type takes precedence and treats the configured value
   * as script text. A name without ':' is called with positional binds; with ':' the value is used
   * as a whole expression with named binds, for example "pkg.check(:PROCNAME, :URL)".
   */
  private boolean checkRequestValidationFunctionUnresolved(String unresolvedProcedureName,ValidateProcedureRequest procedureIdentifier) {
    boolean exclude = true;

    // For example "pkg.allow" gives "if (pkg.allow(?)) then", with bind 1 the unresolved name and
    // bind 2 the 'TRUE'/'FALSE' output.
    String validationFunction = String.format(VALIDATION_FUNCTION, this._requestValidationFunction);
    
    if (_validationFunctionType != null && _validationFunctionType.equalsIgnoreCase("javascript")) {
      return checkScript(_requestValidationFunction);
    }
    
    if (_requestValidationFunction.indexOf(":") == -1) {
      try
      {
        if ( ConnectionType.type(_ctx.getConnection()) != ConnectionType.EMULATOR)
        {

          try (OracleCallableStatement stmt = (OracleCallableStatement) this._ctx.getConnection()
                  .prepareCall(validationFunction))
          {
            stmt.setString(1, unresolvedProcedureName);
            stmt.registerOutParameter(2, Types.VARCHAR);
            stmt.execute();
            
            // The block writes 'TRUE' or 'FALSE'; parseBoolean ignores case, so 'TRUE' allows the
            // procedure.
            boolean isValidProcedure = Boolean.parseBoolean(stmt.getString(2));
            
            exclude=!isValidProcedure;
            
            // Only this branch and the ORDS path write to the cache; emulator, named-bind and
            // script answers are recomputed on every request.
            addName(procedureIdentifier, exclude);
            if (this._ctx.isDebug()) {
              this._ctx.debug("\n ** checkRequestValidationFunction(), <" + unresolvedProcedureName + "> exclude= "
                      + exclude + "\n");
            }
          }
        }
        else
        {
          // On EMULATOR connections the function is queried directly, and its answer is read from
          // the second column of the row.
          String validationFunctionJunit = String.format(VALIDATION_FUNCTION_JUNIT, this._requestValidationFunction);

          try (CallableStatement stmt = this._ctx.getConnection()
                  .prepareCall(validationFunctionJunit))
          {
            stmt.setString(1, unresolvedProcedureName);
            
            ResultSet rs = stmt.executeQuery();
            
            rs.next();
            
            rs.getString(2);
            boolean isValidProcedure = Boolean.parseBoolean(rs.getString(2));
            
            exclude=!isValidProcedure;
          }
        }
            
      } catch (SQLException e) {
        
        _errCode = SQLExceptions.getErrorCode(e); 
        // PLS-00201 means the identifier is not declared; it is reported as 201, which
        // getErrorCode documents.
        if (e.getMessage().indexOf("PLS-00201") > 0)
          _errCode = IDENTIFIER_MUST_BE_DECLARED;
        if (log.isLoggable(Log.SEVERE)) {
          StringBuilder _errorMessage =new StringBuilder(); 
          _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage() + "\n");
          log.severe(_errorMessage.toString());
        }
        this._ctx.handleError (e);                      
      }
    } else {
      // The configured text goes into the if condition unchanged, and the result comes back
      // through the named :RET bind.
      String sql = String.format(VALIDATION_FUNCTION_WITH_BINDS, this._requestValidationFunction);

      try (OracleCallableStatement stmt = (OracleCallableStatement) this._ctx.getConnection().prepareCall(sql);) {
        String value = null;
        for (String bind : VALIDATION_BINDS) {
          _ctx.debug("Security Bind: " + bind);
          // Only binds that appear in the configured expression are set. The block starts with
          // "declare", so a match is never at index 0 and > 0 detects every occurrence.
          if (sql.indexOf(":" + bind) > 0) {
            // get the value
            if (bind.equals("PROCNAME")) {
              value = unresolvedProcedureName;
            } else if (bind.equals("URL")) {
              // The value is the full request URL, plus "?" and the query string when one is
              // present.
              HttpServletRequest req = _ctx.getHttpServletRequest();
              String url = null;
              if (req.getQueryString() != null) {
                url = req.getRequestURL().toString() + "?" + req.getQueryString().toString();
              } else {
                url = req.getRequestURL().toString();
              }
              value = url;
            } else {
              // Any other bind name takes the request parameter of the same name, or SQL NULL when
              // it is absent.
              value = _ctx.getParameter(bind);
            }

            // set the bind
            if (value == null) {
              stmt.setNull(bind, Types.VARCHAR);
            } else {
              stmt.setString(bind, value);
            }

            // show the bind in the log
            this._ctx.debug("---> " + value);
            this._ctx.debug("\n");
          }

        }

        // RET is the only out bind; the named-parameter setters and getString("RET") come from
        // OracleCallableStatement.
        stmt.registerOutParameter("RET", Types.VARCHAR);
        stmt.execute();

        boolean isValidProcedure = Boolean.parseBoolean(stmt.getString("RET"));

        exclude = !isValidProcedure;

        if (this._ctx.isDebug()) {
          this._ctx.debug("\n ** checkRequestValidationFunction(), <" + unresolvedProcedureName + "> exclude="
                  + exclude + "\n");
        }
      } catch (SQLException e) {
        _errCode = SQLExceptions.getErrorCode(e); 
        if (e.getMessage().indexOf("PLS-00201") > 0)
          _errCode = IDENTIFIER_MUST_BE_DECLARED;
        if (log.isLoggable(Log.SEVERE)) {
          StringBuilder _errorMessage = new StringBuilder();
          _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage() + "\n");
          log.severe(_errorMessage.toString());
        }
        this._ctx.handleError(e);
      }
    }
    return exclude;
  }
  
  /**
   * Stores the exclude flag under the request key; getCacheSize and getMaxEntries report the same
   * shared cache.
   */
  private void addName (ValidateProcedureRequest key, boolean value) {    
     _validatedProceduresCache.put(key, value);
  }

  public int getCacheSize() {
    return _validatedProceduresCache.size();
  }

  public int getMaxEntries() {
     return _validatedProceduresCache.maxSize(); 
  }
  private ModApexContext _ctx = null;
  /**
   * Reset only by the ORDS fallback; nothing else sets it back to 0 during the object's life.
   */
  private int _errCode = 0;
  
  /**
   * Both lists hold lowercased regexes produced by convertToRegEx; the default exclusions are
   * added before any user entries.
   */
  private final ArrayList<String> _exclusionList = new ArrayList<>();
  private final ArrayList<String> _inclusionList = new ArrayList<>();
  /**
   * Can change after construction: the ORDS fallback replaces it with
   * APEX_DEFAULT_VALIDATION_FUNCTION.
   */
  private String _requestValidationFunction = null;
  private String _requestAuthenticationFunction = null;
  private String _validationFunctionType;


  public static final String APEX_DEFAULT_VALIDATION_FUNCTION="wwv_flow_epg_include_modules.authorize";
  public static final String ORDS_DEFAULT_VALIDATION_FUNCTION="ords_util.authorize_plsql_gateway";
  
 
  /**
   * Written as wildcards, not regexes, and converted when added; for example "sys.*" becomes
   * "sys\..*".
   */
  private final static String[] DEFAULT_EXCLUSION_LIST = { "sys.*", "dbms_*", "utl_*", "owa_cx.*",
          "owa_init.*", "owa_custom.*", "owa_pattern.*", "owa_opt_lock.*", "owa_text.*",
          "owa_cookie.*", "owa_image.*", "owa_match.*", "owa_sec.*", "owa_global.*", "owa_cache.*",
          "owa_util.*", "owa.*", "htp.*", "htf.*", "wpg_docload.*", "dvsys.*", "pvqsys.*" };
  
  private final static int IDENTIFIER_MUST_BE_DECLARED = 201; 
  private static final int COULD_NOT_FIND_FUNCTION_IN_DB = 302;
  /**
   * The only two answers from the ORDS function that allow the procedure.
   */
  private static final String ALLOWED_CROSS_ORIGIN = "enabled_cross_origin";
  private static final String ALLOWED_SAME_ORIGIN = "enabled_same_origin";

  /**
   * Converts a wildcard pattern to a regex: '*' matches any run and '?' one character. '.', '$'
   * and '_' are escaped first, so the dots inserted later stay unescaped. For example "owa_util.*"
   * becomes "owa\_util\..*". A blank entry returns empty, and callers drop it.
   */
  public static String convertToRegEx (String s) {
               
    String regEx=s.trim();
    
    if (regEx==null || regEx.length()<=0) return regEx;
    
    regEx = regEx.replace(".","\\.");
    regEx = regEx.replace("$","\\$");
    regEx = regEx.replace("_","\\_");
    regEx = regEx.replace("*",".*");
    regEx = regEx.replace("?",".");
    
    return regEx;
  }

  private final ValidatedProceduresCache _validatedProceduresCache;
  private final static String [] VALIDATION_BINDS = { "URL", "PROCNAME", "P_FLOW_ID" , "P_FLOW_STEP_ID", "P_INSTANCE" , "P_PAGE_SUBMISSION_ID", "P_REQUEST"};
  /**
   * Two positional binds: 1 is the procedure name passed to the function and 2 receives 'TRUE' or
   * 'FALSE'.
   */
  private static final String VALIDATION_FUNCTION = "declare \n  is_Valid varchar2(5);\nbegin \n "
          + " if (%s(?)) then\n  is_Valid := 'TRUE';\n  else is_Valid := 'FALSE';\n"
          + "  end if;\n  ? := is_Valid;\nend;";
  private static final String VALIDATION_FUNCTION_JUNIT = "SELECT %s(?) FROM DUAL";
  private static final String VALIDATION_FUNCTION_WITH_BINDS = "declare \n  is_Valid varchar2(5);\nbegin \n  if (%s) then\n  is_Valid :="
           + " 'TRUE';\n  else is_Valid := 'FALSE';\n  end if;\n  :RET := is_Valid;\nend;";
  /**
   * Bind 1 receives the function's answer; binds 2 to 4 are owner, package and procedure name.
   */
  private final static String VALIDATION_FUNCTION_ORDS =
    "BEGIN \r\n" +
    "    ? := ords_util.authorize_plsql_gateway(?, ?, ?); END;";
  private final static String VALIDATION_FUNCTION_ORDS_JUNIT =
    "SELECT ords_util.authorize_plsql_gateway(?, ?, ?) FROM DUAL";

  /**
   * Sets the owa globals before calling the configured function, so that function can read them;
   * it then returns owa.protection_realm and 'true'/'false' in binds 5 and 6.
   */
  private static final String AUTHENTICATION_FUNCTION="declare \n  "
          + "v_authorized varchar2(5);\n"
          + "begin\n"
          + " owa.user_id     := ?;     \n"
          + " owa.password    := ?;     \n"
          + " owa.ip_address  := ?;     \n"
          + " owa.hostname    := ?;     \n"
          + " if (%s = TRUE) then\n"
          + "  v_authorized:= 'true';    \n"
          + " else                      \n"
          + "  v_authorized := 'false';    \n"
          + " end if;                   \n"
          + "  ? := owa.protection_realm;   \n"
          + "  ? := v_authorized;           \n"
          + "end;";  
 
   /**
    * Also the required length of every array returned by getClientIPAddress.
    */
   private final static int IP_ADDRESS_LENGTH = 4; // IP version 4 address is 4 bytes long.
   private final static String[] LOCAL_IPV6_IP_ADDRESSES = new String []{"::1","0:0:0:0:0:0:0:1"};
   private final static int[] LOCAL_IPV6_TO_IPV4_MAPPING = new int[] {0,0,0,1};
   private final static int [] INVALID_IP = new int[] {0,0,0,0};
   
  /**
   * Returns the exclude flag. Builds a map of server and request variables plus all headers and
   * parameters, evaluates the configured text and calls its isValid function with that map. A
   * "true" result allows the procedure; a script error or a missing isValid excludes it.
   */
  private boolean checkScript(String script) {
    log.info("Executing JavaScript security Function");
    
    ScriptEngineManager mgr = new ScriptEngineManager();
    ScriptEngine engine = mgr.getEngineByName("JavaScript");
    Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
    HashMap<String,String> map = new HashMap<String,String>();
    
    HttpServletRequest req = _ctx.getHttpServletRequest();
            
    map.put("HOST", req.getServerName());
    map.put("PORT", "" + req.getServerPort());
    map.put("REFERER", req.getHeader("referer"));
    map.put("USER_AGENT", req.getHeader("user-agent"));
    map.put("URI", req.getRequestURI());
    map.put("QUERY_STRING", req.getQueryString());
    map.put("REMOTE_ADDR", req.getRemoteAddr());
    map.put("REQUEST_METHOD", req.getMethod());
    map.put("REQUEST_PROTOCOL", req.getScheme());
    map.put("REQUEST_SCHEME", req.getScheme());
    // Keeps the last path segment including its slash; for example "/ords/f" gives "/f".
    map.put("SCRIPT_NAME", req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/")));   
    map.put("SCRIPT_PREFIX", "");
    map.put("SERVER_NAME", req.getServerName());
    map.put("SERVER_PORT", "" + req.getServerPort());
    map.put("SERVER_PROTOCOL", req.getProtocol());

    // Headers and then request parameters go into the same map after the fixed keys. A parameter
    // with the same name as a header replaces its value, and the fixed keys keep their own values.
    HashMap<String,String> fixed = new HashMap<String,String>(map);
    Enumeration<String> headers = this._ctx.getHttpServletRequest().getHeaderNames();
    while (headers.hasMoreElements()) {
      String header = headers.nextElement();
      map.put(header, this._ctx.getHttpServletRequest().getHeader(header));
    }

    Iterator<String> params = this._ctx.getParameterNames().iterator();
    while (params.hasNext()) {
      String param = params.next();
      map.put(param, this._ctx.getParameter(param));
      log.finest("Adding:" + param);
    }
    map.putAll(fixed);

    // Each entry is exposed twice, as an engine variable and as an ENGINE_SCOPE binding, so the
    // script can read it as a global.
    Iterator<String> keys = map.keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      engine.put(key, map.get(key));
      bindings.put(key, map.get(key));
      log.finest("Adding:" + key);

    }
    engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);

    String ret = null;
    try {
      engine.eval(script);
      Invocable invocable = (Invocable) engine;
      // The result is cast to String, so isValid must return a string such as "true"; parseBoolean
      // below ignores case.
      ret = (String) invocable.invokeFunction("isValid", map);
    } catch (ScriptException e) {
      log.severe("Script Failed: " + e.getLocalizedMessage());
      log.severe(script);
      return true;
    } catch (NoSuchMethodException e) {
      log.severe("Script Failed: " + e.getLocalizedMessage());
      log.severe(script);
      return true;
    }
    log.info("Returned:" + ret.toString());
    return !Boolean.parseBoolean(ret.toString());
  }


 
  /**
   * Converts each wildcard entry and appends it lowercased, skipping blank entries;
   * checkExclusionList lowercases names to match.
   */
  private void addToExclusionList (String [] exclusionList) {
    String regExStr=null;
    
    for(String s:exclusionList)
    {
      regExStr=Security.convertToRegEx(s);
      
      if (regExStr!=null && (!regExStr.isEmpty()))
        _exclusionList.add(regExStr.toLowerCase());       
    }    
  }

  /**
   * Same conversion as the exclusion list; entries here widen what checkInclusionList accepts.
   */
  private void addToInclusionList (String [] inclusionList) {
    String regExStr=null;
    
    for(String s:inclusionList)
    {
      regExStr=Security.convertToRegEx(s);
      
      if (regExStr!=null && (!regExStr.isEmpty()))
        _inclusionList.add(regExStr.toLowerCase());       
    } 
  }
  
  /**
   * Falls back to the admin default map when the key is not configured.
   */
  private static String get(Configuration config, String key) {
    return config.get(key, AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key));
  }

  private void init(Configuration config) {
    String validationFunction = get(config,"security.requestValidationFunction");
    String validationFunctionType = get(config,"security.validationFunctionType");
    String authenticationFunction = get(config,"security.requestAuthenticationFunction");
    String userInclusionList = get(config,"security.inclusionList");
    String userExclusionList = get(config,"security.exclusionList");
    // Any value other than "true" (case ignored) keeps the default exclusion list on.
    boolean disableDefaultExclusionList = Boolean.parseBoolean(get(config,"security.disableDefaultExclusionList"));
    init(validationFunction,userInclusionList,userExclusionList,disableDefaultExclusionList,validationFunctionType, authenticationFunction);
  }
  
  /**
   * Initializes Security object with set configuration properties
   * 
   * @param validationFunction plsql fqn
   * @param userInclusionList comma-delimited list of names that would be allowed for execution
   * @param userExclusionList comma-delimited list of names that would be excluded from execution.
   * @param disableDefaultExclusionList - defines if default exclusion list is enabled
   */
  private void init(String validationFunction,
                    String userInclusionList,
                    String userExclusionList,
                    boolean disableDefaultExclusionList,
                    String validationFunctionType,
                    String authenticationFunction) {
    this._requestValidationFunction = validationFunction;
    this._validationFunctionType = validationFunctionType;
    this._requestAuthenticationFunction=authenticationFunction;
    
    // Defaults are added first, and the user's comma-delimited entries are appended after them;
    // matching order does not change the result, because any match decides.
    if (!disableDefaultExclusionList)
      addToExclusionList(DEFAULT_EXCLUSION_LIST);
    
    if (userInclusionList != null && (!userInclusionList.isEmpty())) {      
      String [] inclusionList=Text.commaDelimited(userInclusionList);
      addToInclusionList(inclusionList);
    }
    
    if (userExclusionList != null && (!userExclusionList.isEmpty())) {
      String [] exclusionList=Text.commaDelimited(userExclusionList);
      addToExclusionList(exclusionList);
    }
  }

  /**
   * This method determines which validation mode will be used. It is used by 
   * checkRequestValidationFunction().
   * ORDS_DEFAULT: ords_util.authorize_plsql_gateway
   * APEX_DEFAULT: wwv_flow_epg_include_modules.authorize
   * CUSTOM: Any non-null value except ords_util.authorize_plsql_gateway and wwv_flow_epg_include_modules.authorize
   * NOT_CONFIGURED: Missing parameter security.requestValidationFunction
  
   * @return SQL validation mode
   * 
  */ 
  private ValidationMode determineValidationMode() {
    // The comparisons are exact and case-sensitive, so an uppercase spelling of either default
    // name is treated as CUSTOM.
    if (NullOrEmpty.nullOrEmpty(_requestValidationFunction)) {
      return ValidationMode.NOT_CONFIGURED;
    } 
    
    if (ORDS_DEFAULT_VALIDATION_FUNCTION.equals(_requestValidationFunction)) {
      return ValidationMode.ORDS_DEFAULT;
    }
    
    if (APEX_DEFAULT_VALIDATION_FUNCTION.equals(_requestValidationFunction)) {
      return ValidationMode.APEX_DEFAULT;
    }       
    
    return ValidationMode.CUSTOM;
    
  }

}
