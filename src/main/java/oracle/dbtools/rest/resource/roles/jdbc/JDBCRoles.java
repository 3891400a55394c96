package oracle.dbtools.rest.resource.roles.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The roles defined in the REST enabled schema of the request.
 */
@Provides
public class JDBCRoles {

	@Inject
	public JDBCRoles(@Optional @Named("ords") Connection conn) {
		this.conn = conn;
	}

	/**
	 * @return the names of the roles, none when the request has no REST enabled schema
	 */
	public Set<String> roles() {
		// The LinkedHashSet keeps the names in the query's order and holds each name only once.
		Set<String> roles = new LinkedHashSet<>();
		if (conn != null) {
			try (PreparedStatement ps = conn.prepareStatement(ROLES); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					roles.add(rs.getString("name"));
				}
			} catch (SQLException e) {
				throw JDBCServletResponseExceptions.handle(e);
			}
		}
		// Each call returns a new read-only set, holding what the query returned at that moment.
		return Collections.unmodifiableSet(roles);
	}

	private static final String ROLES = "select r.name from ords_metadata.user_ords_roles r order by r.name";

	private final Connection conn;
}
