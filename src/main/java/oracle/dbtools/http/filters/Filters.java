package oracle.dbtools.http.filters;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.di.PriorityComparator;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Holds all filters, sorted once at construction by the priority of their classes, and shared by
 * every request.
 */
@Provides
@ApplicationScoped
public class Filters {

	private final List<Filter> filters;
	private final Log log;

	/**
	 * Same as the injected constructor, with no HttpFilter instances.
	 */
	Filters(final Log log, final Iterable<Filter> filters) {
		this(log, filters, Iterables.empty());
	}

	@Inject
	Filters(final Log log, final Iterable<Filter> filters, final Iterable<HttpFilter> httpFilters) {
		this.log = log;
		List<Filter> all = new ArrayList<>();
		for (Filter filter : filters) {
			all.add(filter);
		}
		for (Filter filter : httpFilters) {
			all.add(filter);
		}
		// Collections.sort is stable, so filters of equal priority keep insertion order: plain
		// filters come before HttpFilters.
		Collections.sort(all, new FilterComparator());
		this.filters = all;
	}

	public void filter(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		// PERF: FIXME: OPTIMIZE
		FilterChain chain = new FilterChainImpl(log, filters, servlet);
		// A new chain is built on every call over the shared, already sorted list.
		chain.doFilter(request, response);
	}

	@Override
	public String toString() {
		// PERF: FIXME: OPTIMIZE
		StringBuilder builder = new StringBuilder();
		builder.append("Filters [filters=");
		builder.append(filters);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Sorts filters by the priority of their classes.
	 */
	private static class FilterComparator implements Comparator<Filter> {

		/**
		 * Compare two filters
		 * 
		 * @param o1 an instance of the filter to compare
		 * @param o2 the other filter instance to compare
		 * @return a negative int, zero, or a positive int to indicate less than, equal,
		 *         or greater than respectively
		 */
		@Override
		public int compare(Filter o1, Filter o2) {
			return byPriority
					.compare(o1 == null ? null : o1.getClass(), o2 == null ? null : o2.getClass());
		}

		private final PriorityComparator byPriority = new PriorityComparator();

	}
}
