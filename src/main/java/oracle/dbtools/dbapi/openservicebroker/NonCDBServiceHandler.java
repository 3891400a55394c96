/*
 * Creates a database user for each provisioning request on the broker servlet's connection.
 * provision derives the user name from the instance id and wraps it and the password parameter in
 * the pdb utility validators. It then creates the user, grants it privileges to connect and create
 * tables, views, sequences and procedures, and answers 201. tokens gives the catalog ids of the
 * schema service.
 */
package oracle.dbtools.dbapi.openservicebroker;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dbapi.dba.pdb.utils.PasswordValidator;
import oracle.dbtools.dbapi.dba.pdb.utils.SchemaNameValidator;
import oracle.dbtools.http.errors.InternalServerException;

/**
 * Provisions database users (schemas) in a database that is not a container database: an
 * instance is a user named after it, with the password given as the parameter password.
 */
public class NonCDBServiceHandler implements OpenServiceBrokerHandler {
    private static final String CATALOG = "oracle/dbtools/dbapi/openservicebroker/noncdb_catalog.json";

    private final AbstractOpenServiceBroker servlet;

    public NonCDBServiceHandler(AbstractOpenServiceBroker servlet) {
        this.servlet = servlet;
    }

    @Override
    public void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp) {
        String name = AbstractOpenServiceBroker.instanceName(provisioningRequest.getInstanceId());
        // The statements below use this validator's text form, not name directly.
        SchemaNameValidator user = new SchemaNameValidator(name, "instance_id");
        String password = provisioningRequest.parameter("password");
        PasswordValidator userPassword = new PasswordValidator(password == null ? null : password.toCharArray(), "password");
        try (Statement stmt = servlet.connection().createStatement()) {
            // Quoting keeps the user name exactly as built, in upper case.
            stmt.execute("create user \"" + user + "\" identified by \"" + String.valueOf(userPassword.getChars()) + "\"");
            // The grant runs only after the create succeeded. If it fails, the user exists without
            // these privileges and the request answers 500.
            stmt.execute("grant create session, create table, create view, create sequence, create procedure to \"" + user + "\"");
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        servlet.log().fine("Provisioned the user " + name);
        AbstractOpenServiceBroker.emptyResponse(resp, HttpServletResponse.SC_CREATED);
    }

    @Override
    public String staticCatalogPath() {
        return CATALOG;
    }

    @Override
    public Map<String, String> tokens(String encodedPoolIdentifier) {
        Map<String, String> tokens = new HashMap<>();
        // Example: pool "abc" gives service_id "abc-schema" and plan_id "abc-schema-default".
        tokens.put("service_id", encodedPoolIdentifier + "-schema");
        tokens.put("plan_id", encodedPoolIdentifier + "-schema-default");
        return tokens;
    }
}
