package oracle.dbtools.apex;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * A cross origin request to the PL/SQL gateway from an origin that is not trusted (see the
 * security.externalSessionTrustedOrigins setting): answered as "Forbidden" (403).
 */
class PLSQLGatewayDoesNotSupportCORSException extends ForbiddenException {

	/**
	 * The ForbiddenException passed in is kept as the cause. Only the reason text, under the key
	 * "origin", is added here.
	 */
	PLSQLGatewayDoesNotSupportCORSException(final ServletRequest request, final ForbiddenException cause) {
		super(cause, Reason.reason("origin", ApexMessages.from(ApexMessages.ModApex_3, origin(request))));
	}

	/**
	 * The origin is null when the request is not HTTP or carries no Origin header.
	 */
	private static String origin(final ServletRequest request) {
		return request instanceof HttpServletRequest ? ((HttpServletRequest) request).getHeader(HttpHeader.ORIGIN.text())
				: null;
	}

	private static final long serialVersionUID = 1L;
}
