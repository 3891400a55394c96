/*
 * Looks up one named privilege in the metadata views that PRIVILEGE_ROLES queries on the injected
 * connection, and returns it with the roles that hold it, built through the injected
 * PrivilegeSets. Each call runs the query afresh.
 */
package oracle.dbtools.rest.resource.privileges.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.dbtools.plugin.api.security.PrivilegeSets;

/**
 * The privileges defined in the REST enabled schema of the request, each with the roles that hold
 * it.
 */
@Provides
public class JDBCPrivileges implements HasPrivileges {

	/**
	 * The connection is optional; when none is bound it is null and privilege returns null.
	 */
	@Inject
	public JDBCPrivileges(@Optional @Named("ords") Connection conn, PrivilegeSets privileges) {
		this.conn = conn;
		this.privileges = privileges;
	}

	/**
	 * @return the privilege, null when the schema defines none of that name or the request has no
	 *         REST enabled schema
	 */
	@Override
	public Privilege privilege(String name) {
		if (conn == null || name == null) {
			return null;
		}
		try (PreparedStatement ps = conn.prepareStatement(PRIVILEGE_ROLES)) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				// found tells two cases apart. A privilege with no roles still comes back from the
				// outer joins as one row with a null role; an unknown name returns no rows at all.
				boolean found = false;
				List<String> roles = new ArrayList<>();
				while (rs.next()) {
					found = true;
					String role = rs.getString("role_name");
					if (role != null) {
						roles.add(role);
					}
				}
				// A one-entry privilege set is built only to turn the name and roles into a
				// Privilege. A privilege without roles gets an empty role array.
				return found ? privileges.builder().add(name, roles.toArray(new String[roles.size()])).build().privilege(name)
						: null;
			}
		} catch (SQLException e) {
			// SQL failures become a servlet response exception instead of a null result.
			throw JDBCServletResponseExceptions.handle(e);
		}
	}

	private static final String PRIVILEGE_ROLES = "select p.name, r.name role_name from ords_metadata.user_ords_privileges p "
			+ "left outer join ords_metadata.user_ords_privilege_roles pr on pr.privilege_id = p.id "
			+ "left outer join ords_metadata.user_ords_roles r on r.id = pr.role_id where p.name = ?";

	private final Connection conn;
	private final PrivilegeSets privileges;
}
