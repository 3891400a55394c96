/*
 * Authenticates a user name and password against APEX. It collects the name, password and identity
 * domain from a callback handler, then binds them into the SQL loaded from apex_auth.sql.
 * Parameters 1 to 3 are the upper-cased user name, the password and the workspace id, and the out
 * parameters start at 4 and are read by ApexAuthentication. When no APEX connection is present, or
 * null credentials are given, or a SQLException occurs, the result is unknown. `main` is a
 * command-line check that attempts one login with the given password and one with a wrong
 * password, then prints both results.
 */
package oracle.dbtools.apex.support.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.AuthenticatorBase;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.domain.IdentityDomainCallback;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaIdentifier;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.ApexWorkspaceId;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.datasource.impl.OracleDataSource;

@Provides
public class ApexAuthenticator extends AuthenticatorBase implements Authenticator {

  private final ApexAuthentication apexAuth;
  private final SchemaIdentifier apexWorkspaceId;
  private final Log log;

  @Inject
  ApexAuthenticator(Log log, @Optional @Named("apex") SchemaIdentifier apexWorkspaceId, ApexAuthentication apexAuth)
  {
    this.log = log;
    this.apexWorkspaceId = apexWorkspaceId;
    this.apexAuth = apexAuth;
  }

  @Override
  public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
    String username;
    char[] password;
    IdentityDomain identityDomain;

    // Without an APEX connection the handler is never called and the result is unknown, so other
    // authenticators can decide.
    if (apexAuth.isAvailable())
    {
      NameCallback nameCallback = new NameCallback("username");
      PasswordCallback passwordCallback = new PasswordCallback("password", false);
      IdentityDomainCallback identityDomainCallback = new IdentityDomainCallback();
      Callback[] callbacks = { nameCallback, passwordCallback, identityDomainCallback };
  
      try
      {
        callbackHandler.handle(callbacks);
      }
      catch (IOException e)
      {
        // Handler failures are rethrown through wrap instead of being treated as an unknown
        // result.
        throw wrap(e);
      }
      catch (UnsupportedCallbackException e)
      {
        throw wrap(e);
      }
  
      identityDomain = identityDomainCallback.getIdentityDomain();
      username = nameCallback.getName();
      password = passwordCallback.getPassword();

      return authenticate(identityDomain, username, password);
    }
    else
    {
      // no APEX schema connection available
      return AuthenticationResult.unknown();
    }
  }

  AuthenticationResult authenticate(IdentityDomain identityDomain, String username, char[] password) {

    // A missing user name or password gives unknown without any database call.
    if (username != null && password != null)
    {
      // Index 4 is where the user name out parameter goes, so the type and the roles are read from
      // 5 and 6. The try-with-resources block closes the statement.
      try (ApexAuthentication.ApexAuthenticationCall stmt = apexAuth.prepare(AUTH_STMT, 4, identityDomain))
      { 
        // The user name is upper-cased before binding, e.g. "scott" becomes "SCOTT".
        stmt.set(1, username.toUpperCase());
        stmt.set(2, new String(password));
        stmt.set(3, apexWorkspaceId.id());

        return stmt.call();
      }
      catch (SQLException e)
      {
        // Database errors are logged at fine level and reported as unknown rather than as invalid
        // credentials.
        log.fine(e);
        return AuthenticationResult.unknown();
      }
    }
    else 
    {
      return AuthenticationResult.unknown();
    }
  }

  public static void main(String... args) throws Exception
  {
    Log log = FallbackLog.log();

    // The arguments are, in order: the JDBC URL, the ords_public_user password, the schema, the
    // APEX user name and that user's password.
    String url = args[0];
    String password = args[1];
    String schema = args[2];
    String user = args[3];
    char[] userPassword = args[4].toCharArray();

    OracleDataSource ds = new OracleDataSource();
    ds.setURL(url);
    ds.setUser("ords_public_user");
    ds.setPassword(password);

    try (Connection conn = ds.getConnection())
    {
      OracleConnection ora = JDBCTypes.downcast(conn, OracleConnection.class);
      // A proxy session for the schema makes the following queries and calls run as that schema.
      ora.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, new SortedProperties("PROXY_USER_NAME", schema));

      SchemaIdentifier apexWorkspaceId = apexWorkspaceId(conn, schema);

      // Empty role settings mean the printed result shows only the roles returned by the database.
      ApexAuthentication apexAuth = new ApexAuthentication(conn, "", "", "");
      ApexAuthenticator authenticator = new ApexAuthenticator(log, apexWorkspaceId, apexAuth);
  
      AuthenticationResult result = authenticator.authenticate(IdentityDomain.none(), user, userPassword);
  
      OUT.append(result.toString());
    }

    // The second run repeats the same setup with a fixed wrong password, to show the result of a
    // failed login.
    try (Connection conn = ds.getConnection())
    {
      OracleConnection ora = JDBCTypes.downcast(conn, OracleConnection.class);
      ora.openProxySession(OracleConnection.PROXYTYPE_USER_NAME, new SortedProperties("PROXY_USER_NAME", schema));

      SchemaIdentifier apexWorkspaceId = apexWorkspaceId(conn, schema);

      ApexAuthentication apexAuth = new ApexAuthentication(conn, "", "", "");
      ApexAuthenticator authenticator = new ApexAuthenticator(log, apexWorkspaceId, apexAuth);
  
      AuthenticationResult result = authenticator.authenticate(IdentityDomain.none(), user, "NotCorrect".toCharArray());
  
      OUT.append(result.toString());
    }
  }

  private static SchemaIdentifier apexWorkspaceId(Connection conn, String schema) throws SQLException
  {
    try (PreparedStatement stmt = conn.prepareStatement("select apex_util.find_security_group_id(?) from dual"))
    {
      // The schema name is upper-cased before its APEX security group id is looked up.
      stmt.setString(1, schema.toUpperCase());
      try (ResultSet rs = stmt.executeQuery())
      {
        if (rs.next())
        {
          // The numeric id becomes a BigInteger tenant id, paired with an "apex" data source
          // identifier for this schema.
          BigInteger tenantId = rs.getBigDecimal(1).toBigInteger();
          DataSourceIdentifier dataSourceIdentifier =
            DataSourceIdentifier.builder("apex")
              .poolType(PoolType.ORDS_PUBLIC_USER)
              .schema(schema)
              .schemaType(SchemaType.ORDS_AND_APEX)
              .build();
          return new ApexWorkspaceId(dataSourceIdentifier, tenantId);
        }
        else
        {
          // When the query returns no row, the method fails with the schema name as the message.
          throw new IllegalArgumentException(schema);
        }
      }
    }
  }

  /**
   * The statement text is loaded once, from the apex_auth.sql resource that sits beside this
   * class.
   */
  private static final String AUTH_STMT = Text.load(ApexAuthenticator.class, "apex_auth.sql");
  private static final PrintStream OUT = System.out;
}
