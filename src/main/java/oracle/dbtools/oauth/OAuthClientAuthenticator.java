/*
 * Authenticates an OAuth client by its id and secret through the ORDS_METADATA.oauth.verify_client
 * database function. A returned cursor means the credentials matched, and its rows supply the role
 * names of the resulting client principal. A null cursor yields an unknown result, and SQL errors
 * become OAuth server errors.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

@Provides
public class OAuthClientAuthenticator extends OAuthClientAuthenticatorBase implements Authenticator {

        private final Connection conn;
        private final OAuthProvider provider;

        @Inject
        OAuthClientAuthenticator(@Named("ords") Connection conn,
                        RoleBasedPrincipals principals,
                        OAuthProvider provider) {            
            super(principals);                      
            this.conn = conn;        
            this.provider = provider;
        }

        @Override
        protected AuthenticationResult verify(String clientId, char[] clientSecret) {
            // Runs before the database is queried, so an unavailable ORDS is reported without a
            // verification call.
            provider.checkORDSAvailable();
            boolean valid = false;                      
            try (CallableStatement stmt = conn.prepareCall("begin ? := ORDS_METADATA.oauth.verify_client(p_client_identifier => ?, p_client_secret => ?); end;")) {

                // The function's result is bound as an Oracle REF CURSOR, which is why the
                // statement is later cast to OracleCallableStatement.
                stmt.registerOutParameter(1, OracleTypes.CURSOR);
                stmt.setString(2, clientId);
                stmt.setString(3, new String(clientSecret));

                stmt.execute();
                try (ResultSet rs = ((OracleCallableStatement) stmt).getCursor(1)) {
                    // Validity rests only on the cursor being non-null, so a returned cursor with
                    // no rows still authenticates the client with an empty role list.
                    valid = rs != null;
                    if (valid) {
                        //From the role names for this client, create an array of the roles
                        List<String> roles = new ArrayList<>();
                        while (rs.next()) {
                            // Each row's "name" column becomes one role of the client principal,
                            // in cursor order.
                            roles.add(rs.getString("name"));
                        }
                        String[] clientRoles = roles.toArray(new String[0]);
                        RoleBasedPrincipal clientPrincipal = clientPrincipal(clientId, clientRoles);
                        return AuthenticationResult.valid(clientPrincipal);
                    } else {
                        return unknown();
                    }                    
                }
            } catch (SQLException e) {
                // SQL failures surface as an OAuth server error instead of an unknown result.
                throw OAuthException.serverError(e);
            }            
        }
    }
