package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Comparator;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps the requests its {@link RequestMapper} matches to the resources that serve them: the
 * request is resolved to the most specific mapping, which binds the services of the request (for
 * example its database connection) and passes the request down the filter chain.
 */
public interface URLMapping {

	/**
	 * Resolves the request, binds the services of the resolved mapping to it and passes it down the
	 * filter chain.
	 * 
	 * @param request  the request
	 * @param response the response
	 * @param chain    the filter chain
	 * @throws IOException      if the request can't be read or the response written
	 * @throws ServletException if the request can't be served
	 */
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

	/**
	 * @return the request mapper that chooses the requests of this mapping
	 */
	public RequestMapper mapper();

	/**
	 * @return a mapping like this one, whose metadata is determined again when it is used
	 */
	public URLMapping refresh();

	/**
	 * Resolves this mapping against a request, to the most specific mapping that serves it.
	 * 
	 * @param request the request
	 * @return the mapping that serves the request, null if none of this mapping does
	 * @throws TargetNotAvailableException if the database of the mapping can't be reached
	 */
	public URLMapping resolve(ServletRequest request) throws TargetNotAvailableException;

	/**
	 * Orders mappings as their request mappers are ordered, more specific first; null last.
	 */
	public static final Comparator<URLMapping> COMPARATOR = Comparator.nullsLast(Comparator.comparing(URLMapping::mapper));
}
