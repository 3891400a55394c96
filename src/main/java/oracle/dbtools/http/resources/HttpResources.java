package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.Resources;

/**
 * Serves static resources, such as the files of a web user interface, over HTTP.
 */
public interface HttpResources {

    /**
     * @param resources the resources served
     * @return a builder of the handler serving them
     */
    Builder serve(Resources resources);

    /**
     * @param resources the resources served
     * @param basePath the path they are served under, relative to the context path
     * @return the handler serving them
     */
    HttpResourceHandler serve(Resources resources, String basePath);
}
