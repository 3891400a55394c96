package oracle.dbtools.common.jdbc.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * A database user that authenticated against a pool, with the principal it was credited and the
 * connection factory its requests use: the pool through a proxy session when the user's schema is
 * REST enabled, else direct connections with the user's credentials.
 */
public final class JDBCAuthenticatedSchema {

    /**
     * Held as UTF-8 bytes so authenticate() can compare with MessageDigest.isEqual. It is null
     * when the builder got no password, and authenticate() then returns null for every call.
     */
    private final transient byte[] password;
    private final RoleBasedPrincipal principal;
    private final SchemaConnectionFactory target;
    private final String user;

    private JDBCAuthenticatedSchema(final String user, final String password, final RoleBasedPrincipal principal,
            final SchemaConnectionFactory target) {
        this.user = user;
        this.password = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        this.principal = principal;
        this.target = target;
    }

    /**
     * Checks credentials against the ones this user authenticated with.
     *
     * @param user the user, matched ignoring case.
     * @param password the password.
     * @return the principal if both match, else null.
     */
    public RoleBasedPrincipal authenticate(final String user, final String password) {
        // The user name is matched ignoring case and the password exactly. A null on either side
        // fails without any comparison.
        if (user == null || password == null || this.password == null || !this.user.equalsIgnoreCase(user)) {
            return null;
        }
        // MessageDigest.isEqual takes time that does not depend on where the two byte arrays first
        // differ.
        return MessageDigest.isEqual(this.password, password.getBytes(StandardCharsets.UTF_8)) ? principal : null;
    }

    /**
     * @return the principal the user was credited.
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }

    /**
     * @return the connection factory of the user's requests.
     */
    public SchemaConnectionFactory target() {
        return target;
    }

    @Override
    public String toString() {
        // The stored password bytes are left out of the text; what target prints depends on its
        // own toString().
        return "JDBCAuthenticatedSchema [user=" + user + ", target=" + target + "]";
    }

    /**
     * @param schema the factory connecting with the user's credentials.
     * @param password the user's password.
     * @return a builder; one of its connection methods must be called before building.
     */
    public static Builder builder(final SchemaConnectionFactory schema, final String password) {
        return new Builder(schema, password);
    }

    /**
     * Builder of authenticated schemas.
     */
    public static final class Builder {
        private final String password;
        private RoleBasedPrincipal principal;
        private final SchemaConnectionFactory schema;
        private SchemaConnectionFactory target;

        private Builder(final SchemaConnectionFactory schema, final String password) {
            // Required because build() and both connection methods read schema.id(). The password
            // may be null.
            Objects.requireNonNull(schema);
            this.schema = schema;
            this.password = password;
        }

        public JDBCAuthenticatedSchema build() {
            // Fails with NullPointerException until directConnection() or proxyConnection() has
            // set the target. The principal is not checked and may be null.
            Objects.requireNonNull(target);
            // The password kept for authenticate() is the one given to builder(), not the one
            // passed to a connection method.
            return new JDBCAuthenticatedSchema(schema.id().schema(), password, principal, target);
        }

        /**
         * The user's requests connect directly with the user's credentials.
         */
        public Builder directConnection(final RoleBasedPrincipal principal, final String password) {
            // Calling either connection method again replaces both principal and target, so the
            // last call wins.
            this.principal = principal;
            // Rebuilds the factory with the user's schema name and the given password.
            this.target = schema.modify().schema(schema.id().schema(), password).build();
            return this;
        }

        /**
         * The user's requests use the pool, through a proxy session of the user's schema.
         */
        public Builder proxyConnection(final RoleBasedPrincipal principal, final String password) {
            this.principal = principal;
            // Only the schema name is set here, with no password.
            this.target = schema.modify().schema(schema.id().schema()).build();
            return this;
        }
    }
}
