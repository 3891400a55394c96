package oracle.dbtools.common.resources;

/**
 * Looks up {@link Resource}s by path.
 */
public interface Resources {

    /**
     * Looks up the resource at the path given by the key's {@link Object#toString()}.
     *
     * @param key the path
     * @return the resource, or null if there is none
     */
    Resource get(Object key);

    /**
     * Looks up the resource at a path.
     *
     * @param path the path, relative to the root of the resources
     * @return the resource, or null if there is none
     */
    Resource get(String path);
}
