package oracle.dbtools.connections;

import java.net.URI;

/**
 * A file or folder value of a connection reference.
 */
public class PathReferencePair extends ReferencePair<URI> {

	/**
	 * DatabaseProvider makes the path from the property text with new URI, so it is already parsed
	 * here.
	 */
	public PathReferencePair(String key, URI path) {
		super(key, path);
	}
}
