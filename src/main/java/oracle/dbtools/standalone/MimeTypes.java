package oracle.dbtools.standalone;

/**
 * The content types of the static files the server serves.
 */
final class MimeTypes {

	private MimeTypes() {
	}

	/**
	 * @return the content types by file extension, as Jetty knows them
	 */
	static org.eclipse.jetty.http.MimeTypes jettyMimeTypes() {
		// Returns a new instance on every call. Callers do not share one.
		return new org.eclipse.jetty.http.MimeTypes();
	}
}
