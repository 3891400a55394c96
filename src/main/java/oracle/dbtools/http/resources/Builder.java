package oracle.dbtools.http.resources;

/**
 * Builds the handler of a set of static resources.
 */
public interface Builder {

    /**
     * @param basePath the path the resources are served under, relative to the context path: a
     *        request for {@code <basePath>/a/b.css} is served the resource {@code a/b.css}
     * @return this builder
     */
    Builder basePath(String basePath);

    HttpResourceHandler build();

    /**
     * @param filter chooses, or changes, the resource served for a request
     * @return this builder
     */
    Builder filter(HttpResourceFilter filter);
}
