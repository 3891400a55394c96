/*
 * At startup, and only when the configuration context reports legacy mode, walks every data source
 * identifier from each injected enumerator, asks DataSourceIdentifiers for its validity and logs
 * the outcome for each pool. Missing or invalid pools are only logged as ignored, while template
 * pools count as configured. If no identifier was enumerated at all, it logs that no pools are
 * configured yet. No state survives the call, and shutdown does nothing.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(Integer.MAX_VALUE - 3)
public class DataSourceValidation implements Lifecycle {
    private final boolean check;
    private final Iterable<DataSourceEnumerator> dataSourceEnumerators;
    private final DataSourceIdentifiers dataSourceIdentifiers;
    private final Log log;
    @Inject
    public DataSourceValidation(Log log,Iterable<DataSourceEnumerator> dataSourceEnumerators,DataSourceIdentifiers dataSourceIdentifiers, ConfigurationContext conf) {
        this.log = log;
        this.dataSourceEnumerators = dataSourceEnumerators;
        this.dataSourceIdentifiers = dataSourceIdentifiers;
        // Captured once at construction, so a later change to legacy mode has no effect on what
        // startup does.
        this.check = conf.isLegacy();
    }
    
    @Override
    public void shutdown() {}

    @Override
    public void startup() {
    	if (check) {
	        boolean configured = false;
	        for (DataSourceEnumerator enumerator : dataSourceEnumerators) {
	        	for (DataSourceIdentifier id : enumerator.dataSourceIdentifiers()) {
	        		// Set for any enumerated identifier, whatever its validity, so the closing
	        		// message appears only when every enumerator yields nothing.
	        		configured = true;
		            MaybeValid<DataSourceIdentifier> validity = dataSourceIdentifiers.validity(id);
		            // A null result is handled apart from the three validity states: it gets a
		            // warning that carries no error message, and the loop moves on.
		            if (validity == null) {
		                /* id is a specious DataSourceIdentifier */
		                log.warning("The pool named:" + id + " is invalid and will be ignored");
		            } else {
		                Validity status = validity.validity();
		                switch (status) {
		                case VALID:
		                    log.fine("The pool named: " + id + " is valid");
		                    configured = true;
		                    break;
		                case NOT_PRESENT:
		                    log.warning("The pool named: " + id + " is missing and will be ignored: " + validity.error().getMessage());
		                    log.fine(validity.error());
		                    break;
		                case INVALID:
		                    // An INVALID result whose error is the template-configuration pool
		                    // error is not reported as a problem; the pool is logged at fine level
		                    // as a template instead.
		                    boolean isTemplatePool = isTemplatePool(validity.error());
		                    if (isTemplatePool) {
		                        log.fine("The pool named: " + id + " is a template pool");
		                        configured = true;
		                    } else {
			                    log.warning("The pool named: " + id + " is invalid and will be ignored: " + validity.error().getMessage());
			                    log.fine(validity.error());
		                    }
		                }
		            }
	        	}
	        }
	        if (!configured) {
	            log.info("No pools configured yet");
	        }
    	}
    }
    
    /**
     * True only for a ConnectionPoolException whose error is CONFIGURATION_IS_TEMPLATE; any other
     * throwable gives false, and so does null, because instanceof rejects null.
     */
    private boolean isTemplatePool(Throwable error) {
      if (error instanceof ConnectionPoolException &&
          ((ConnectionPoolException) error).error() == ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE) {
        return true;
      }
      return false;
    }
}
