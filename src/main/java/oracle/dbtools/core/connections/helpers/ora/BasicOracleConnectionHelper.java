/*
 * Builds the connect spec and URL for connections described by host, port and service name or SID
 * in the dbtools properties. With a service name, the URL comes from the base helper: the "url"
 * property, or "jdbc:oracle:<driver>:@//" followed by the spec. Otherwise the spec is appended to
 * "jdbc:oracle:thin:@".
 */
package oracle.dbtools.core.connections.helpers.ora;

import java.text.MessageFormat;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.jdbc.configurators.BasicConfiguration;
import oracle.dbtools.jdbc.configurators.ConfigurationException;

/**
 * Connection helper to support the most basic EZConnect settings. This is used
 * when the connection is created with EZConnect, SID, or Service Name values. A
 * more-advanced connection should not use this connection helper.
 * 
 *
 */
public class BasicOracleConnectionHelper extends BaseOracleConnectionHelper {

	BasicOracleConnectionHelper(ConnectionHelperContext ctx) {
		super(ctx);
	}

	@Override
	public String getURL() {
		ConfigurationProperties dbtoolsProperties = definition.getDbtoolsProperties();
		// The non-service-name branch hard-codes "thin", so an overridden getDriverType has no
		// effect there.
		return hasLength(dbtoolsProperties.getProperty("serviceName")) ? super.getURL()
				: MessageFormat.format("jdbc:oracle:{0}:@{1}", "thin", getConnectionSpec());
	}

	@Override
	public String getConnectionSpec() {
		ConfigurationProperties dbtoolsProperties = definition.getDbtoolsProperties();
		String host = dbtoolsProperties.getProperty("host");
		String port = dbtoolsProperties.getProperty("port");
		String serviceName = dbtoolsProperties.getProperty("serviceName");
		String sid = dbtoolsProperties.getProperty("sid");

		// When both a service name and a SID are set, the service name wins. The SID is passed
		// along even if it is null or empty.
		return hasLength(serviceName) ? getConnectionSpecWithServiceName(host, port, serviceName)
				: getConnectionSpecWithSID(host, port, sid);
	}

	/**
	 * Only non-empty port, host and service name are applied to the builder; the SID is never
	 * passed. Any ConfigurationException from build propagates to the caller.
	 */
	private BasicConfiguration createBasicConfiguration() throws ConfigurationException {
		BasicConfiguration.Builder basicBuilder = BasicConfiguration.builder();
		ConfigurationProperties dbtoolsProperties = definition.getDbtoolsProperties();
		String port = dbtoolsProperties.getProperty("port");
		if (hasLength(port)) {
			basicBuilder.port(port);
		}

		String host = dbtoolsProperties.getProperty("host");
		if (hasLength(host)) {
			basicBuilder.hostname(host);
		}
		String serviceName = dbtoolsProperties.getProperty("serviceName");
		if (hasLength(serviceName)) {
			basicBuilder.servicename(serviceName);
		}

		return basicBuilder.build();
	}

}
