/*
 * Converts any Throwable into a ServletResponseException by testing its type in a fixed order. An
 * existing ServletResponseException passes through unchanged. Connection pool and
 * service-unavailable failures become ServiceUnavailableException or TooManyRequestsException. A
 * URISyntaxException anywhere in the cause chain becomes a BadRequestException, and everything
 * else becomes an InternalServerException carrying one error reason.
 */
package oracle.dbtools.http.errors;

import java.net.URISyntaxException;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.HttpMessages;

/**
 * Maps Throwables to ServletResponseExceptions 
 *
 */
public class ServletResponseExceptionMapper {
	public ServletResponseException mapError(final Throwable t) {
		if (t instanceof ServletResponseException) {
			return (ServletResponseException)t;
		} else if (t instanceof ConnectionPoolException) {
			final ConnectionPoolException e = (ConnectionPoolException)t;
			// Checked before the trait branch, so a pool exception uses its own translatable
			// message as the "pool" reason.
			return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, Reason.reason("pool", e.getTranslatableMessage()));
		} else if (t instanceof ServiceUnavailableTrait) {
			final Iterable<Reason> reasons = Reason.reasons("pool", t);
			// Exhausted sessions map to 429; every other trait error maps to service unavailable.
			if (((ServiceUnavailableTrait)t).error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
				return new TooManyRequestsException(t, reasons);
			}
			return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, reasons);
		} else {
			// Searched before the TranslatableException branch, so a wrapped URI syntax error is
			// reported as a bad request even under a translatable outer exception.
			final String uriSyntaxError = getCausedByMsgOrNull(t, URISyntaxException.class);
			if (uriSyntaxError != null) {
				final Reason reason = Reason.reason("error",
						t instanceof TranslatableException ? ((TranslatableException)t).getTranslatableMessage() :
							new TranslatableMessage(HttpMessages.class, "URISyntaxException", "", new Object[] { uriSyntaxError }));
				return new BadRequestException(t, reason);
			}
			if (t instanceof TranslatableException) {
				@SuppressWarnings("deprecation")
				final Reason reason = Reason.reason("error", ((TranslatableException)t).getTranslatableMessage());
				return new InternalServerException(t, reason);
			} else {
				final Reason reason = Reason.reason("error", new TranslatableMessage(HttpMessages.class, "UnexpectedError", "", new Object[] { t.getMessage() }));
				return new InternalServerException(t, reason);
			}			
		}
	}

	//
	// Get (English) message or null if exception created by exClass
	//
	// TODO: This method is not localized.
	public static String getCausedByMsgOrNull(Throwable t, Class<? extends Throwable> exClass) {
		// Walks the exception, then each cause in turn; a match with a null message yields its
		// toString() instead.
		while (t != null) {
			if (exClass.isInstance(t)) {
				return (t.getMessage() == null) ? t.toString() : t.getMessage();
			}
			t = t.getCause();
		}
		return null;
	}
}
