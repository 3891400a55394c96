/*
 * Describes what kind of database a pooled connection reaches and what the pool may do with it.
 * descriptor() probes a live connection: it classifies the driver type, queries con_id, con_name
 * and session_user, and falls back to session_user alone when the database rejects the container
 * parameters with error 2003. On other failures it returns a descriptor with no schema and with
 * container switching disabled. isPublicUser decides whether the logged-in schema is the shared
 * public user, first by name and then, given a connection, by probing ords_metadata objects. The
 * supports methods combine connection type, container type, the public-user flag and the
 * configuration switch, and schema() derives a descriptor for another data source identifier.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

public class ConnectionDescriptor {

    public enum OracleConnectionType {

        CDB, NON_CONTAINER, NON_ORACLE, PDB;

        /**
         * The root name is tested first; a null name is not root and so maps to NON_CONTAINER, and
         * any other name maps to PDB, for example cdb$root to CDB and PDB1 to PDB.
         */
        static OracleConnectionType type(String containerName) {
        	if(isRootContainer(containerName)){
        		return CDB;
        	} else if (containerName == null) {
                return NON_CONTAINER;
            }
            return PDB;
        }

        public String defaultDBARole() {
            // The default case covers both NON_CONTAINER and NON_ORACLE.
            switch (this) {
            case CDB:
                return DEFAULT_CDB_DBA_ROLE;
            case PDB:
                return DEFAULT_PDB_DBA_ROLE;
            default:
                return DEFAULT_NONCONTAINER_DBA_ROLE;
            }
        }

        public boolean supportsContainerSwitch() {
            return CDB == this;
        }

        public boolean supportsSchemaLookup() {
            return NON_CONTAINER == this || PDB == this;
        }
    }

    private final String container;
    /**
     * Read from configuration; neither this flag nor publicUser takes part in equals or hashCode.
     */
    private final transient boolean containerSwitchDisabled;
    private final OracleConnectionType oracleType;

    private final transient boolean publicUser;
    private final String schema;
    private final ConnectionType type;

    static final String APEX_LISTENER = "APEX_LISTENER";
    static final String ORDS_PUBLIC_USER = "ORDS_PUBLIC_USER";

    private static final String DEFAULT_CDB_DBA_ROLE = "CDB_DBA";
    private static final String DEFAULT_NONCONTAINER_DBA_ROLE = "DBA";
    private static final String DEFAULT_PDB_DBA_ROLE = "PDB_DBA";
    /**
     * Same code that OracleEmulatorException.invalidUserEnvParameter raises.
     */
    private static final int INVALID_USERENV_PARAMETER = 2003;

    ConnectionDescriptor(ConnectionType type, OracleConnectionType oracleType, String container, String schema) {
        // Decides publicUser from the name alone with no connection, so only ORDS_PUBLIC_USER
        // counts as public here.
        this(type, oracleType, container, schema, false, isPublicUser(schema));
    }

    ConnectionDescriptor(ConnectionType type, OracleConnectionType oracleType, String container, String schema,
            boolean containerSwitchDisabled) {
        this(type, oracleType, container, schema, containerSwitchDisabled, isPublicUser(schema));
    }

    ConnectionDescriptor(ConnectionType type, OracleConnectionType oracleType, String container, String schema,
            boolean containerSwitchDisabled, boolean publicUser) {
        this.type = type;
        this.oracleType = oracleType;
        this.container = container;
        this.schema = schema;
        this.containerSwitchDisabled = containerSwitchDisabled;
        this.publicUser = publicUser;
    }

    public String defaultDBARole() {
        return oracleType.defaultDBARole();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ConnectionDescriptor))
            return false;
        ConnectionDescriptor other = (ConnectionDescriptor) obj;
        // Descriptors that differ only in containerSwitchDisabled or publicUser are equal and hash
        // alike.
        return Objects.equals(container, other.container) && oracleType == other.oracleType
                && Objects.equals(schema, other.schema) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, oracleType, schema, type);
    }

    public boolean isCDB() {
        // An OTHER connection never counts as CDB, whatever its oracleType says.
        switch (type) {
        case OTHER:
            return false;
        default:
            return OracleConnectionType.CDB == oracleType;
        }
    }

    public boolean isPublicUser() {
        return publicUser;
    }

    public ConnectionDescriptor schema(DataSourceIdentifier id) {
    	
    	// A service name clears the container; otherwise the id's container wins and falls back to
    	// this one, and the schema falls back the same way.
    	String container = id.service() != null
    				? null
    				: id.container() == null ? this.container : id.container();
    	String schema = id.schema() == null ? this.schema : id.schema();

    	OracleConnectionType oracleType;
    	
    	// When the container cannot decide the type (non-Oracle, or cleared by a service),
    	// NON_CONTAINER and NON_ORACLE are kept and CDB or PDB become PDB; for example, a CDB
    	// descriptor with a service gives container null and type PDB.
    	if (this.oracleType == OracleConnectionType.NON_ORACLE 
    			|| id.service() != null) {
    	    switch (this.oracleType) {
    	        case NON_CONTAINER:
    	        	oracleType = OracleConnectionType.NON_CONTAINER;
    	        	break;
    	        case NON_ORACLE:
    	        	oracleType = OracleConnectionType.NON_ORACLE;
    	        	break;
    	        default:
    	        	oracleType = OracleConnectionType.PDB;
    	        	break;
    	    }
    	} else {
    		// For example, an id naming CDB$ROOT gives CDB, and a null inherited container gives
    		// NON_CONTAINER.
    		oracleType = OracleConnectionType.type(container);
    	}
    	
    	// An explicit schema in the id makes the result non-public, and without one the flag is
    	// carried over.
    	boolean publicUser = id.schema() == null ? this.publicUser : false;
    	
        return new ConnectionDescriptor(type, oracleType, container, schema, containerSwitchDisabled, publicUser);
    }

    public boolean supportsContainerSwitch() {

        // The configuration override is checked before any type test.
        if (containerSwitchDisabled) {
            return false;
        }

        // OTHER never switches, EMULATOR needs only the root container type, and the other
        // connection types also need the public user.
        switch (type) {
        case OTHER:
            return false;
        case EMULATOR:
            return oracleType.supportsContainerSwitch();
        default:
            return oracleType.supportsContainerSwitch() && isPublicUser();
        }
    }

    public boolean supportsMetadataLookup() {
        // Requires a schema other than APEX_LISTENER, a non-public user and a NON_CONTAINER or PDB
        // type.
        return !APEX_LISTENER.equalsIgnoreCase(schema) && !isPublicUser() && oracleType.supportsSchemaLookup();
    }

    public boolean supportsSchemaProxy() {
        return type.supportsSchemaProxy() && isPublicUser();
    }

    public boolean supportsSchemaResolution() {
        // APEX_LISTENER resolves on any Oracle type, the public user only on PDB or NON_CONTAINER,
        // and every other schema returns false.
        if (APEX_LISTENER.equalsIgnoreCase(schema)) {
            return OracleConnectionType.NON_ORACLE != oracleType;
        } else if (isPublicUser()) {
            return OracleConnectionType.PDB == oracleType || OracleConnectionType.NON_CONTAINER == oracleType;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ConnectionDescriptor [");
        if (container != null) {
            builder.append("container=");
            builder.append(container);
            builder.append(", ");
        }
        if (oracleType != null) {
            builder.append("oracleType=");
            builder.append(oracleType);
            builder.append(", ");
        }
        if (schema != null) {
            builder.append("schema=");
            builder.append(schema);
            builder.append(", ");
        }
        if (type != null) {
            builder.append("type=");
            builder.append(type);
        }
        builder.append("]");
        return builder.toString();
    }

    public static ConnectionDescriptor descriptor(Connection conn, Configuration conf) {

        boolean containerSwitchDisabled = isContainerSwitchDisabled(conf);
        ConnectionType type = ConnectionType.type(conn);
        // Non-Oracle drivers get the shared constant without running any SQL.
        if (ConnectionType.OTHER == type) {
            return nonOracle();
        }

        // Through the emulator this exact text is recognised and answered with literal values.
        try (PreparedStatement stmt = conn.prepareStatement(
        		"select sys_context('userenv', 'con_id') con_id"
                        + " ,sys_context('userenv', 'con_name') con_name"
                        + ", sys_context('userenv', 'session_user') user_name" + " from dual");
                ResultSet rs = stmt.executeQuery();) {
            rs.next();
            int containerId = rs.getInt(1);
            String container = rs.getString(2);
            String schema = rs.getString(3);
            boolean publicUser = isPublicUser(schema, conn);
            // A con_id of 0 maps to NON_CONTAINER whatever the name; otherwise CDB$ROOT gives CDB
            // and any other name gives PDB.
            OracleConnectionType oracleType = containerId == 0 ? OracleConnectionType.NON_CONTAINER
                    : OracleConnectionType.type(container);
            return new ConnectionDescriptor(type, oracleType, container, schema, containerSwitchDisabled, publicUser);
        } catch (SQLException e) {
            // Error 2003 means the container parameters are not known, so only the session user is
            // queried and the type is NON_CONTAINER.
            if (e.getErrorCode() == INVALID_USERENV_PARAMETER) {
                try (PreparedStatement stmt = conn.prepareStatement(
                        "select sys_context('userenv', 'session_user') user_name" + " from dual");
                        ResultSet rs = stmt.executeQuery();) {
                    rs.next();
                    String schema = rs.getString(1);
                    boolean publicUser = isPublicUser(schema, conn);
                    return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, schema,
                            containerSwitchDisabled, publicUser);
                } catch (SQLException e1) {
                    return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, null, true, false);
                }
            } else {
                // Any other failure gives a descriptor with no container or schema, switching
                // disabled and not public.
                return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, null, true, false);
            }
        }
    }

	public static ConnectionDescriptor nonOracle() {
		return NON_ORACLE;
	}

    private static boolean isContainerSwitchDisabled(Configuration conf) {
        // When db.serviceNameSuffix is defined, switching the container is not allowed.
        return conf == null ? false : conf.get("db.serviceNameSuffix") != null;
    }

    private static boolean isPublicUser(String schemaName) {
        return isPublicUser(schemaName, null);
    }

    private static boolean isPublicUser(String schemaName, Connection conn) {
        // A null schema is never public.
        if (schemaName != null) {

            if (ORDS_PUBLIC_USER.equalsIgnoreCase(schemaName)) {
                return true;
            }

            if (SYS.equalsIgnoreCase(schemaName) || SYSTEM.equalsIgnoreCase(schemaName)
                    || ORDS_METADATA.equalsIgnoreCase(schemaName)) {
                return false;
            }

            // The anonymous block resolves ords_metadata.pool_config through
            // dbms_utility.name_resolve, and success means public. A failure naming
            // user_ords_properties as missing means not public, and any other failure falls
            // through to a zero-row select on pool_config that decides by succeeding or failing.
            if (conn != null) {
                try (PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_TABLE);
                        ResultSet rs = stmt.executeQuery();) {
                    return true;
                } catch (SQLException e) {
                    if (e.getMessage()
                            .contains("object ords_metadata.user_ords_properties does not exist")) {
                        return false;
                    }
                }

                try (PreparedStatement stmt = conn
                        .prepareStatement("select count(1) from ords_metadata.pool_config where rownum = 0");
                        ResultSet rs = stmt.executeQuery();) {
                    return true;
                } catch (SQLException e) {
                    return false;
                }
            }
        }
        return false;
    }

    private static boolean isRootContainer(String containerName) {
        return ROOT_CONTAINER_NAME.equalsIgnoreCase(containerName);
    }

    /**
     * Shared descriptor for non-Oracle connections, with type OTHER, no container or schema,
     * switching disabled and not public.
     */
    private static final ConnectionDescriptor NON_ORACLE = new ConnectionDescriptor(ConnectionType.OTHER,
            OracleConnectionType.NON_ORACLE, null, null, true, false);

    private static final String ORDS_METADATA = "ORDS_METADATA";
    /**
     * Compared ignoring case, so cdb$root also counts as the root.
     */
    private static final String ROOT_CONTAINER_NAME = "CDB$ROOT";
    private static final String SYS = "SYS";
    private static final String SYSTEM = "SYSTEM";
    private static final String PLSQL_DBMS_UTILITY_RESOLVE_TABLE = "DECLARE "
            + " schema  VARCHAR2(30);"
            + " part1 VARCHAR2(30);"
            + " part2 VARCHAR2(30);"
            + " dblink  VARCHAR2(30);"
            + " part1_type  NUMBER(10);"
            + " object_number NUMBER(10);" + "BEGIN "
            + " dbms_utility.name_resolve('ords_metadata.pool_config', 0, schema, part1, part2, dblink, part1_type, object_number);"
            + "END;";

}
