/*
 * Verifies APEX credentials by running a callable statement on the optional "apex" connection and
 * turns its out parameters into an AuthenticationResult. `prepare` returns a call object that
 * callers bind with `set`, run with `call` and then close. When there is no connection, `prepare`
 * returns a stub whose methods do nothing and whose result is unknown. The result's roles are
 * those returned by the database, plus the configured roles for the user type and the user roles,
 * with two prohibited roles removed at the end.
 */
package oracle.dbtools.apex.support.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.jdbc.JDBCArray;
import oracle.dbtools.common.jdbc.JDBCArrays;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.sql.NUMBER;

@Provides
public class ApexAuthentication
{
  private final String[] adminRoles;
  private final Connection apexWorkspaceSchema;
  private final String[] devRoles;
  private final String[] userRoles;

  @Inject
  public ApexAuthentication(final @Optional @Named("apex") Connection apexWorkspaceSchema,
                            final @Named("apex.security.administrator.roles") String adminDefaultRoles,
                            final @Named("apex.security.developer.roles") String developerDefaultRoles,
                            final @Named("apex.security.user.roles") String userDefaultRoles)
  {
    this.apexWorkspaceSchema = apexWorkspaceSchema;

    // Each setting is a comma separated list, e.g. the default "SQL Developer, OAuth Client
    // Developer", and is split once here into an array.
    adminRoles = Text.commaDelimited(adminDefaultRoles);
    devRoles = Text.commaDelimited(developerDefaultRoles);
    userRoles = Text.commaDelimited(userDefaultRoles);
  }

  boolean isAvailable()
  {
    // Availability depends only on whether the optional "apex" connection was injected.
    return apexWorkspaceSchema != null;
  }

  ApexAuthenticationCall prepare(String sql, int userNameParameterIndex, IdentityDomain identityDomain) throws SQLException
  {
    if (isAvailable())
    {
      CallableStatement stmt = apexWorkspaceSchema.prepareCall(sql);
      return new ApexAuthenticationCall(sql, stmt, userNameParameterIndex, identityDomain);
    }
    else
    {
      // The stub has a null statement, so its setters and close do nothing and its call returns
      // unknown.
      return NOT_AVAILABLE;
    }
  }

  private AuthenticationResult execute(CallableStatement stmt, int userNameParameterIndex, IdentityDomain identityDomain) throws SQLException
  {
    // The out parameters follow the user name index. With index 4, the user type is 5 and the
    // roles are 6, so input parameters must use lower indexes.
    final int userTypeParameterIndex = userNameParameterIndex + 1;
    final int userRolesParameterIndex = userNameParameterIndex + 2;

    stmt.registerOutParameter(userNameParameterIndex, Types.VARCHAR);
    stmt.registerOutParameter(userTypeParameterIndex, Types.INTEGER);
    stmt.registerOutParameter(userRolesParameterIndex, Types.ARRAY, "WWV_FLOW_T_VARCHAR2");

    stmt.execute();

    String verifiedUserName = stmt.getString(userNameParameterIndex);
    // A null user name means the database did not confirm the credentials, so the result is
    // unknown rather than a valid identity.
    if (verifiedUserName == null)
    {
      return AuthenticationResult.unknown();
    }

    AuthenticationResult.Builder result = AuthenticationResult.valid(verifiedUserName).identityDomain(identityDomain);

    int userType = stmt.getInt(userTypeParameterIndex);

    // The try-with-resources block closes the JDBC array once its roles have been copied into the
    // result.
    try (JDBCArray<String> roles = JDBCArrays.getArray(stmt, userRolesParameterIndex, String.class))
    {
      result.add(roles);
    }

    // The administrator case falls through. Type 1 gets the administrator roles and the developer
    // roles, type 2 gets only the developer roles, and any other type gets neither.
    switch(userType)
    {
      case APEX_ADMINISTRATOR:
        result.add(adminRoles);
        // no break on purpose
      case APEX_DEVELOPER:
        result.add(devRoles);
        break;
      default:
        // APEX end user
    }

    result.add(userRoles);

    // The prohibited roles are removed after all additions, so neither the database nor the
    // configuration can grant them.
    for (String prohibited : PROHIBITED_ROLES)
    {
      result.remove(prohibited);
    }

    return result.build();
  }

  private final ApexAuthenticationCall NOT_AVAILABLE = new ApexAuthenticationCall(null, null, 0, null);

  /**
   * Wraps one prepared statement together with its array helper. Callers must close it, which
   * releases both.
   */
  class ApexAuthenticationCall implements Callable<AuthenticationResult>, AutoCloseable
  {
    private final JDBCArrays arrays;
    private final IdentityDomain identityDomain;
    private final String sql;
    private final CallableStatement stmt;
    private final int userNameParameterIndex;

    ApexAuthenticationCall(String sql, CallableStatement stmt, int userNameParameterIndex, IdentityDomain identityDomain)
    {
      this.sql = sql;
      this.stmt = stmt;
      // The helper turns a SQLException from JDBCArrays into an IllegalStateException, because the
      // constructor cannot throw it.
      this.arrays = arrays(stmt);
      this.userNameParameterIndex = userNameParameterIndex;
      this.identityDomain = identityDomain;
    }

    @Override
    public AuthenticationResult call() throws SQLException
    {
      if (stmt == null)
      {
        return AuthenticationResult.unknown();
      }
      else
      {
        return execute(stmt, userNameParameterIndex, identityDomain);
      }
    }

    @Override
    public void close() throws SQLException
    {
      // The array helper is closed before the statement it was created from.
      if (this.arrays != null)
      {
        this.arrays.close();
      }
      if (this.stmt != null)
      {
        this.stmt.close();
      }
    }

    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append(sql);
      return builder.toString();
    }

    ApexAuthenticationCall set(int index, Number value) throws SQLException
    {
      if (this.stmt != null)
      {
        // The number is converted to an Oracle NUMBER and bound as NUMERIC.
        NUMBER number = new NUMBER(value);
        this.stmt.setObject(index, number, Types.NUMERIC);
      }
      return this;
    }

    ApexAuthenticationCall set(int index, String value) throws SQLException
    {
      if (this.stmt != null)
      {
        this.stmt.setString(index, value);
      }
      return this;
    }

    ApexAuthenticationCall set(int index, String[] value) throws SQLException
    {
      // Array binding also needs the helper, and the helper is null only when the statement is
      // null.
      if (this.stmt != null && arrays != null)
      {
        this.arrays.setStringArray(index, value);
      }
      return this;
    }
  }

  private static JDBCArrays arrays(CallableStatement stmt)
  {
    if (stmt == null)
    {
      return null;
    }
    else
    {
      try
      {
        return JDBCArrays.arrays(stmt);
      }
      catch (SQLException e)
      {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * These are the user type codes read from the out parameter. Any other value is handled as an
   * APEX end user.
   */
  private static final int APEX_ADMINISTRATOR = 1;
  private static final int APEX_DEVELOPER = 2;

  @SuppressWarnings("deprecation")
  private static final Set<String> PROHIBITED_ROLES = Arrays.asSet(
    "System Administrator",
    "Listener Administrator");
}
