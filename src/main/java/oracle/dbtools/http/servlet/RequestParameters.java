package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * A request whose parameters, from its query string and its form body, can be had at once.
 */
public interface RequestParameters {

    /**
     * @return the parameters, query string parameters first
     */
    ImmutableMultiMap<String, String> parameters();
}
