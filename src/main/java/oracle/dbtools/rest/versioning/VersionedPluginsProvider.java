package oracle.dbtools.rest.versioning;

import jakarta.inject.Inject;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * The version of the versioned API a request is made to, whose metadata catalog describes it. A
 * request to no versioned API is described by the metadata catalog of its schema.
 */
@Provides
public class VersionedPluginsProvider implements VersionedPlugins {

	@Inject
	public VersionedPluginsProvider(APIDescriptions apis) {
		// The chooser receives the base path map once, when this provider is built.
		this.chooser = new APIDescriptionChooser(apis.basePathMap());
	}

	@Override
	public VersionedPlugin versionedPlugin(HttpServletRequest request) {
		UriRequest uri = UriRequest.uriRequest(request);
		APIDescription api = chooser.getAPI(request);
		final URI catalog;
		if (api != null) {
			// Null when the request's version segment is not a version of that API.
			catalog = api.metadataCatalogURI(uri);
		} else {
			String url = request.getRequestURL().toString();
			String pathInfo = request.getPathInfo();
			// The request URL without the path info. A URL ending "/hr/emp/1" with path info
			// "/emp/1" gives a catalog ending "/hr/metadata-catalog/". The request URL carries no
			// query string.
			String base = pathInfo == null ? url : url.substring(0, url.length() - pathInfo.length());
			catalog = URI.create(base + "/" + METADATA_CATALOG);
		}
		return new VersionedPlugin() {
			@Override
			public URI metadataCatalogURI() {
				return catalog;
			}
		};
	}

	private static final String METADATA_CATALOG = "metadata-catalog/";

	private final APIDescriptionChooser chooser;
}
