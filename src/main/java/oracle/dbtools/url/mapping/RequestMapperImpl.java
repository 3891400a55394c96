/*
 * Implements request mapping: each mapper decides whether an HTTP request belongs to it and
 * rewrites the request's context path to include the matched base path. A mapper is either a regex
 * mapper, which tests the full request URL, or a structured mapper, which tests lower-cased server
 * names and a base path glob pattern, with an optional user. Either kind can also require the
 * request to be a PL/SQL gateway request. Instances are immutable and built through the nested
 * Builder; modify() copies a mapper back into a Builder. compareTo orders mappers so that more
 * specific ones (with hosts, users or the gateway flag) sort first.
 */
package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternMatch;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.HttpRequests;

public class RequestMapperImpl implements RequestMapper {

	/**
	 * Mutable builder. Setting a host clears any regex, and setting a regex clears hosts and
	 * resets the path, so the last of these calls decides which kind of mapper build() returns.
	 */
	public static class Builder implements RequestMapper.Builder {

		public Builder() {
		}

		/**
		 * A regex mapper is rebuilt through regex(), which resets hosts and path to their
		 * defaults. Otherwise its hosts are copied into a fresh insertion-ordered set, so later
		 * edits do not touch the original.
		 */
		public Builder(RequestMapperImpl existing) {
			if (existing.regex == null) {
				this.hosts = new LinkedHashSet<>(existing.hosts);
				this.pathPattern = existing.pathPattern;
				this.user = existing.user;
			} else {
				regex(existing.regex.pattern());
			}
			if (existing.plsqlGateway) {
				plsqlGateway();
			}
		}

		@Override
		public Builder basePath(final String basePath) {
			this.pathPattern = RequestMapperImpl.basePathPattern(basePath);
			return this;
		}

		@Override
		public RequestMapper build() {
			// A null regex yields a structured mapper; any user set on the builder is not passed
			// to the regex constructor.
			if (regex == null) {
				return new RequestMapperImpl(hosts, pathPattern, user, plsqlGateway, pdbMapping);
			} else {
				return new RequestMapperImpl(regex, plsqlGateway, pdbMapping);
			}
		}

		@Override
		public Builder compose(ServletRequest request, String basePath) {
			// With a regex set, the request's server name is added through host(), which also
			// clears the regex. The path is then composed onto the path pattern.
			if (regex != null) {
				String host = request.getServerName();
				host(host);
			}
			this.pathPattern = compose(pathPattern, basePath);
			return this;
		}

		@Override
		public Builder compose(String basePath) {
			if (regex != null) {
				// Composing a base path onto a regex mapper is rejected.
				throw new IllegalStateException();
			}
			this.pathPattern = compose(pathPattern, basePath);
			return this;
		}

		@Override
		public Builder host(String host) {
			// Blank or whitespace-only hosts are ignored. The stored value is lower-cased but not
			// trimmed, and adding a host switches the builder away from regex mode.
			String normalized = host.trim().toLowerCase();
			if (!normalized.isEmpty()) {
				this.hosts.add(host.toLowerCase());
				this.regex = null;
			}
			return this;
		}

		@Override
		public Builder node() {
			// Clearing the hosts lets the mapper match any server name.
			this.hosts.clear();
			return this;
		}
		
		@Override
		public Builder pdbMapping() {
			this.pdbMapping = true;
			return this;
		}

		@Override
		public Builder plsqlGateway() {
			this.plsqlGateway = true;
			return this;
		}
		
		private RoutePattern compose(RoutePattern pathPattern, String basePath) {
			// With no base path yet, the given path simply becomes the base path.
			if (ANY_ROUTE.equals(pathPattern)) {
				return basePathPattern(basePath);
			} else {
				final String existing = pathPattern.toString();
				final String normalized = normalize(basePath);
				// A null or empty base path leaves the pattern unchanged.
				if (normalized.isEmpty()) {
					return pathPattern;
				} else {
					int glob = existing.indexOf("*");
					String prefix = existing.substring(0, glob);
					String path = normalized.substring(1);
					String resolved = URIs.resolve(URIs.create(prefix), path).toString();
					return basePathPattern(resolved);
				}
			}
		}

		@Override
		public Builder regex(String regex) {
			this.regex = Pattern.compile(regex);
			this.hosts.clear();
			// A regex mapper always has the match-all path pattern, so isNode and modified() see
			// it as having no base path.
			this.pathPattern = ANY_ROUTE;
			return this;
		}

		@Override
		public Builder removeHost(String host) {
			// Lower-cased to match how host() stores entries.
			this.hosts.remove(host.toLowerCase());
			return this;
		}

		@Override
		public Builder user(String user) {
			this.user = user;
			return this;
		}

		/**
		 * Insertion-ordered here; the structured constructor copies the set into a sorted one.
		 */
		private Set<String> hosts = new LinkedHashSet<>();
		private RoutePattern pathPattern = ANY_ROUTE;
		private boolean pdbMapping = false;
		private boolean plsqlGateway = false;
		private Pattern regex = null;
		private String user = null;

	}

	/**
	 * Builds a hostless mapper for the given pattern, with no user and no gateway or PDB flag.
	 */
	protected RequestMapperImpl(RoutePattern pathPattern) {
		this(Collections.emptySet(), pathPattern, null, false, false);
	}
	
	private RequestMapperImpl(Pattern regex, boolean plsqlGateway, boolean pdbMapping) {
		// A regex mapper has no hosts, the match-all path and no user. Its criteria are REGEX,
		// then PLSQL_GATEWAY if the gateway flag is set.
		this.hosts = new TreeSet<>();
		this.pathPattern = ANY_ROUTE;
		this.regex = regex;
		this.pdbMapping = pdbMapping;
		this.plsqlGateway = plsqlGateway;
		this.user = null;
		
		ImmutableSet.Builder<MappingCriterion> mappingCriteria = 
				Immutables.sets().builder().ordering(Ordering.INSERTION);
		mappingCriteria.add(MappingCriterion.REGEX);
		if (plsqlGateway) {
			mappingCriteria.add(MappingCriterion.PLSQL_GATEWAY);
		}
		this.mappingCriteria = mappingCriteria.build();
	}
	
	private RequestMapperImpl(Set<String> hosts, RoutePattern pathPattern, String user, 
			boolean plsqlGateway, boolean pdbMapping) {
		Objects.requireNonNull(pathPattern);
		// Hosts are copied into a sorted, unmodifiable set. Sorting is needed because compareHosts
		// walks both sets in step.
		this.hosts = Collections.unmodifiableSortedSet(new TreeSet<>(hosts));
		this.pathPattern = pathPattern;
		this.pdbMapping = pdbMapping;
		this.plsqlGateway = plsqlGateway;
		this.regex = null;
		this.user = user;
				
		ImmutableSet.Builder<MappingCriterion> mappingCriteria = 
				Immutables.sets().builder().ordering(Ordering.INSERTION);
		
		// Criteria are added in a fixed order: HOST, BASE_PATH, USER, PLSQL_GATEWAY. Each is added
		// only when that field differs from its "match anything" value.
		if (!hosts.isEmpty()) {
			mappingCriteria.add(MappingCriterion.HOST);
		}
		if (!ANY_ROUTE.equals(pathPattern)) {
			mappingCriteria.add(MappingCriterion.BASE_PATH);
		}		
		if (user != null) {
			mappingCriteria.add(MappingCriterion.USER);
		}
		if (plsqlGateway) {
			mappingCriteria.add(MappingCriterion.PLSQL_GATEWAY);
		}
		this.mappingCriteria = mappingCriteria.build();
	}
	
	@Override
	public int compareTo(RequestMapper o) {
		int diff = 0;
		// Mappers of another class compare as equal (0) to this one.
		if (o instanceof RequestMapperImpl) {
			RequestMapperImpl other = (RequestMapperImpl) o;
			diff = compareTo(other);
		}
		return diff;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// The matched base path is moved into the context path. That context path is also written
		// to the response as an internal header before the chain continues.
		final HttpServletRequest modified = modified(request);
		final HttpServletResponse resp = (HttpServletResponse) response;
		InternalHeaders.CONTEXT_PATH.set(resp, modified.getContextPath());
		chain.doFilter(modified, response);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RequestMapperImpl other = (RequestMapperImpl) obj;
		// Compares hosts, path pattern, gateway flag, regex and user; pdbMapping is not part of
		// equality or of hashCode.
		if (hosts == null) {
			if (other.hosts != null) {
				return false;
			}
		} else if (!hosts.equals(other.hosts)) {
			return false;
		}
		if (pathPattern == null) {
			if (other.pathPattern != null) {
				return false;
			}
		} else if (!pathPattern.equals(other.pathPattern)) {
			return false;
		}
		if (plsqlGateway != other.plsqlGateway) {
			return false;
		}
		if (regex == null) {
			if (other.regex != null) {
				return false;
			}
		} else if (!regex.equals(other.regex)) {
			return false;
		}
		if (user == null) {
			if (other.user != null) {
				return false;
			}
		} else if (!user.equals(other.user)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hosts == null) ? 0 : hosts.hashCode());
		result = prime * result + ((pathPattern == null) ? 0 : pathPattern.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (plsqlGateway ? 1231 : 1237);
		result = prime * result + ((regex == null) ? 0 : regex.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		return result;
	}

	@Override
	public Set<String> hosts() {
		return hosts;
	}

	@Override
	public String getPattern() {
		// An empty string is returned only if pathPattern is null.
		String pattern = "";
		if (pathPattern != null) {
			pattern = pathPattern.toString();
		}
		return pattern;
	}

	@Override
	public Collection<MappingCriterion> mappingCriteria() {
		return mappingCriteria;
	}

	@Override
	public boolean matches(ServletRequest request) {
		boolean matched = false;
		// Requests that are not HTTP requests never match. Structured mappers need both the host
		// and the base path to match.
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			if (regex == null) {
				matched = checkHost(req) && checkBasePath(req);
			} else {
				matched = checkRegex(req);
			}
		}
		// The gateway check runs last and sees the request with its rewritten context path.
		return matched && checkPLSQlGateway(request);
	}

	@Override
	public HttpServletRequest modified(ServletRequest request) {
		if (null == pathPattern) {
			return (HttpServletRequest) request;
		} else {
			HttpServletRequest req = (HttpServletRequest) request;
			// If the pattern does not match, the request is returned as is.
			RoutePatternMatch matches = pathPattern.matches(req);
			if (null == matches) {
				return (HttpServletRequest) request;
			}
			String prefix = matches.parameters().get("$glob_prefix");
			// Drops the last character of the glob prefix. For example, with context "/ords" and a
			// prefix of "/hr/", the new context path is "/ords/hr".
			String newContextPath = req.getContextPath() + prefix.substring(0, prefix.length() - 1);

			HttpServletRequest modified = HttpRequests.getInstance().modify(request).contextPath(newContextPath).build();

			return modified;
		}
	}

	@Override
	public RequestMapperImpl.Builder modify() {
		return new RequestMapperImpl.Builder(this);
	}

	public boolean pdbMapping() {
		return pdbMapping;
	}
	
	public boolean plsqlGateway() {
		return plsqlGateway;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		if (regex == null) {
			if (user != null) {
				b.append(user);
				b.append('@');
			}
			if (!hosts.isEmpty()) {
				Iterator<String> iter = hosts.iterator();
				while (iter.hasNext()) {
					b.append(iter.next());
					if (iter.hasNext()) {
						b.append('|');
					}
				}
			}
			b.append(pathPattern.toString());
		} else {
			b.append(regex.toString());
		}
		if (plsqlGateway) {
			b.append(":PL/SQL");
		}
		return b.toString();
	}

	boolean checkRegex(HttpServletRequest request) {
		final String requestUrl = request.getRequestURL().toString();
		// matches() needs the whole URL, scheme and query included, to fit the regex, not just a
		// substring.
		final Matcher match = regex.matcher(requestUrl);
		boolean matched = match.matches();
		return matched;
	}

	private boolean checkBasePath(HttpServletRequest request) {
		RoutePatternMatch match = pathPattern.matches(request);
		return match != null;
	}

	private boolean checkHost(HttpServletRequest request) {
		boolean matched = false;
		// No hosts means any server name matches. Otherwise the lower-cased server name must be
		// one of the stored lower-cased hosts.
		if (hosts.isEmpty()) {
			matched = true;
		} else {
			final String host = request.getServerName().toLowerCase();
			matched = hosts.contains(host);
		}
		return matched;
	}
	
	private boolean checkPLSQlGateway(ServletRequest request) {
		if (plsqlGateway) {
			final ServletRequest modified = modified(request);
			return PLSQLRequests.matches(modified);
		} else {
			return true;
		}
	}

	private int compareHosts(SortedSet<String> s1, SortedSet<String> s2) {
		// A mapper with hosts sorts before one without. Otherwise hosts are compared pairwise in
		// sorted order, ignoring case. If the shared part is equal, the smaller set comes first,
		// for example {a} before {a, b}.
		if (s1.isEmpty()) {
			if (s2.isEmpty()) {
				return 0;
			} else {
				return 1;
			}
		} else if (s2.isEmpty()) {
			return -1;
		}

		int n1 = s1.size();
		int n2 = s2.size();

		int min = Math.min(n1, n2);
		Iterator<String> iter1 = s1.iterator();
		Iterator<String> iter2 = s2.iterator();
		for (int i = 0; i < min; i++) {
			String c1 = iter1.next();
			String c2 = iter2.next();
			if (c1 != c2) {
				c1 = c1.toUpperCase();
				c2 = c2.toUpperCase();
				if (c1 != c2) {
					c1 = c1.toLowerCase();
					c2 = c2.toLowerCase();
					if (!c1.equals(c2)) {
						return c1.compareTo(c2);
					}
				}
			}
		}
		return n1 - n2;
	}

	private int comparePathPattern(RoutePattern pathPattern1, RoutePattern pathPattern2) {
		return pathPattern1.compareTo(pathPattern2);
	}

	private int comparePLSQLGateway(boolean plsqlGateway1, boolean plsqlGateway2) {
		// Gateway mappers sort before non-gateway mappers.
		if (plsqlGateway1) {
			if (plsqlGateway2) {
				return 0;
			} else {
				return -1;
			}
		} else {
			if (plsqlGateway2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private int compareRegex(Pattern regex1, Pattern regex2) {
		// Regex mappers sort before non-regex ones here; two regexes are ordered by their source
		// strings.
		if (regex1 == null) {
			if (regex2 == null) {
				return 0;
			} else {
				return 1;
			}
		} else if (regex2 == null) {
			return -1;
		}
		return regex1.pattern().compareTo(regex2.pattern());
	}

	private int compareTo(RequestMapperImpl other) {
		int diff = 0;
		// A regex mapper sorts before a node (no hosts, any path) and after every other structured
		// mapper. Structured mappers are ordered by hosts, then path pattern, then user. Ties at
		// any stage fall back to the gateway flag.
		if (hasRegex(this)) {
			if (hasRegex(other)) {
				diff = compareRegex(regex, other.regex);
			} else if (isNode(other)) {
				diff = -1;
			} else {
				diff = 1;
			}
		} else if (hasRegex(other)) {
			if (isNode(this)) {
				diff = 1;
			} else {
				diff = -1;
			}
		} else {
			diff = compareHosts(hosts, other.hosts);
			if (diff == 0) {
				diff = comparePathPattern(pathPattern, other.pathPattern);
			}
			if (diff == 0) {
				diff = compareUser(user, other.user);
			}
		}
		if (diff == 0) {
			diff = comparePLSQLGateway(plsqlGateway, other.plsqlGateway);
		}
		return diff;
	}

	private int compareUser(String user1, String user2) {
		// A mapper with a user sorts before one without.
		if (user1 == null) {
			if (user2 == null) {
				return 0;
			} else {
				return 1;
			}
		} else if (user2 == null) {
			return -1;
		}
		return user1.compareTo(user2);
	}

	private boolean hasRegex(RequestMapperImpl o) {
		return o.regex != null;
	}

	private boolean isNode(RequestMapperImpl o) {
		// A node mapper has no regex, no hosts and the match-all path, so it matches every request
		// that passes the gateway check.
		return o.regex == null && o.hosts.isEmpty() && ANY_ROUTE.equals(o.pathPattern);
	}

	protected static String normalize(String basePath) {
		// Ensures a single leading and trailing slash is added where missing. For example, "hr"
		// becomes "/hr/" and "/hr/" is unchanged; null or "" becomes "".
		if (NullOrEmpty.nullOrEmpty(basePath)) {
			return "";
		} else {
			StringBuilder normalized = new StringBuilder(basePath.length() + 2);
			if (!basePath.startsWith(PATH_SEPARATOR)) {
				normalized.append(PATH_SEPARATOR);
			}
			normalized.append(basePath);
			if (!basePath.endsWith(PATH_SEPARATOR)) {
				normalized.append(PATH_SEPARATOR);
			}
			return normalized.toString();
		}
	}

	private static RoutePattern basePathPattern(final String basePath) {
		String normalized = normalize(basePath);
		if (NullOrEmpty.nullOrEmpty(basePath)) {
			return RequestMapperImpl.ANY_ROUTE;
		} else {
			StringBuilder b = new StringBuilder(normalized.length() + GLOB.length());
			b.append(normalized);
			b.append(GLOB);
			return RoutePatterns.getInstance().routePattern(b.toString());
		}
	}

	/**
	 * The match-all pattern "*" serves as the "no base path" value throughout the builder, the
	 * constructors and isNode.
	 */
	protected final static RoutePattern ANY_ROUTE = RoutePatterns.getInstance().routePattern("*");

	private final static String PATH_SEPARATOR = "/";

	private final static String GLOB = "*";

	private final SortedSet<String> hosts;
	private final transient ImmutableSet<MappingCriterion> mappingCriteria;

	private final RoutePattern pathPattern;
	private final boolean pdbMapping;
	private final boolean plsqlGateway;
	private final Pattern regex;

	private final String user;

}
