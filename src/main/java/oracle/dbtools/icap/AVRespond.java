/*
 * Answers questions about ICAP reply headers, given as newline-joined lines: whether the status is
 * 100 Continue, whether a 204 line appears, whether an X-Infection-Found line appears, and what
 * threat that line names.
 */
package oracle.dbtools.icap;

import java.util.logging.Logger;

public class AVRespond {

	private static final String X_INFECTION_FOUND = "X-Infection-Found:";
	private static final String CONTINUE = "ICAP/1.0 100";
	private static final String NO_CONTENT = "ICAP/1.0 204";
	private static final Logger LOG = Logger.getLogger(ICAPClient.class.getName());

	public boolean canContinue(String server_response) {
		LOG.fine(server_response);
		return server_response.startsWith(CONTINUE);
	}
	
	public boolean needsContent(String headers) {
		return !getHeader(NO_CONTENT, null, headers);
	}

	/**
	 * Matches lines by prefix, and also by substring when value is non-null; an empty header
	 * splits into one empty line and so yields false.
	 */
	private boolean getHeader(String name, String value, String header) {
		String[] lines = header.split("\n");

		for (String line : lines) {
			if (line.startsWith(name)) {
				if (value == null || line.contains(value)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isInfected(String header) {
		String[] lines = header.split("\n");

		for (String line : lines) {
			if (line.startsWith(X_INFECTION_FOUND)) {
				return true;
			}
		}
		return false;
	}

	public String getThreat(String header) {
		String[] lines = header.split("\n");

		for (String line : lines) {
			if (line.startsWith(X_INFECTION_FOUND)) {
				// Returns the text after "Threat=" up to, but not including, the line's last
				// character.
				return line.substring(line.indexOf("Threat=") + 7,
						line.length() - 1);
			}
		}
		return null;
	}
}
