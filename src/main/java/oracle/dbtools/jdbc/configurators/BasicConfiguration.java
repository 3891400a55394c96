package oracle.dbtools.jdbc.configurators;

/**
 * The basic settings of an Oracle connection: host, port and service name, as an EZConnect
 * string {@code //host:port/service}.
 */
public class BasicConfiguration {

	private final String hostname;
	private final String port;
	private final String servicename;

	/**
	 * Copies the builder's values, so later changes to the builder don't affect this
	 * configuration.
	 */
	private BasicConfiguration(Builder builder) {
		this.hostname = builder.hostname;
		this.port = builder.port;
		this.servicename = builder.servicename;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builds a {@link BasicConfiguration}; the port defaults to 1521.
	 */
	public static class Builder {
		private String hostname;
		/**
		 * Kept as a string; build checks that it holds digits.
		 */
		private String port = "1521";
		private String servicename;

		public Builder hostname(String hostname) {
			this.hostname = hostname;
			return this;
		}

		public Builder port(String port) {
			this.port = port;
			return this;
		}

		public Builder servicename(String servicename) {
			this.servicename = servicename;
			return this;
		}

		/**
		 * @throws ConfigurationException when the host is missing or the port is not a number
		 */
		public BasicConfiguration build() throws ConfigurationException {
			// An empty host is rejected just like a missing one.
			if (hostname == null || hostname.isEmpty()) {
				throw new ConfigurationException("A host name is required");
			}
			// A null port passes. Otherwise the whole string must be one or more digits, so ""
			// fails, while "0" and "99999" pass because the range is not checked.
			if (port != null && !port.matches("\\d+")) {
				throw new ConfigurationException("The port is not a number: " + port);
			}
			return new BasicConfiguration(this);
		}
	}
}
