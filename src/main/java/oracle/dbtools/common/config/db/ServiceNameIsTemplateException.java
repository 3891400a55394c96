/*
 * SQLException subtype that carries only a message, so callers can catch it apart from other SQL
 * errors.
 */
package oracle.dbtools.common.config.db;

import java.sql.SQLException;

public class ServiceNameIsTemplateException extends SQLException {
	private static final long serialVersionUID = 2593221872940256560L;

	public ServiceNameIsTemplateException(String message) {
		super(message);
	}
}
