/*
 * Injectable factory for batch loads that holds the logger, the connection and the configured
 * error maximum. Each batchLoad call returns a new builder already set with that maximum and the
 * object name, leaving the schema, parameters and aliases to the caller.
 */
package oracle.dbtools.common.jdbc.batch;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class BatchLoadingProvider implements BatchLoading {

	private final Logger log;
	private final Connection conn;
	private final int errorsMax;

	@Inject
	BatchLoadingProvider(Logger log, Connection conn, @Named(BatchLoadSettings.DB_BATCH_LOAD_ERRORS_MAX) int errorsMax) {
		this.log = log;
		this.conn = conn;
		this.errorsMax = errorsMax;
		log.fine("BatchLoadingProvider.errorsMax=" + errorsMax);
	}

	@Override
	public BatchLoad.Builder batchLoad(String objectName) {
		return new BatchLoadImpl.Builder(log, conn).errorsMax(errorsMax).objectName(objectName);
	}
}
