package oracle.dbtools.common.reflect;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;

/**
 * The resources on the class path of the current thread's context class loader.
 */
public interface ClassLoaderResources extends Resources {

    /**
     * Looks up every copy of a resource on the class path.
     *
     * @param path the resource name
     * @return the copies, in class path order
     */
    Iterable<Resource> getAll(String path);
}
