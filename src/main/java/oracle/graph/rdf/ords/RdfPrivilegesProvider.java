package oracle.graph.rdf.ords;

import jakarta.inject.Inject;

import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Defines the privileges that {@link RdfDispatch} requires: RdfReader for reading (GET) and
 * RdfDeveloper for everything else. Both are granted to the schema's own user through its
 * developer role ({@link InstallConstants#ORDS_SQLDEV_ROLE}).
 */
@Provides
public class RdfPrivilegesProvider implements HasPrivileges {
    /**
     * Each name is this class's package name plus a suffix, so moving the class to another package
     * changes the names that must be granted and checked.
     */
    static final String RDF_READER_PRIVILEGE = RdfPrivilegesProvider.class.getPackage().getName() + ".RdfReader";
    static final String RDF_DEVELOPER_PRIVILEGE = RdfPrivilegesProvider.class.getPackage().getName() + ".RdfDeveloper";

    private final PrivilegeSet privilegeSet;

    @Inject
    RdfPrivilegesProvider(PrivilegeSets privilegeSets) {
        this.privilegeSet = privilegeSets.builder()
                .add(RDF_READER_PRIVILEGE, InstallConstants.ORDS_SQLDEV_ROLE)
                .add(RDF_DEVELOPER_PRIVILEGE, InstallConstants.ORDS_SQLDEV_ROLE)
                .build();
    }

    /**
     * Returns the entry registered under name in the set built by the constructor.
     * RDF_READER_PRIVILEGE and RDF_DEVELOPER_PRIVILEGE are the names registered there.
     */
    public Privilege privilege(String name) {
        return privilegeSet.privilege(name);
    }
}
