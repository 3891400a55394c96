package oracle.dbtools.rest.versioning;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A versioned API of the program. Its versions are those of {@link StaticAPIVersions} from the
 * one it was introduced in; the paths of its resources are
 * {@code <basePath><version>/<path>}, relative to the context path, the version being a version
 * number, or {@code latest} or {@code stable} for the latest version. No metadata documents ship
 * with the program, so each version's metadata catalog is empty.
 */
public class APIDescriptionImpl implements APIDescription {

	/**
	 * @param basePath        the base path, relative to the context path, ending with a slash
	 * @param introducedSince the number of the first version of the API
	 */
	public APIDescriptionImpl(String basePath, String introducedSince) {
		this.basePath = basePath;
		final APIVersions registry = StaticAPIVersions.instance();
		this.introducedSince = registry.version(introducedSince);
		this.latest = registry.latest();
		final List<APIVersion> versions = new ArrayList<>();
		for (APIVersion version : registry.versions()) {
			// Keeps the version the API was introduced in and every later one, in the registry's
			// order. Earlier versions are not served by this API.
			if (version.compareTo(this.introducedSince) >= 0) {
				versions.add(version);
			}
		}
		// Wrapped because versions() hands out this list itself.
		this.versions = Collections.unmodifiableList(versions);
	}

	@Override
	public synchronized void addRoutes(MultiMap<RoutePattern, PathTemplateMetaData> routes) {
		// A pattern already present keeps its place in the map and takes the new metadata.
		// Synchronized with routes(), so a copy never sees a half-applied batch.
		for (Map.Entry<RoutePattern, PathTemplateMetaData> route : routes.entries()) {
			this.routes.put(route.getKey(), route.getValue());
		}
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public URI basePathURI(UriRequest uri) {
		// The base path has no leading slash, so it resolves against the context path URI rather
		// than the host root.
		return uri.getContextPathURI().resolve(basePath);
	}

	@Override
	public APIVersion deprecatedSince() {
		return null;
	}

	@Override
	public APIVersion introducedSince() {
		return introducedSince;
	}

	@Override
	public APIVersion latest() {
		return latest;
	}

	@Override
	public URI metadataCatalogURI(UriRequest uri) {
		final URI version = versionURI(uri);
		return version == null ? null : version.resolve(METADATA_CATALOG);
	}

	@Override
	public URI metadataDocumentURI(UriRequest uri, MetadataDocument document) {
		final URI catalog = metadataCatalogURI(uri);
		return catalog == null ? null : catalog.resolve(document.name());
	}

	@Override
	public Iterable<MetadataDocument> metadataDocuments(APIVersion version) {
		return Collections.emptyList();
	}

	@Override
	public String path(String version, String path) {
		// One leading slash of path is dropped to avoid a doubled slash. Base path "_/db-api/",
		// version "latest" and path "/x" give "_/db-api/latest/x".
		return basePath + version + "/" + (path.startsWith("/") ? path.substring(1) : path);
	}

	@Override
	public APIVersion removedSince() {
		return null;
	}

	@Override
	public UriRequest replaceLatest(UriRequest uri) {
		final String path = relativePath(uri);
		if (path == null) {
			return null;
		}
		final String segment = versionSegment(path);
		if (!LATEST.equals(segment) && !STABLE.equals(segment)) {
			// A path naming a version number, known or not, is returned unchanged.
			return uri;
		}
		final String query = uri.getQueryString();
		// The leading slash stripped by relativePath is restored. If the latest version number is
		// N, path "_/db-api/stable/x" becomes "/_/db-api/N/x". The query string is carried over
		// unchanged.
		final String replaced = "/" + basePath + latest.versionNumber() + path.substring(basePath.length() + segment.length());
		return uri.modify().path(query == null ? replaced : replaced + "?" + query).build();
	}

	@Override
	public synchronized Map<RoutePattern, PathTemplateMetaData> routes() {
		// Copied under the lock, so callers can iterate while addRoutes runs.
		return Collections.unmodifiableMap(new LinkedHashMap<>(routes));
	}

	@Override
	public String toString() {
		return "APIDescriptionImpl [basePath=" + basePath + ", introducedSince=" + introducedSince + ", latest=" + latest + "]";
	}

	@Override
	public APIVersion version(String versionNumber) {
		// Both aliases resolve to the latest version before any number is compared.
		if (LATEST.equals(versionNumber) || STABLE.equals(versionNumber)) {
			return latest;
		}
		for (APIVersion version : versions) {
			if (version.versionNumber().equals(versionNumber)) {
				return version;
			}
		}
		// Also null for a known version older than introducedSince.
		return null;
	}

	@Override
	public APIVersion version(UriRequest uri) {
		final String path = relativePath(uri);
		final String segment = path == null ? null : versionSegment(path);
		return segment == null ? null : version(segment);
	}

	@Override
	public URI versionURI(UriRequest uri) {
		final String path = relativePath(uri);
		final String segment = path == null ? null : versionSegment(path);
		if (segment == null || version(segment) == null) {
			return null;
		}
		// The segment is kept as given, so "stable" stays "stable/". The trailing slash makes
		// METADATA_CATALOG resolve below it rather than replace it.
		return basePathURI(uri).resolve(segment + "/");
	}

	@Override
	public URI versionURI(UriRequest uri, APIVersion version) {
		return basePathURI(uri).resolve(version.versionNumber() + "/");
	}

	@Override
	public Iterable<APIVersion> versions() {
		return versions;
	}

	/**
	 * @return the path of the request relative to the context path, when it is below the base
	 *         path, else null
	 */
	private String relativePath(UriRequest uri) {
		final String pathInfo = uri.getRawPathInfo();
		if (pathInfo == null) {
			return null;
		}
		final String path = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
		// The base path ends with a slash, so "_/db-api" alone does not match.
		return path.startsWith(basePath) ? path : null;
	}

	/**
	 * @return the segment that follows the base path, null if there is none
	 */
	private String versionSegment(String path) {
		final String rest = path.substring(basePath.length());
		final int slash = rest.indexOf('/');
		final String segment = slash < 0 ? rest : rest.substring(0, slash);
		// Null when the path ends at the base path or the next segment is empty, as in
		// "_/db-api//x".
		return segment.isEmpty() ? null : segment;
	}

	private static final String LATEST = "latest";
	private static final String METADATA_CATALOG = "metadata-catalog/";
	private static final String STABLE = "stable";

	private final String basePath;
	private final APIVersion introducedSince;
	private final APIVersion latest;
	private final Map<RoutePattern, PathTemplateMetaData> routes = new LinkedHashMap<>();
	private final List<APIVersion> versions;
}
