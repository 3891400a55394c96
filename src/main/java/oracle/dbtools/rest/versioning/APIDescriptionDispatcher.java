/*
 * Answers GET requests under an API's base path with JSON about the API: its list of versions, one
 * version's links, a version's metadata catalog, a metadata document, or the child routes below a
 * path. canDispatch and doGet both rely on one APIDescriptionChooser, built once from the base
 * path map, to pick the API and the version and to classify the request. doGet opens one
 * JsonGenerator over the response writer and hands it to the chosen writer method, and those
 * methods emit hyperlink sets through the shared ObjectMapper. Requests without a remote user get
 * a reduced view: only version URIs ending in latest/ or stable/ are let through, and version
 * numbers are shown as latest.
 */
package oracle.dbtools.rest.versioning;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;
import oracle.dbtools.http.versioning.MetadataDocument;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;

@Provides({DispatchableServlet.class})
public class APIDescriptionDispatcher extends DispatchableServletBase {

	// Built once in the constructor and used on every request to find the API and version and to
	// classify the URI.
	private final APIDescriptionChooser chooser;
	// Serializes HyperlinkSet values into the generator and reads and rewrites metadata documents.
	// One instance is shared by all requests, which Jackson allows once the mapper is configured.
	private final ObjectMapper jsonMapper;
	private static final long serialVersionUID = 2831586211682065722L;

	@Inject
	APIDescriptionDispatcher(
			DispatchableServletDependencies deps,
			APIDescriptions apiDescriptions) {
		super(deps);
		this.chooser = new APIDescriptionChooser(apiDescriptions.basePathMap());
		this.jsonMapper = new ObjectMapper();
	}

	@Override
	public DispatchScore canDispatch(ServletRequest request) {
		// The dispatch decision rests on the chooser alone; this servlet adds nothing to the
		// score.
		DispatchScore chosen = chooser.canDispatch(request);
		return chosen;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JsonFactory jsonFactory = new JsonFactory();
		final APIDescription api = chooser.getAPI(req);
        final UriRequest uri = UriRequest.uriRequest(req);
		final APIVersion ver = chooser.getAPIVersion(api, req);
		
		//Only the /latest/ and /stable/ versions can be accessed anonymously
		if (null != ver && req.getRemoteUser()==null) {
			String versionURIAsString =  api.versionURI(uri).toString();
			// The test is a plain suffix match on the version URI string: a path such as
			// /api/latest/ passes, while /api/24.1.0/ raises a 401 carrying the constraint's
			// challenges.
			if (!versionURIAsString.endsWith("latest/") && !(versionURIAsString.endsWith("stable/"))) {
				@SuppressWarnings("deprecation") 
				final AuthorizationConstraint authConstraint = getConstraint(req);
				throw new UnauthorizedException(new NotAuthorizedException(authConstraint.name()),
						authConstraint.challenges(),
						new Reason[] {});	
			}
		}
		
		//This will bypass the Auth if 'latest' or 'stable' is requested.
		final PrintWriter out = resp.getWriter();
		try (JsonGenerator json = jsonFactory.createGenerator(out)) {
			// A request for the base path itself gets the versions list, with the remote-user test
			// deciding whether full version numbers are shown.
			if (uri.getURI().equals(api.basePathURI(uri))) {
				if (req.getRemoteUser()!=null) {doGetVersions(resp, json, api, uri, true);}else {doGetVersions(resp, json, api, uri, false);};	
			}else {
				// When no version was resolved and the URI is not the base path, no writer runs
				// and the generator closes without output.
				if (null != ver) {
					if (chooser.isGetVersionRequest(api, uri, ver)) {
						doGetVersion(resp, json, api, uri, ver);
					} else if (chooser.isGetMetadataCatalogRequest(api, uri, ver)) {
						doGetMetadataCatalog(resp, json, api, uri, ver);	
					} else if (chooser.isGetMetadataDocumentRequest(api, uri, ver)) {
						if (req.getRemoteUser()!=null) {doGetMetadataDocument(resp, json, api, uri, ver, true);}else {doGetMetadataDocument(resp, json, api, uri, ver, false);};	
					} else if (chooser.isAutoAncestorRequest(api,uri,ver)) {
						doGetAutoAncestor(resp, json, api, uri,ver); 
					}
				}
			}
		}
	}

	

	// Writes an items array with one self link per GET-capable child route one level below the
	// request path, then self and describedby links for the request. An IOException from the
	// generator is rethrown as an InternalServerException.
	private void doGetAutoAncestor(HttpServletResponse resp, JsonGenerator json,
			APIDescription api, UriRequest uri, APIVersion ver) {
		try {
			resp.setContentType(ContentTypes.JSON.mediaType());
			json.writeStartObject();

			json.writeArrayFieldStart("items");

			// Send a list of all child routes
			for (Iterator<String> iterator = childRoutes(api.routes(),uri).iterator(); iterator.hasNext();) {
				String route = iterator.next();
				json.writeStartObject();
				HyperlinkSet.Builder links = Hyperlinks.setBuilder();
				// Each route string is resolved against the context path URI under standard URI
				// resolution rules.
				final URI href = uri.getContextPathURI().resolve(route);
				links.add("self",href);
				jsonMapper.writeValue(json,links.build());
				json.writeEndObject();
			}
			json.writeEndArray();
			// Send the request URI as the metadata-catalog
			HyperlinkSet.Builder links = Hyperlinks.setBuilder();
			// The catalog link points at the version's metadata catalog, not at this path.
			links.add("self", uri.getURI());
			links.add("describedby", api.metadataCatalogURI(uri));
			jsonMapper.writeValue(json,links.build());
			json.writeEndObject();

		} catch (IOException e) {
			throw new InternalServerException(e,new Reason[] {});
		}
	}

	// Collects, sorted and without duplicates, the route prefixes exactly one segment deeper than
	// the request path, taken from routes that accept GET. Routes whose pattern text does not
	// begin with the request pattern's text are ignored, and so is any route whose last token is a
	// parameter, including every prefix it would have contributed.
	private Set<String> childRoutes(
			Map<RoutePattern, PathTemplateMetaData> routes, UriRequest uri) {
		Set<String> childRoutes = new TreeSet<>();
		RoutePattern requestPattern = RoutePatternsProvider.getInstance().
				routePattern(uri.getRawPathInfo());
		// The request's tokens are copied into a list only so that their count can be compared
		// below.
		List<PathToken> requestTokens = new ArrayList<PathToken>();
		for (PathToken token : requestPattern.tokens()) {
			requestTokens.add(token);
		}
		String requestPatternString = requestPattern.toString();

		for (RoutePattern child : routes.keySet()) {
			boolean hasGETMethod = false;
			PathTemplateMetaData childMetaData = routes.get(child);
			for (MethodMetaData method : childMetaData.methods()) {
				if (method.matches(HttpMethod.GET)) {
					hasGETMethod  =  true;
					break;
				}
			}
			if (hasGETMethod) {
				String childPatternString = child.toString();
				// The prefix test compares the patterns' string forms, not their token lists.
				if (childPatternString.startsWith(requestPatternString)
						) {
					List<PathToken> childTokens = new ArrayList<PathToken>();
					for (PathToken token : child.tokens()) {
						childTokens.add(token);
					}
					if ((childTokens.size()>0) &&
							(childTokens.get(childTokens.size()-1).type()==
							PathToken.Type.PARAMETER)) continue;

					// Tokens are dropped from the end until the child is as short as the request.
					// With a request of 3 tokens and a child of literal, separator, literal after
					// them (6 tokens): at 6 the last token is a literal but 6 is not 4, so it is
					// dropped; at 5 the last is a separator and 5 equals 3+2, so tokens 1 to 5 are
					// added, then two tokens are dropped, ending the loop.
					while (childTokens.size() > requestTokens.size()) {
						StringBuilder childTokenSB = new StringBuilder();
						for (PathToken token : childTokens) {
							// The candidate string is rebuilt from the tokens still held on each
							// pass.
							childTokenSB.append(token.toString());
						}
						final PathToken lastChildToken = 
								childTokens.get(childTokens.size()-1);
						if ((lastChildToken.type()!= PathToken.Type.SEPARATOR) &&
								childTokens.size() == requestTokens.size()+1) {
							//Last token not separator so add it
							childRoutes.add(childTokenSB.toString());
						} else if (
								(lastChildToken.type()== PathToken.Type.SEPARATOR) &&
								(childTokens.size() == requestTokens.size()+2)) {
							//Last token IS separator so take it off
							//and add it
							childRoutes.add(childTokenSB.toString());
							// This extra removal, together with the one below, drops both the
							// separator and the segment before it, so that segment is not added a
							// second time.
							childTokens.remove(childTokens.size()-1);
						}
						childTokens.remove(childTokens.size()-1);

					}
				}
			}
		}
		return childRoutes;
	}

	// Lists every metadata document of the version as a name plus a canonical link carrying its
	// media type, then links the catalog to itself and to the version it describes.
	private void doGetMetadataCatalog(HttpServletResponse resp, JsonGenerator json, APIDescription api, UriRequest uri, APIVersion ver) {
		try {
			resp.setContentType(ContentTypes.JSON.mediaType());
			json.writeStartObject();

			json.writeArrayFieldStart("items");

			for (MetadataDocument metadataDocument: api.metadataDocuments(ver)) {
				json.writeStartObject();
				json.writeStringField("name", metadataDocument.name());

				HyperlinkSet.Builder links = Hyperlinks.setBuilder();

				final URI href = api.metadataDocumentURI(uri, metadataDocument);

				links.add(
						Hyperlinks.linkBuilder("canonical", href).
								mediaType(metadataDocument.mediaType()).
								build());

				jsonMapper.writeValue(json,links.build());

				json.writeEndObject();
			}

			json.writeEndArray();

			HyperlinkSet.Builder links = Hyperlinks.setBuilder();

			links.add("self", api.metadataCatalogURI(uri));

			links.add("describes", api.versionURI(uri));

			jsonMapper.writeValue(json,links.build());

			json.writeEndObject();

		} catch (IOException e) {
			throw new InternalServerException(e,new Reason[] {});
		}
	}

	
	// Finds the metadata document whose URI equals the request URI and streams it from the
	// classpath, sending 404 when no document matches or its resource is missing. An OpenAPI v3
	// JSON document is parsed into a map and patched before it is written.
	private void doGetMetadataDocument(HttpServletResponse resp, JsonGenerator json, APIDescription api, UriRequest uri, APIVersion ver, final boolean isAuthenticated) throws IOException {

		MetadataDocument metadataDocument = null;

		for (MetadataDocument md: api.metadataDocuments(ver)) {
			if (uri.getURI().equals(api.metadataDocumentURI(uri, md))) {
				metadataDocument = md;
				break;
			}
		}

		if (null == metadataDocument) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

        try (InputStream metadataInputStream = this.getClass().getClassLoader().getResourceAsStream(metadataDocument.path())) {
        	
            if (null == metadataInputStream) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
            
			// Both sides are parsed as content types before comparing, not compared as raw
			// strings.
			if (ContentType.contentType(metadataDocument.mediaType()).equals(
					ContentType.contentType(ContentTypes.OPEN_API_V3_JSON.mediaType()))) {
				resp.setContentType(metadataDocument.mediaType());
				Map<String, Object> jsonMap = jsonMapper.readValue(metadataInputStream,
						new TypeReference<Map<String,Object>>(){});

				if (jsonMap.containsKey("info")){
					Map<String, Object> infoObject = (Map<String, Object>) jsonMap.get("info");
					// Anonymous callers see latest as the document's version, and authenticated
					// callers see the real version number.
					infoObject.put("version",isAuthenticated?ver.versionNumber():"latest");
				}
				if (jsonMap.containsKey("servers")) {
					ArrayList<LinkedHashMap> servers = (ArrayList<LinkedHashMap>) 
							jsonMap.get("servers");
					// Only the first server entry is rewritten to point at this version. For
					// example, a version URI ending in /24.1.0/ gives a url ending in /24.1.0,
					// with the trailing slash removed.
					if (!servers.isEmpty()) {
						LinkedHashMap<String, String> serverObject = servers.get(0);
						String serverURL = 
								api.versionURI(uri).toString().trim();
						serverObject.put("url", 
								serverURL.endsWith("/") ? 
								serverURL.substring(0,serverURL.length()-1): 
									serverURL);
					}
				}
	
				final PrintWriter out = resp.getWriter();

		    	// The document is written straight to the response writer through the mapper; the
		    	// generator opened in doGet is not used here.
		    	jsonMapper.writeValue(out, jsonMap);
			}
        } catch (IOException e) {
			throw new InternalServerException(e,new Reason[] {});
        }	}
	
	// Answers a request for a version URI with only self and describedby links; no version fields
	// are written.
	private void doGetVersion(HttpServletResponse resp, JsonGenerator json, APIDescription api, UriRequest uri, APIVersion ver) {

		try {
			resp.setContentType(ContentTypes.JSON.mediaType());

			json.writeStartObject();

			HyperlinkSet.Builder links = Hyperlinks.setBuilder();

			links.add("self", api.versionURI(uri));
			links.add("describedby", api.metadataCatalogURI(uri));
			jsonMapper.writeValue(json,links.build());

			json.writeEndObject();

		} catch (IOException e) {
			throw new InternalServerException(e,new Reason[] {});
		}
	}

	// Writes one item per version in the order api.versions() returns them. An anonymous caller
	// gets every version met before the first ACTIVE one, then that ACTIVE one labelled latest,
	// after which the loop stops.
	private void doGetVersions(HttpServletResponse resp, JsonGenerator json, APIDescription api, UriRequest uri, final boolean isAuthenticated) {
		try {
			resp.setContentType(ContentTypes.JSON.mediaType());

			json.writeStartObject();
			json.writeFieldName("items");
			json.writeStartArray();

			for (APIVersion ver : api.versions()) {
				if (!isAuthenticated && ver.lifecycle().equals(APIVersionLifecycle.ACTIVE)) {
					writeVersionItem(json, api, uri, ver, true);
					break;
				}
				writeVersionItem(json, api, uri, ver, false);
			}

			json.writeEndArray();

			final HyperlinkSet.Builder links = Hyperlinks.setBuilder();

			links.add("self", uri.getBaseURI());
			// The current link is the real URI of api.latest() for authenticated callers and
			// latest/ resolved against the request location for anonymous ones.
			links.add("current", isAuthenticated?api.versionURI(uri, api.latest()):URI.create(uri.resolveLocation("latest/")));

			jsonMapper.writeValue(json,links.build());

			json.writeEndObject();

		} catch (IOException e) {
			throw new InternalServerException(e,new Reason[] {});
		}

	}

	// Writes one version entry, with isLatest for ACTIVE versions and lifecycle plus
	// terminationDate otherwise, so any other version must have a non-null termination date. With
	// asLatestOnly set, the entry is labelled latest, points its catalog at latest/, and omits the
	// canonical, predecessor and successor links.
	protected void writeVersionItem(JsonGenerator json, APIDescription api, UriRequest uri, APIVersion ver, final boolean asLatestOnly)
			throws IOException, StreamWriteException, DatabindException {
		json.writeStartObject();
		json.writeStringField("version",asLatestOnly ? "latest" : ver.versionNumber());
		if (ver.lifecycle().equals(APIVersionLifecycle.ACTIVE)) {
			json.writeBooleanField("isLatest", true);
		}else {
			json.writeStringField("lifecycle", "deprecated");
			json.writeStringField("terminationDate", ver.terminationDate().toString());
		}

		final URI versionURI = asLatestOnly ? URI.create(uri.resolveLocation("latest/")) : api.versionURI(
				uri, ver);

		json.writeFieldName("catalog");
		json.writeStartObject();
		final HyperlinkSet.Builder catalogLinks = Hyperlinks.setBuilder();
		// Standard URI resolution needs the trailing slash: /api/24.1.0/ resolves to
		// /api/24.1.0/metadata-catalog/, but /api/24.1.0 would replace its last segment.
		catalogLinks.add("canonical", versionURI.resolve("metadata-catalog/"));
		jsonMapper.writeValue(json,catalogLinks.build());
		json.writeEndObject();

		if (!asLatestOnly) {
			final HyperlinkSet.Builder versionLinks = Hyperlinks.setBuilder();

			versionLinks.add("canonical", versionURI);

			// Neighbour links are added only when the neighbour exists and its URI resolves to
			// non-null.
			if (null != ver.previous()) {
				URI prev = api.versionURI(uri, ver.previous());
				if (null != prev) versionLinks.add("predecessor-version", prev);
			}
			if (null != ver.next()) {
				URI next = api.versionURI(uri, ver.next());
				if (null != next) versionLinks.add("successor-version", next);
			}
			jsonMapper.writeValue(json,versionLinks.build());
		}

		json.writeEndObject();		
	}
}
