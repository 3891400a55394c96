/*
 * Creates a pluggable database for each provisioning request, through the connection of the broker
 * servlet it is given. provision turns the instance id into the database name and wraps it, with
 * the admin_username, admin_password and file_name_conversions parameters, in the pdb utility
 * types. PDBScriptGenerator builds the create script from them; provision runs it, opens the new
 * database on all instances and answers 201. tokens derives the catalog's service and plan ids
 * from the encoded pool identifier.
 */
package oracle.dbtools.dbapi.openservicebroker;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dbapi.dba.pdb.utils.FileNameConversion;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.PDBScriptGenerator;
import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.SchemaNameValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.StorageSize;
import oracle.dbtools.http.errors.InternalServerException;

/**
 * Provisions pluggable databases in a container database: an instance is a pluggable database
 * named after it, created with the administrator and password given as the parameters
 * admin_username and admin_password, and optionally file_name_conversions.
 */
public class CDBServiceHandler implements OpenServiceBrokerHandler {
    private static final String CATALOG = "oracle/dbtools/dbapi/openservicebroker/cdb_catalog.json";

    private final AbstractOpenServiceBroker servlet;

    public CDBServiceHandler(AbstractOpenServiceBroker servlet) {
        this.servlet = servlet;
    }

    @Override
    public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) {
        String name = AbstractOpenServiceBroker.instanceName(provisioningRequest.getInstanceId());
        PDBNameValidator pdbName = new PDBNameValidator(name, "instance_id");
        String admin = provisioningRequest.parameter("admin_username");
        // The admin name is upper-cased before the validator sees it. A missing parameter is
        // passed on as null rather than failing here.
        SchemaNameValidator adminUsername = new SchemaNameValidator(admin == null ? null : admin.toUpperCase(), "admin_username");
        String password = provisioningRequest.parameter("admin_password");
        // The password is handed over as a char array; null stays null when the parameter is
        // missing.
        PasswordValidator adminPassword = new PasswordValidator(password == null ? null : password.toCharArray(), "admin_password");
        FileNameConversion conversion = new FileNameConversion(provisioningRequest.parameter("file_name_conversions"));
        // The script is generated against the same connection it is then run on.
        PDBScriptGenerator generator = new PDBScriptGenerator(servlet.connection(), false);
        String script = generator.getCreatePDBScript(pdbName, adminUsername, adminPassword, conversion, true, false,
                new StorageSize(null), new StorageSize(null), null, null);
        try (Statement stmt = servlet.connection().createStatement()) {
            stmt.execute(script);
            // The open runs only after the create succeeded. If the open fails, the database stays
            // created and the request answers 500.
            stmt.execute("alter pluggable database \"" + name + "\" open instances=all");
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        servlet.log().fine("Provisioned the pluggable database " + name);
        AbstractOpenServiceBroker.emptyResponse(resp, HttpServletResponse.SC_CREATED);
    }

    @Override
    public String staticCatalogPath() {
        return CATALOG;
    }

    @Override
    public Map<String, String> tokens(String encodedPoolIdentifier) {
        Map<String, String> tokens = new HashMap<>();
        // Example: pool "abc" gives service_id "abc-pdb" and plan_id "abc-pdb-default". These
        // suffixes differ from the schema handler's, so the two catalogs never share ids.
        tokens.put("service_id", encodedPoolIdentifier + "-pdb");
        tokens.put("plan_id", encodedPoolIdentifier + "-pdb-default");
        return tokens;
    }
}
