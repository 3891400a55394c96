package oracle.dbtools.rest.resource.generator.object;

import java.sql.SQLIntegrityConstraintViolationException;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A change of an object breaks one of its constraints, such as a unique key or a foreign key: the
 * request is bad (400), for the reason the database gives.
 */
abstract class IntegrityConstraintViolations {

	/**
	 * Holds only a static helper and is never instantiated.
	 */
	private IntegrityConstraintViolations() {
	}

	static ServletResponseException handle(SQLIntegrityConstraintViolationException e) {
		// A null message falls back to toString(), so the reason always has text; a present
		// message is trimmed of surrounding whitespace.
		String message = e.getMessage() == null ? e.toString() : e.getMessage().trim();
		return new BadRequestException(e, Reason.reason("request", Translatables.notTranslatable(message)));
	}
}
