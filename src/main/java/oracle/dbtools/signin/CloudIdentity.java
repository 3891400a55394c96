package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.spi.JsonProvider;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Cloud identity details of the database used by the ORDS connection.
 */
@Provides
public class CloudIdentity {

    /**
     * Members that are missing or JSON null leave their field null, or leave the address array
     * empty. Only a JsonParsingException is caught; any other exception propagates out of the
     * constructor.
     */
    CloudIdentity(String cloudIdentity, final Log log) {
        String databaseNameLocal = null;
        String regionLocal = null;
        String tenantOCIDLocal = null;
        String databaseOCIDLocal = null;
        String compartmentOCIDLocal = null;
        // Starts as an empty array rather than null, so outboundIPAddress() returns null on no
        // path through this constructor.
        String[] outboundIPAddressLocal = new String[]{};
        try (JsonReader cloudIdentityReader = JsonProvider.provider().createReader(new StringReader(cloudIdentity))) {
            final JsonObject cloudIdentityNode = cloudIdentityReader.readObject();
            if (cloudIdentityNode.containsKey(DATABASE_NAME) && !cloudIdentityNode.isNull(DATABASE_NAME)) {
                databaseNameLocal = cloudIdentityNode.getString(DATABASE_NAME);
            }
            if (cloudIdentityNode.containsKey(REGION) && !cloudIdentityNode.isNull(REGION)) {
                regionLocal = cloudIdentityNode.getString(REGION);
            }
            if (cloudIdentityNode.containsKey(TENANT_OCID) && !cloudIdentityNode.isNull(TENANT_OCID)) {
                tenantOCIDLocal = cloudIdentityNode.getString(TENANT_OCID);
            }
            if (cloudIdentityNode.containsKey(DATABASE_OCID) && !cloudIdentityNode.isNull(DATABASE_OCID)) {
                databaseOCIDLocal = cloudIdentityNode.getString(DATABASE_OCID);
            }
            if (cloudIdentityNode.containsKey(COMPARTMENT_OCID) && !cloudIdentityNode.isNull(COMPARTMENT_OCID)) {
                compartmentOCIDLocal = cloudIdentityNode.getString(COMPARTMENT_OCID);
            }
            if (cloudIdentityNode.containsKey(OUTBOUND_IP_ADDRESS) && 
                !cloudIdentityNode.isNull(OUTBOUND_IP_ADDRESS)) {
                final JsonArray addressArray = cloudIdentityNode.getJsonArray(OUTBOUND_IP_ADDRESS);
                outboundIPAddressLocal = new String[addressArray.size()];
                for (int i = 0; i < addressArray.size(); i++) {
                    outboundIPAddressLocal[i] = addressArray.getString(i);
                }
            }
        }
        catch (JsonParsingException e) {
            log.info("CloudIdentity JSON can not be parsed. Is it a valid JSON structure?");
            log.info(e);
            // After a parse failure, every field falls back to its "not available" value.
            databaseNameLocal = null;
            regionLocal = null;
            tenantOCIDLocal = null;
            databaseOCIDLocal = null;
            compartmentOCIDLocal = null;
            outboundIPAddressLocal = new String[]{};
        }
        // Each final field is assigned once, after the try, so every path leaves it initialised.
        databaseName = databaseNameLocal;
        region = regionLocal;
        tenantOCID = tenantOCIDLocal;
        databaseOCID = databaseOCIDLocal;
        compartmentOCID = compartmentOCIDLocal;
        outboundIPAddress = outboundIPAddressLocal;
    }

    /**
     * Any query failure, no row, or a NULL value becomes "{}". The instance is still created, with
     * every field not available.
     */
    @Inject
    CloudIdentity(@Named("ords") Connection conn, final Log log) {
        this(cloudIdentity(conn, log), log);
    }

    /**
     * <p>
     * The value of the cloud_identity field from v$pdbs for the database
     * the ORDS connection is using.
     * </p>
     * <p>
     * The JSON object may contain:
     * <ul>
     * <li>DATABASE_NAME</li>
     * <li>REGION</li>
     * <li>OUTBOUND_IP_ADDRESS</li>
     * <li>TENANT_OCID</li>
     * <li>DATABASE_OCID</li>
     * <li>COMPARTMENT_OCID</li>
     * </ul>
     * </p>
     * @return The JSON object value or <code>{}</code> if there is no row, the value is NULL or
     * the query fails.
     */
    private static String cloudIdentity(final Connection conn, final Log log) {
        // Only the first row returned is read and any further rows are ignored. The query has no
        // ORDER BY, so which row comes first is decided by the database.
        try (Statement stmt = conn.createStatement();) {
            try (final ResultSet results = stmt.executeQuery(CLOUD_IDENTITY_STMT)) {
                if (results.next()) {
                    final String value = results.getString("cloud_identity");
                    if (value != null) {
                        return value;
                    }
                }
            }
            // No row, or a NULL value, is treated like a failure: an empty JSON object, so all
            // fields are not available.
            return "{}";
        } catch (SQLException e) {
            // Not available; fall back to an empty JSON object.
            log.fine("Unable to obtain Cloud Identity for an ORDS Enabled connection - SQLException: " + e.getMessage());
            log.fine(e);
            return "{}";
        }
    }

    /**
     * The database name field of the database's cloud identity.
     * Returns <code>null</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String databaseName;

    /**
     * The compartment OCID field of the database's cloud identity.
     * Returns <code>null</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String compartmentOCID;

    /**
     * The region field of the database's cloud identity.
     * Returns <code>null</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String region;

    /**
     * The database OCID field of the database's cloud identity.
     * Returns <code>null</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String databaseOCID;

    /**
     * The tenant OCID field of the database's cloud identity.
     * Returns <code>null</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String tenantOCID;

    /**
     * The outbound IP addresses field of the database's cloud identity.
     * Returns an empty array <code>length = 0</code> if not available or there is a failure parsing
     * the cloud identity JSON representation.
     */
    private final String[] outboundIPAddress;

    /**
     * QUERY that obtains the JSON object that represents the database's cloud identity details.
     */
    private final static String CLOUD_IDENTITY_STMT = "SELECT cloud_identity FROM v$pdbs";

    /**
     * cloud_identity field for the 'databaseName' name field in the database's cloud identity.
     */
    private final static String DATABASE_NAME = "DATABASE_NAME";

    /**
     * cloud_identity field for the 'region' name field in the database's cloud identity.
     */
    private final static String REGION = "REGION";
    
    /**
     * cloud_identity field for the 'outboundIPAddress' name field in the database's cloud identity.
     */
    private final static String OUTBOUND_IP_ADDRESS = "OUTBOUND_IP_ADDRESS";

    /**
     * cloud_identity field for the 'tenantOCID' name field in the database's cloud identity.
     */
    private final static String TENANT_OCID = "TENANT_OCID";

    /**
     * cloud_identity field for the 'databaseOCID' name field in the database's cloud identity.
     */
    private final static String DATABASE_OCID = "DATABASE_OCID";

    /**
     * cloud_identity field for the 'compartmentOCID' name field in the database's cloud identity.
     */
    private final static String COMPARTMENT_OCID = "COMPARTMENT_OCID";

    /**
     * <p>
     * Database Name of the database connections cloud identity.
     * </p> 
     * <p>
     * This method returns <code>null</code> if it is not available.
     * </p>
     * @return Database Name field of the cloud identity.
     */
    public String databaseName() {
        return databaseName;
    }

    /**
     * <p>
     * Compartment OCID of the database connections cloud identity.
     * </p>
     * <p>
     * This method returns <code>null</code> if it is not available.
     * </p>
     * @return Compartment OCID field of the cloud identity.
     */
    public String compartmentOCID() {
        return compartmentOCID;
    }

    /**
     * <p>
     * Database OCID of the database connections cloud identity.
     * </p>
     * <p>
     * This method returns <code>null</code> if it is not available.
     * </p>
     * @return Database OCID field of the cloud identity.
     */
    public String databaseOCID() {
        return databaseOCID;
    }

    
    /**
     * <p>
     * The outbound IP addresses of the database.
     * </p>
     * <p>
     * This method returns an empty array if the IP addresses are not available.
     * </p>
     * @return The outbound IP addresses (possibly more than one) of the database.
     */
    public String[] outboundIPAddress() {
        // Returns the internal array itself. A caller that changes its elements changes the value
        // this instance reports.
        return outboundIPAddress;
    }

    /**
     * <p>
     * The region of the database connections cloud identity.
     * </p>
     * <p>
     * This method returns <code>null</code> if it is not available.
     * </p>
     * @return The region of the database connections cloud identity.
     */
    public String region() {
        return region;
    }

    /**
     * <p>
     * Tenant OCID of the database connections cloud identity.
     * </p>
     * <p>
     * This method returns <code>null</code> if it is not available.
     * </p>
     * @return Tenant OCID field of the cloud identity.
     */
    public String tenantOCID() {
        return tenantOCID;
    }

}
