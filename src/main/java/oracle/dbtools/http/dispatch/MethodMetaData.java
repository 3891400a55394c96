package oracle.dbtools.http.dispatch;

import java.util.Arrays;
import java.util.Locale;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A method of a path template: the HTTP method it answers, what handles it (a Java method of a
 * servlet, or the description of a generated resource), and its own settings.
 */
public final class MethodMetaData {

    private final CommonMetaData common;
    private final APIVersion deprecatedSince;
    private final Object handle;
    private final APIVersion introducedSince;
    private final String name;
    private final APIVersion removedSince;

    /**
     * The settings arrive already merged by the builder. The builder's own settings are not kept
     * separately.
     */
    private MethodMetaData(Builder b, CommonMetaData common) {
        this.name = b.name;
        this.handle = b.handle;
        this.common = common;
        this.introducedSince = b.introducedSince;
        this.deprecatedSince = b.deprecatedSince;
        this.removedSince = b.removedSince;
    }

    /**
     * @param existing a method
     * @return a builder of a copy of the method
     */
    public static Builder builder(MethodMetaData existing) {
        // The name is already upper case, so the copy keeps it unchanged.
        Builder b = new Builder(existing.name);
        b.handle = existing.handle;
        // The copied settings are kept apart as a fallback rather than loaded into the new
        // builder. Settings set on the copy therefore override them in build().
        b.merged = existing.common;
        b.introducedSince = existing.introducedSince;
        b.deprecatedSince = existing.deprecatedSince;
        b.removedSince = existing.removedSince;
        return b;
    }

    /**
     * @param name the HTTP method, in any case
     * @return a builder of a method
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    public CommonMetaData common() {
        return common;
    }

    public APIVersion deprecatedSince() {
        return deprecatedSince;
    }

    /**
     * @return what handles the method: a {@link java.lang.reflect.Method} of a servlet, or an
     *         object describing a generated resource
     */
    public Object handle() {
        return handle;
    }

    public APIVersion introducedSince() {
        return introducedSince;
    }

    /**
     * @param method an HTTP method
     * @return true if this is the method
     */
    public boolean matches(HttpMethod method) {
        return method != null && method.equals(name);
    }

    /**
     * @param method the name of an HTTP method, in any case
     * @return true if this is the method
     */
    public boolean matches(String method) {
        // Case-insensitive, so "get" matches GET. Null never matches.
        return method != null && name.equalsIgnoreCase(method);
    }

    /**
     * @return the HTTP method, in upper case
     */
    public String name() {
        return name;
    }

    public APIVersion removedSince() {
        return removedSince;
    }

    @Override
    public String toString() {
        return name + (handle == null ? "" : " -> " + handle);
    }

    /**
     * Builds a method.
     */
    public static final class Builder implements HasCommonBuilder<Builder, MethodMetaData> {

        /**
         * Every builder starts with empty settings, even a builder of a copy. Copied settings live
         * in merged.
         */
        private CommonMetaData.Builder common = CommonMetaData.builder();
        private APIVersion deprecatedSince;
        private Object handle;
        private APIVersion introducedSince;
        /**
         * Null for a builder created from a name. Set only when copying an existing method.
         */
        private CommonMetaData merged;
        private final String name;
        private APIVersion removedSince;

        private Builder(String name) {
            // Locale.ROOT keeps the upper-casing independent of the default locale. In a Turkish
            // locale, "i" would otherwise become a dotted capital and fail to match. A null name
            // fails here.
            this.name = name.toUpperCase(Locale.ROOT);
        }

        @Override
        public Builder accepts(String... mediaTypes) {
            common.accepts(mediaTypes);
            return this;
        }

        @Override
        public Builder allowedOrigins(Iterable<String> origins) {
            common.allowedOrigins(origins);
            return this;
        }

        @Override
        public Builder allowedOrigins(String... origins) {
            common.allowedOrigins(Arrays.asList(origins));
            return this;
        }

        /**
         * The settings set on a builder of a copy take precedence over those of the method copied.
         */
        @Override
        public MethodMetaData build() {
            CommonMetaData settings = common.build();
            // Settings set on this builder come first, and the copied method fills the rest. For
            // example, if the copied method has page size 25 and documentation "x", setting page
            // size 10 gives 10 and keeps "x".
            return new MethodMetaData(this, merged == null ? settings : settings.merge(merged));
        }

        @Override
        public Builder cors(CrossOriginSharingPolicy policy) {
            common.cors(policy);
            return this;
        }

        public Builder deprecatedSince(APIVersion version) {
            this.deprecatedSince = version;
            return this;
        }

        @Override
        public Builder documentation(String documentation) {
            common.documentation(documentation);
            return this;
        }

        @Override
        public Builder frameOptions(FramePolicy policy) {
            common.frameOptions(policy);
            return this;
        }

        /**
         * @param handle what handles the method
         * @return this builder
         */
        public Builder handle(Object handle) {
            this.handle = handle;
            return this;
        }

        public Builder introducedSince(APIVersion version) {
            this.introducedSince = version;
            return this;
        }

        @Override
        public Builder pageSize(Integer pageSize) {
            common.pageSize(pageSize);
            return this;
        }

        public Builder removedSince(APIVersion version) {
            this.removedSince = version;
            return this;
        }

        @Override
        public Builder requiresPrivilege(String privilege) {
            common.requiresPrivilege(privilege);
            return this;
        }

        @Override
        public Builder transport(TransportPolicy transport) {
            common.transport(transport);
            return this;
        }
    }
}
