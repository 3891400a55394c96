/*
 * Builds, once at construction, a privilege set holding one privilege tied to the developer role,
 * and looks up privileges by name in it.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Defines the privilege of the web development services, granted to the schema's own user through
 * its developer role ({@link InstallConstants#ORDS_SQLDEV_ROLE}).
 */
@Provides
public class SDWPrivilegesProvider implements HasPrivileges {
    /**
     * Resolves to "oracle.dbtools.sdw.SqlDeveloperWeb"; renaming the package renames the
     * privilege.
     */
    static final String SDW_PRIVILEGE = SDWPrivilegesProvider.class.getPackage().getName() + ".SqlDeveloperWeb";

    private final PrivilegeSet privilegeSet;

    @Inject
    SDWPrivilegesProvider(PrivilegeSets privilegeSets) {
        this.privilegeSet = privilegeSets.builder()
                .add(SDW_PRIVILEGE, InstallConstants.ORDS_SQLDEV_ROLE)
                .build();
    }

    /**
     * Delegates to the set built in the constructor.
     */
    public Privilege privilege(String name) {
        return privilegeSet.privilege(name);
    }
}
