package oracle.dbtools.standalone;

import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves the static resources folder (for example the images of the application builder) at its
 * own context path: its files, without listing its folders.
 */
class StaticResourcesHandler extends ResourceHandler {

	/**
	 * @param resourceBase the URI of the folder served
	 */
	StaticResourcesHandler(String resourceBase) {
		setResourceBase(resourceBase);
		// A request for a folder does not show its contents.
		setDirectoriesListed(false);
		setMimeTypes(MimeTypes.jettyMimeTypes());
		// ETags let clients revalidate cached files.
		setEtags(true);
	}
}
