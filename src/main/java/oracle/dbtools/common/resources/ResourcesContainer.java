package oracle.dbtools.common.resources;

/**
 * The {@link Resources} below a base folder of other resources: the path {@code x} names the
 * resource {@code base + x} of the container's resources.
 */
public class ResourcesContainer implements Resources {

    /**
     * Builds a container.
     */
    public static class Builder {
        /**
         * With the empty base, paths go to the resources unchanged.
         */
        private String base = "";
        private final Resources resources;

        private Builder(Resources resources) {
            this.resources = resources;
        }

        /**
         * Sets the base folder, such as {@code "landing-page/"}. The base is prefixed to every path
         * as it is, so a folder ends with a slash.
         *
         * @param base the base folder
         * @return this builder
         */
        public Builder base(String base) {
            this.base = base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }

    private final String base;
    private final Resources resources;

    private ResourcesContainer(Resources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    /**
     * The base folder.
     *
     * @return the base
     */
    public String base() {
        return base;
    }

    @Override
    public Resource get(Object key) {
        // A null key throws NullPointerException here.
        return get(key.toString());
    }

    /**
     * Looks up the resource at the path below the base folder. A leading slash of the path is
     * dropped, the path being relative to the base.
     */
    @Override
    public Resource get(String path) {
        // Only one leading slash is dropped, so "//a" still looks up "/a" below the base.
        final String relative = path.startsWith("/") ? path.substring(1) : path;
        // The base is joined without a separator: base "landing-page/" and path "/index.html" give
        // "landing-page/index.html".
        return resources.get(base + relative);
    }

    @Override
    public String toString() {
        return "ResourcesContainer [base=" + base + ", resources=" + resources + "]";
    }

    /**
     * Starts building a container over resources.
     *
     * @param resources the resources, such as the class path's
     * @return the builder
     */
    public static Builder builder(Resources resources) {
        return new Builder(resources);
    }
}
