/*
 * Defines the contract for loading streamed input into a database object. A Builder collects the
 * target, error limit, parameters, column aliases and read service settings, and build yields a
 * BatchLoad whose load call does the work.
 */
package oracle.dbtools.common.jdbc.batch;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadService;

public interface BatchLoad {

	/**
	 * Reads rows from input, writes the load response to output, and reports the outcome as an
	 * ExitCode.
	 */
	public ExitCode load(InputStream input, OutputStream output);

	public interface Builder {
		public BatchLoad build();

		public Builder schemaName(String schemaName);

		public Builder objectName(String objectName);

		public Builder errorsMax(int errorsMax);

		public Builder parameters(Map<String, String> parameters);

		public Builder columnAliases(Map<String, String> columnAliases);

		public Builder readServiceBuilder(ReadService.Builder b);

		public Builder readServiceType(ReadParmsAPI.SERVICE_TYPE readServiceType);

	}

}
