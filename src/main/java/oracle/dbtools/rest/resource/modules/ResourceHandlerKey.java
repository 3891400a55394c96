/*
 * Pairs an HTTP method string with a route pattern as a value key. Equality and hash code come
 * from both fields, so keys built from equal methods and equal patterns are interchangeable as map
 * keys.
 */
package oracle.dbtools.rest.resource.modules;

import java.util.Objects;

import oracle.dbtools.http.routes.RoutePattern;

/**
 * Identifies a handler: its method and the pattern of its template.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public final class ResourceHandlerKey {

	public ResourceHandlerKey(String method, RoutePattern pattern) {
		this.method = method;
		this.pattern = pattern;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ResourceHandlerKey)) {
			return false;
		}
		ResourceHandlerKey other = (ResourceHandlerKey) obj;
		// Objects.equals accepts null on either side, so two keys with null methods and equal
		// patterns still compare equal.
		return Objects.equals(method, other.method) && Objects.equals(pattern, other.pattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(method, pattern);
	}

	public String method() {
		return method;
	}

	public RoutePattern pattern() {
		return pattern;
	}

	@Override
	public String toString() {
		// The method, one space, then whatever the pattern's own toString gives.
		return method + " " + pattern;
	}

	private final String method;
	private final RoutePattern pattern;
}
