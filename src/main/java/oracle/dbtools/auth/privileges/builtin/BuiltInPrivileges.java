package oracle.dbtools.auth.privileges.builtin;

import jakarta.inject.Inject;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The privileges the program defines itself, named after this package, with the roles that hold
 * them: {@code Authenticated} is held by any authenticated user, {@code ResourceModules} by the
 * developer role a database user authenticated with its schema gets, {@code Configurations}
 * by the administrators of the program, and the console privileges by the console roles of the
 * same names.
 */
@Provides
public class BuiltInPrivileges implements HasPrivileges {

    @Inject
    BuiltInPrivileges(final PrivilegeSets privilegeSets) {
        // Authenticated has no roles, so its constraint authorizes any non-null principal; the
        // others need one of the roles listed.
        this.privilegeSet = privilegeSets.builder()
                .add(AUTHENTICATED)
                .add(RESOURCE_MODULES, InstallConstants.ORDS_SQLDEV_ROLE)
                .add(CONFIGURATIONS, "System Administrator", InstallConstants.ORDS_ADMIN_ROLE)
                .add(CONSOLE_ADMIN, "Console Admin")
                .add(CONSOLE_OPERATOR, "Console Operator")
                .add(CONSOLE_MONITOR, "Console Monitor")
                .build();
    }

    @Override
    public Privilege privilege(final String name) {
        return privilegeSet.privilege(name);
    }

    /**
     * Names carry this package's name, so AUTHENTICATED is
     * "oracle.dbtools.auth.privileges.builtin.Authenticated"; moving the class renames every
     * privilege.
     */
    private static final String PREFIX = BuiltInPrivileges.class.getPackage().getName() + '.';
    static final String AUTHENTICATED = PREFIX + "Authenticated";
    static final String CONFIGURATIONS = PREFIX + "Configurations";
    static final String CONSOLE_ADMIN = PREFIX + "ConsoleAdmin";
    static final String CONSOLE_MONITOR = PREFIX + "ConsoleMonitor";
    static final String CONSOLE_OPERATOR = PREFIX + "ConsoleOperator";
    static final String RESOURCE_MODULES = PREFIX + "ResourceModules";

    private final PrivilegeSet privilegeSet;
}
