package oracle.dbtools.apex;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpStatusCode;

/**
 * Applies the header block of an OWA page to the response. Each line is {@code Name: value}:
 * {@code Status} gives the status code, {@code Location} redirects (302 unless a status is given),
 * {@code Content-Type} the content type, {@code X-ORACLE-IGNORE} is dropped, and any other line is
 * added as a header.
 */
public final class HeaderUtils {

	private HeaderUtils() {
	}

	/**
	 * @param results the page, null when there is none
	 * @param ctx     the request
	 */
	public static void processHeaders(OWAResults results, ModApexContext ctx) {
		if (results == null || results.getHeaders() == null) {
			return;
		}
		final HttpServletResponse response = ctx.getHttpServletResponse();
		boolean hasStatus = false;
		// Lines are split on \n only. trim drops a trailing \r, so CRLF header blocks also work.
		for (String line : results.getHeaders().split("\n")) {
			line = line.trim();
			final int colon = line.indexOf(':');
			// With no colon, or a colon first, the line has no name. It is skipped, and logged
			// unless blank.
			if (colon <= 0) {
				if (!line.isEmpty()) {
					ctx.debug("Ignored header line: " + line + "\n");
				}
				continue;
			}
			final String name = line.substring(0, colon).trim();
			final String value = line.substring(colon + 1).trim();
			if (X_ORACLE_IGNORE.equalsIgnoreCase(name)) {
				continue;
			} else if (STATUS.equalsIgnoreCase(name)) {
				final int status = status(value);
				if (status > 0) {
					response.setStatus(status);
					hasStatus = true;
				}
			} else if (HttpHeader.LOCATION.matches(name)) {
				// A later Status line still replaces this 302, because each setStatus overwrites
				// the last one.
				if (!hasStatus) {
					response.setStatus(HttpServletResponse.SC_FOUND);
				}
				response.setHeader(HttpHeader.LOCATION.text(), value);
			} else if (HttpHeader.CONTENT_TYPE.matches(name)) {
				response.setContentType(value);
			} else {
				// addHeader, not setHeader, so a repeated name keeps every value.
				response.addHeader(name, value);
			}
		}
	}

	/**
	 * @return the code at the start of a status line such as "404 Not Found", or -1
	 */
	private static int status(String value) {
		try {
			return HttpStatusCode.statusCode(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static final String STATUS = "Status";
	/**
	 * The marker line that OWA adds to the header block, not a header of the response.
	 */
	private static final String X_ORACLE_IGNORE = "X-ORACLE-IGNORE";
}
