/*
 * Wraps a servlet request to read its body as text through the supplied stream helper.
 */
package oracle.dbtools.request;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.io.IOStreams;

public class ORDSRequest {

	public ORDSRequest(final HttpServletRequest req, final IOStreams streams) {
		this.req = req;
		this.streams = streams;
	}

	public String getBody() throws IOException {
		String body = streams.asString(req.getReader());
		// A null or empty body becomes "{}", so callers always receive a JSON object text.
		return NullOrEmpty.nullOrEmpty(body) ? "{}" : body;
	}
	
	private final HttpServletRequest req;
	private final IOStreams streams;
}
