/*
 * Signals with a 503 that running SQL is switched off. Its reason is keyed "request", with a
 * translatable message that names the restEnabledSql.active setting, the defaults where it is set,
 * and the product name.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.restsql.util.VersionUtil;

/**
 * Running SQL over HTTP is not enabled ({@code restEnabledSql.active}): 503.
 */
public class SQLServletDisabledException extends ServiceUnavailableException {

	SQLServletDisabledException() {
		super(Reason.reason("request", DISABLED));
	}

	/**
	 * Built once when the class loads, so the product name is read a single time and is the same
	 * for every exception.
	 */
	private static final TranslatableMessage DISABLED = new TranslatableMessage(SQLMessages.class,
			SQLMessages.DisabledServletNotAvailable, "",
			new Object[] { "restEnabledSql.active", "defaults", PrimitiveTypes.string(VersionUtil.getVersion().getProductName()) });

	private static final long serialVersionUID = 3340917441370016917L;
}
