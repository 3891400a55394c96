package oracle.dbtools.auth;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The claims of a JSON Web Token issued for a cloud database service: the subject, the cloud user it
 * was issued to, the database and tenancy it is for, and the database roles it grants.
 */
public final class AutonomousDatabaseJWT {

    /**
     * A database role granted by the token.
     */
    public static final class Role {
        private Role(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * The name of the role.
         */
        public final String name;
    }

    /**
     * token must not be null: build() without token(...) fails here.
     */
    private AutonomousDatabaseJWT(final JsonObject token) {
        this.token = token;
        final List<Role> roles = new ArrayList<>();
        final JsonValue value = token.get(ROLES);
        // A missing roles claim, or one that is not an array, gives no roles rather than an error.
        if (value != null && value.getValueType() == JsonValue.ValueType.ARRAY) {
            for (final JsonValue role : value.asJsonArray()) {
                // Entries may be names or objects with a string name member; any other entry is
                // skipped. Example: ["A", {"name":"B"}, 3, {}] gives roles A and B.
                if (role.getValueType() == JsonValue.ValueType.STRING) {
                    roles.add(new Role(((JsonString) role).getString()));
                } else if (role.getValueType() == JsonValue.ValueType.OBJECT) {
                    final String name = string(role.asJsonObject(), NAME);
                    if (name != null) {
                        roles.add(new Role(name));
                    }
                }
            }
        }
        // Roles are read once, here. The other claims are read from the token on each call.
        this.roles = Collections.unmodifiableList(roles);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The name of the database in the cloud (its identifier), claim {@value #CLOUD_DATABASE_NAME}.
     *
     * @return the name, null if the token has none.
     */
    public String cloudDatabaseName() {
        return string(token, CLOUD_DATABASE_NAME);
    }

    /**
     * The cloud user the token was issued to, claim {@value #CLOUD_USERNAME}.
     *
     * @return the user, null if the token has none.
     */
    public String cloudUsername() {
        return string(token, CLOUD_USERNAME);
    }

    /**
     * The name of the database, claim {@value #DATABASE_NAME}.
     *
     * @return the name, null if the token has none.
     */
    public String databaseName() {
        return string(token, DATABASE_NAME);
    }

    /**
     * The database roles granted, claim {@value #ROLES}: an array of role names, or of objects
     * each naming a role in its {@value #NAME} member.
     *
     * @return the roles.
     */
    public List<Role> roles() {
        return roles;
    }

    /**
     * The subject, claim {@code sub}.
     *
     * @return the subject, null if the token has none.
     */
    public String sub() {
        return string(token, SUBJECT);
    }

    /**
     * The tenancy, claim {@value #TENANT_NAME}.
     *
     * @return the tenancy, null if the token has none.
     */
    public String tenantName() {
        return string(token, TENANT_NAME);
    }

    @Override
    public String toString() {
        return token.toString();
    }

    /**
     * Builds an {@link AutonomousDatabaseJWT}.
     */
    public static final class Builder {
        private Builder() {
        }

        public AutonomousDatabaseJWT build() {
            return new AutonomousDatabaseJWT(token);
        }

        /**
         * The verified payload of the token.
         *
         * @param token the payload.
         * @return this builder.
         */
        public Builder token(final JsonObject token) {
            // Must be set before build(). Kept as given, not copied.
            this.token = token;
            return this;
        }

        private JsonObject token;
    }

    /**
     * Missing members and values of any other type, such as numbers, arrays or JSON null, read as
     * null. A claim of the wrong type looks absent.
     */
    private static String string(final JsonObject object, final String name) {
        final JsonValue value = object.get(name);
        return value != null && value.getValueType() == JsonValue.ValueType.STRING ? ((JsonString) value).getString()
                : null;
    }

    public static final String CLOUD_DATABASE_NAME = "cloud_database_name";
    public static final String CLOUD_USERNAME = "cloud_username";
    public static final String DATABASE_NAME = "database_name";
    public static final String NAME = "name";
    public static final String ROLES = "roles";
    public static final String SUBJECT = "sub";
    public static final String TENANT_NAME = "tenant_name";

    private final List<Role> roles;
    private final JsonObject token;
}
