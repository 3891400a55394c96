package oracle.dbtools.dbapi.openservicebroker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of the open service broker API to provision a service instance: the service and plan
 * chosen from the catalog, and the parameters of the instance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningRequest {
    private String instanceId;
    @JsonProperty("service_id")
    private String serviceId;
    @JsonProperty("plan_id")
    private String planId;
    @JsonProperty("organization_guid")
    private String organizationGuid;
    @JsonProperty("space_guid")
    private String spaceGuid;
    @JsonProperty("parameters")
    private Map<String, Object> parameters = new HashMap<>();

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getPlanId() {
        return planId;
    }

    public String getOrganizationGuid() {
        return organizationGuid;
    }

    public String getSpaceGuid() {
        return spaceGuid;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * @param name the name of a parameter
     * @return its value as text, or null when it is not given
     */
    public String parameter(String name) {
        Object value = parameters == null ? null : parameters.get(name);
        return value == null ? null : value.toString();
    }
}
