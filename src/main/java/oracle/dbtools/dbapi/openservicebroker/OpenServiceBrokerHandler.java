package oracle.dbtools.dbapi.openservicebroker;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * What the open service broker provisions on its database: pluggable databases in a container
 * database, database users (schemas) in any other.
 */
public interface OpenServiceBrokerHandler {

    /**
     * Creates the service instance and answers the request.
     */
    void provision(ProvisioningRequest provisioningRequest, HttpServletResponse resp);

    /**
     * @return the class path resource of the catalog of the services, a template filled with
     *         {@link #tokens(String)}
     */
    String staticCatalogPath();

    /**
     * @param encodedPoolIdentifier the identifier of the database pool the broker serves
     * @return the values the catalog template is filled with, by name
     */
    Map<String, String> tokens(String encodedPoolIdentifier);
}
