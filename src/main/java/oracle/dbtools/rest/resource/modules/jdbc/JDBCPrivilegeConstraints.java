/*
 * Resolves a named privilege and its role names from the ORDS_METADATA views into an authorization
 * constraint. The injected connection is optional and is kept only when it matches the Oracle
 * connection type; otherwise every lookup returns null. Each call to privilege runs one query that
 * returns the privilege name plus a nested cursor of role names. That result is wrapped in a built
 * Privilege annotation and an AnnotationPrivilegeConstraint with no authentication challenges.
 */
package oracle.dbtools.rest.resource.modules.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.Annotations;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class JDBCPrivilegeConstraints {
  
  private final Annotations annotations;
  private final Connection conn;
  private static final String STMT;
  
  static {
    StringBuilder sb = new StringBuilder();
    sb.append("select p.name,");
    sb.append(" cursor(select r.name from");
    sb.append(" ords_metadata.user_ords_roles r,");
    sb.append(" ords_metadata.user_ords_privilege_roles pr ");
    sb.append("where pr.privilege_id = p.id and r.id = pr.role_id) roles ");
    sb.append("from ords_metadata.user_ords_privileges p where p.name = ?");
    STMT = sb.toString();
  }
  
  @Inject
  public JDBCPrivilegeConstraints(@Optional @Named("ords") Connection conn, Annotations annotations) {
    
    // A missing or non-Oracle connection is stored as null, which privilege checks first.
    this.conn = conn != null && ConnectionType.ORACLE.matches(conn) ? conn : null;
    this.annotations = annotations;
  }
  
  /**
   * Returns null both when there is no usable connection and when no privilege has that name, so
   * callers cannot tell those two cases apart.
   */
  public AuthorizationConstraint privilege(String name) {
    
    if (this.conn == null) {
      return null;
    }
    
    try (PreparedStatement ps = this.conn.prepareStatement(STMT)) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          final String privilegeName = rs.getString("name");
          final List<String> roles = new ArrayList<>();
          try (ResultSet privilegeRoles = (ResultSet)rs.getObject("roles")) {
            // A null roles cursor is treated as no roles, and null role names are skipped, so a
            // privilege with no roles gets an empty array.
            if (privilegeRoles != null) {
              while (privilegeRoles.next()) {
                final String roleName = privilegeRoles.getString("name");
                if (roleName != null) {
                  roles.add(roleName);
                }
              }
            }
          }
          // The roles list is copied into a String array because the annotation's roles property
          // is filled as an array.
          final Privilege privilege = this.annotations.create(Privilege.class)
            .property("name", privilegeName)
            .property("roles", roles.toArray(new String[roles.size()]))
            .build();
          final AnnotationPrivilegeConstraint constraint = new AnnotationPrivilegeConstraint(privilege, new AuthenticationChallenge<?>[0]);
          return constraint;
        } else {
          return null;
        }
      }
    } catch (SQLException e) {
      // A syntax error is turned into null only when the connection does not match the Oracle
      // type; every other SQLException is converted by JDBCServletResponseExceptions.
      if (e instanceof SQLSyntaxErrorException && !ConnectionType.ORACLE.matches(this.conn)) {
        return null;
      }
      throw JDBCServletResponseExceptions.handle(e);
    }
  }

}
