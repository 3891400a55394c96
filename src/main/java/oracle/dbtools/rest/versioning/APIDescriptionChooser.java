/*
 * Decides whether a servlet request targets the built-in description endpoints of one registered
 * API: its version resource, its metadata catalog, a metadata document, or an auto ancestor path.
 * canDispatch picks the API through getAPI, resolves the requested version and handles the bare
 * base path separately. It then tries the three exact-resource checks and finally the ancestor
 * check. The result is a built-in priority score, an overlapping score at Integer.MIN_VALUE
 * priority, or CANNOT_DISPATCH. The map given to the constructor is stored by reference and read
 * on every request.
 */
package oracle.dbtools.rest.versioning;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.MetadataDocument;

public class APIDescriptionChooser implements Dispatchable<ServletRequest> {

    /**
     * Keyed by API base path; getAPI only reads the values, in the map's iteration order, and the
     * first match wins.
     */
    final Map<String, APIDescription> apiDescriptions;

    public APIDescriptionChooser(Map<String, APIDescription> apiDescriptions) {
        this.apiDescriptions = apiDescriptions;
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        DispatchScore rslt = DispatchScore.CANNOT_DISPATCH;
        if (request instanceof HttpServletRequest) {
            APIDescription api = getAPI((HttpServletRequest)request);
            boolean dispatchable = api != null;
            if (dispatchable) {
                UriRequest uri = UriRequest.uriRequest((HttpServletRequest)request);
                // Set as soon as an API is found. A request for exactly the base path keeps this
                // score because the checks below are skipped for it.
                rslt = new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_RESOURCE, 0);
                // Compares pathInfo with "/" plus the base path; for example, base path "api"
                // equals pathInfo "/api".
                dispatchable &= !("/" + api.basePath()).equals(uri.getPathInfo());
                if (dispatchable) {
                    APIVersion ver = getAPIVersion(api, (HttpServletRequest)request); 
                    dispatchable &= ver != null;
                    if (dispatchable) {
                        dispatchable = isGetVersionRequest(api, uri, ver)
                                || isGetMetadataCatalogRequest(api, uri, ver) 
                                || isGetMetadataDocumentRequest(api, uri, ver);
                        if (!dispatchable) {
                            // check for auto ancestor request
                            rslt = isAutoAncestorRequest(api, uri, ver) ?
                                    new PriorityDispatchScore(DispatchableResourceType.BUILT_IN_OVERLAPPING_RESOURCE, Integer.MIN_VALUE) :
                                    DispatchScore.CANNOT_DISPATCH;
                        }
                    } else {
                        rslt = DispatchScore.CANNOT_DISPATCH;
                    }
                }
            }
        }
        return rslt;
    }

    /**
     * Returns the first candidate whose replaceLatest accepts the request and that meets one of
     * three tests: the URI equals its base path or version URI, the URI starts with its metadata
     * catalog URI, or its version URI is non-null. Returns null when no candidate qualifies.
     */
    protected APIDescription getAPI(HttpServletRequest request) {
        APIDescription api = null;
        for (String apiBasePath : apiDescriptions.keySet()) {
            APIDescription candidate = apiDescriptions.get(apiBasePath);
            UriRequest requestUri = candidate.replaceLatest(UriRequest.uriRequest(request));
            // A null from replaceLatest means this candidate cannot handle the request, so the
            // loop moves on to the next one.
            if (null == requestUri) {
                continue;
            }
            URI uri = requestUri.getURI();
            if (uri.equals(candidate.basePathURI(requestUri)) || uri.equals(candidate.versionURI(requestUri))) {
                // its specifically referencing its basePath or its API version path
                api = candidate;
                break;
            }
            URI metadataCatalogURI = candidate.metadataCatalogURI(requestUri);
            // A prefix test, so documents below the catalog also select this API.
            if (null != metadataCatalogURI && uri.toString().startsWith(metadataCatalogURI.toString())) {
                // its a request that attempts to reference its metadata catalog
                api = candidate;
                break;
            } else if (null != candidate.versionURI(requestUri)) {
                // its specifically a request targeting this API version description
                api = candidate;
                break;
            }
        }
        return api;  
    }
    
    protected APIVersion getAPIVersion(APIDescription api, HttpServletRequest request) {
        UriRequest uri = UriRequest.uriRequest(request);
        return api.version(uri);
    }

    /**
     * True only when the URI ends in "/" and the raw pathInfo has no "?" or ",". The pathInfo must
     * match no declared route, yet match the ancestor of some route prefix whose last token is not
     * a parameter.
     */
    protected boolean isAutoAncestorRequest(APIDescription api, UriRequest uri, APIVersion ver) {
        if (!uri.getURI().toASCIIString().endsWith("/")) {
            return false;
        }
        String pathInfo = uri.getRawPathInfo();
        if (pathInfo.contains("?") || pathInfo.contains(",")) {
            return false;
        }
        Set<RoutePattern> routes = api.routes().keySet();
        // A pathInfo that matches a declared route exactly is an ordinary resource request, not an
        // ancestor.
        for (RoutePattern candidate : routes) {
            if (candidate.matches(pathInfo) != null) {
                return false;
            }
        }
        for (RoutePattern candidate : routes) {
            List<PathToken> candidateTokens = new ArrayList<>();
            for (PathToken token : candidate.tokens()) {
                candidateTokens.add(token);
                // Each prefix of the route's tokens is tried in turn. For example, prefix [sep, a,
                // sep, b] gives ancestor [sep, a, sep], and [sep, a, sep] gives [sep].
                List<PathToken> ancestorTokens = getAncestorTokens(candidateTokens);
                RoutePattern ancestorPattern = getPatternFromTokens(ancestorTokens);
                if (ancestorPattern.matches(pathInfo) != null) {
                    // Checks the last token of the prefix, not of the ancestor, so a prefix ending
                    // in a parameter never counts.
                    PathToken lastParameter = candidateTokens.get(candidateTokens.size() - 1);
                    if (lastParameter.type() != PathToken.Type.PARAMETER) {
                        // we've got an auto ancestor request match
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private List<PathToken> getAncestorTokens(List<PathToken> pathTokens) {
        List<PathToken> ancestorTokens = new ArrayList<>();
        // copy pathTokens
        for (PathToken token : pathTokens) {
            ancestorTokens.add(token);
        }

        // The only caller passes at least one token, because the loop adds one before calling;
        // get(size - 1) runs before the size checks below.
        PathToken lastToken = ancestorTokens.get(ancestorTokens.size() - 1);
        if (lastToken.type() != PathToken.Type.SEPARATOR && ancestorTokens.size() > 0) {
            // if last token is a path element or a parameter
            // remove the element or parameter to get ancestor tokens
            ancestorTokens.remove(ancestorTokens.size() - 1);
        } else if (lastToken.type() == PathToken.Type.SEPARATOR && ancestorTokens.size() > 1) {
            // last token is separator
            // remove that token and the next path element or parameter to get ancestor tokens
            ancestorTokens.remove(ancestorTokens.size() - 1);
            ancestorTokens.remove(ancestorTokens.size() - 1);
        }
        return ancestorTokens;
    }
    
    private RoutePattern getPatternFromTokens(List<PathToken> pathTokens) {
        StringBuilder pathInfo = new StringBuilder();
        // Pattern for the empty path, returned when the token list is null.
        RoutePattern pattern = RoutePatterns.getInstance().routePattern("");
        if (pathTokens == null) {
            return pattern;
        }

        for (PathToken token : pathTokens) {
            // Joins the tokens' string forms to rebuild a route template string for RoutePatterns
            // to parse.
            pathInfo.append(token.toString());
        }

        pattern = RoutePatterns.getInstance().routePattern(pathInfo.toString());
        return pattern;
    }

    /**
     * Exact URI equality; unlike the prefix test in getAPI, a document below the catalog does not
     * count here.
     */
    protected boolean isGetMetadataCatalogRequest(APIDescription api, UriRequest uri, APIVersion ver) {
        return uri.getURI().equals(api.metadataCatalogURI(uri));
    }

    protected boolean isGetMetadataDocumentRequest(APIDescription api, UriRequest uri, APIVersion ver) {
        boolean isGetMetadataDocumentrequest = false;
        // The request after replaceLatest is compared with the URI of each metadata document
        // listed for the version; the first equal one gives true.
        UriRequest withLatestReplaced = api.replaceLatest(uri);
        for (MetadataDocument md : api.metadataDocuments(ver)) {
            if (withLatestReplaced.getURI().equals(api.metadataDocumentURI(withLatestReplaced, md))) {
                isGetMetadataDocumentrequest = true;
                break;
            }
        }
        return isGetMetadataDocumentrequest;
    }

    /**
     * Exact match against the version URI that the API computes for this request.
     */
    protected boolean isGetVersionRequest(APIDescription api, UriRequest uri, APIVersion ver) {
        return uri.getURI().equals(api.versionURI(uri));
    }
}
