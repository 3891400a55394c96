package oracle.dbtools.url.mapping;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Mappers are Comparable so a set of them can be put in a fixed order; in the implementation
 * shown, more specific host and path mappers sort ahead of regex mappers.
 */
public interface RequestMapper extends Comparable<RequestMapper> {
	
	public enum MappingCriterion {
		BASE_PATH, HOST, PLSQL_GATEWAY, @Deprecated REGEX, USER
	}
	
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException;
    
    public boolean equals(Object o);
    
    public int hashCode();
    
    public Collection<MappingCriterion> mappingCriteria();
    
    public boolean matches(ServletRequest request);

    /**
     * Returns the request with its context path extended by the matched base path, or the request
     * as given when the path does not match.
     */
    public HttpServletRequest modified(ServletRequest request);
    
    public Set<String> hosts();
    
    public Builder modify();
    
    public String getPattern();

    public interface Builder {

        /**
         * Set a base path for request mapping. This can be of the forms
         * <ul>
         *   <li>/</li>
         *   <li>/path/sub-path</li>
         *   <li>/path/sub-path*</li>
         *   <li>/path/sub-path/*</li>
         * </ul>
         * .
         *
         * @param basePath the base path
         * @return this builder
         */
        public Builder basePath(final String basePath);

        public RequestMapper build();

        /**
         * On a regex mapper this also adds the request's server name as a host, which turns the
         * mapper into a host mapping.
         */
        public RequestMapper.Builder compose(ServletRequest request, String basePath);

        /**
         * Add a base path to any existing base path.
         *
         * @param basePath the base path
         * @return this instance
         */
        public Builder compose(String basePath);

        /**
         * Add a host.
         *
         * @param host the host
         * @return this instance
         */
        public Builder host(String host);

        /**
         * Clears all hosts, so the built mapper accepts any server name.
         */
        public Builder node();

        public Builder pdbMapping();

        public Builder plsqlGateway();
        
        @Deprecated
        public Builder regex(String pattern);

        /**
         * Remove a host.
         *
         * @param host the host
         * @return this instance
         */
        public Builder removeHost(String host);

        public Builder user(String user);
    }
    
    /**
     * True only when at least one host was set when the mapper was built.
     */
    public default boolean isHostMapping() {
    	return mappingCriteria().contains(MappingCriterion.HOST);
    }
    
    public default boolean isBasePathMapping() {
    	return mappingCriteria().contains(MappingCriterion.BASE_PATH);
    }
}
