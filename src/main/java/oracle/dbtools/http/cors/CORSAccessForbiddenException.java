package oracle.dbtools.http.cors;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * The origin of a cross-origin request may not access the resource: "Forbidden" (403). The
 * response records the {@link CORSAccessDecision#DENY refusal}, so it grants the origin nothing.
 */
public class CORSAccessForbiddenException extends ForbiddenException {

	public CORSAccessForbiddenException() {
		// The reason points at the Origin request header.
		super(Reason.reason("Origin", HttpMessages.from(HttpMessages.CORSAccessDenied)));
	}

	@Override
	public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// The refusal is recorded before the superclass serves the 403, so code reading the
		// response's headers finds DENY. The cast holds only for HTTP responses.
		InternalHeaders.CORS_ACCESS_DECISION.set((HttpServletResponse) response, CORSAccessDecision.DENY.name());
		return super.service(request, response);
	}

	private static final long serialVersionUID = 1L;
}
