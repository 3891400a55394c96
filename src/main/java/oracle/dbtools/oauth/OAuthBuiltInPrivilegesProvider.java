/*
 * Registers the privileges the OAuth endpoints are guarded by and the role names attached to each.
 * The approval privilege, required by both approval servlets, is added without role names. The
 * admin, client-admin and client-application privileges are each listed with role names, and
 * "OAuth2 Admin" appears under both admin entries.
 */
package oracle.dbtools.oauth;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@Provides
public class OAuthBuiltInPrivilegesProvider implements HasPrivileges {
    private final PrivilegeSet privilegeSet;
    static final String APPROVAL_PRIVILEGE = "oracle.dbtools.oauth.admin.approvals";
    static final String ADMIN_PRIVILEGE = "oracle.dbtools.oauth.admin";
    public static final String OAUTH_CLIENT_ADMIN_PRIVILEGE = "oracle.dbtools.oauth.admin.clients";
    public static final String OAUTH_CLIENT_APPLICATION_PRIVILEGE = "oracle.dbtools.oauth.client.application";
    @Inject
    OAuthBuiltInPrivilegesProvider(PrivilegeSets privilegeSets) {
        this.privilegeSet = privilegeSets.builder()                 
                .add(APPROVAL_PRIVILEGE)
                .add(OAUTH_CLIENT_ADMIN_PRIVILEGE, 
                     "OAuth Client Developer", 
                     "OAuth2 Client Developer", 
                     "SQL Developer", 
                     "OAuth2 Admin")
                .add(OAUTH_CLIENT_APPLICATION_PRIVILEGE, "OAuth2 Client Application")
                .add(ADMIN_PRIVILEGE, "OAuth2 Admin")
                .build();
    }

    /**
     * Looks the name up in the set built in the constructor.
     */
    public Privilege privilege(String name) {        
        return privilegeSet.privilege(name);
    }
}
