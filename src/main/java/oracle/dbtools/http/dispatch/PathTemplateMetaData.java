package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * A path template of a resource: the route pattern of the paths it answers, the methods it
 * handles, and its settings.
 */
public final class PathTemplateMetaData {

    private final CommonMetaData common;
    private final APIVersion deprecatedSince;
    private final APIVersion introducedSince;
    private final Map<String, MethodMetaData> methods;
    private final String name;
    private final boolean overlaps;
    private final RoutePattern pattern;
    private final APIVersion removedSince;

    private PathTemplateMetaData(Builder b) {
        this.pattern = b.pattern;
        // A null name becomes empty, so name() and toString() never see null.
        this.name = b.name == null ? "" : b.name;
        // Copied, so methods added to the builder after build() do not reach this template;
        // declaration order is kept.
        this.methods = new LinkedHashMap<>(b.methods);
        this.common = b.common.build();
        this.overlaps = b.overlaps;
        this.introducedSince = b.introducedSince;
        this.deprecatedSince = b.deprecatedSince;
        this.removedSince = b.removedSince;
    }

    /**
     * @param pattern the route pattern of the paths the template answers
     * @return a builder of a template
     */
    public static Builder builder(RoutePattern pattern) {
        return new Builder(pattern);
    }

    public CommonMetaData common() {
        return common;
    }

    public APIVersion deprecatedSince() {
        return deprecatedSince;
    }

    /**
     * @return true if the template overlaps templates of other resources, so that a request it
     *         matches may be better matched by another resource
     */
    public boolean hasOverlaps() {
        return overlaps;
    }

    public APIVersion introducedSince() {
        return introducedSince;
    }

    /**
     * @param method the name of an HTTP method, in any case
     * @return the method of that name, null if the template does not handle it
     */
    public MethodMetaData method(String method) {
        return method == null ? null : methods.get(method.toUpperCase(Locale.ROOT));
    }

    /**
     * @return the names of the methods handled, in the order they were declared
     */
    public List<String> methodNames() {
        // A new list on each call; changing it does not change the template.
        return new ArrayList<>(methods.keySet());
    }

    /**
     * @return the methods handled, in the order they were declared
     */
    public MethodMetaData[] methods() {
        // A new array on each call, sized to the map; changing it does not change the template.
        return methods.values().toArray(new MethodMetaData[methods.size()]);
    }

    /**
     * @return the name of the template, empty if it has none
     */
    public String name() {
        return name;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    public APIVersion removedSince() {
        return removedSince;
    }

    @Override
    public String toString() {
        // The name is shown only when the template has one.
        return "PathTemplateMetaData [pattern=" + pattern + (name.isEmpty() ? "" : ", name=" + name) + ", methods="
            + methods.keySet() + "]";
    }

    /**
     * Builds a path template. A method added with the name of a method already added replaces it.
     */
    public static final class Builder implements HasCommonBuilder<Builder, PathTemplateMetaData> {

        /**
         * Settings passed through HasCommonBuilder gather here and become the template's
         * CommonMetaData when build() is called.
         */
        private final CommonMetaData.Builder common = CommonMetaData.builder();
        private APIVersion deprecatedSince;
        private APIVersion introducedSince;
        private final Map<String, MethodMetaData> methods = new LinkedHashMap<>();
        private String name;
        /**
         * False unless overlaps(true) is called.
         */
        private boolean overlaps;
        private final RoutePattern pattern;
        private APIVersion removedSince;

        /**
         * The pattern is set only here; the builder has no setter for it.
         */
        private Builder(RoutePattern pattern) {
            this.pattern = pattern;
        }

        @Override
        public Builder accepts(String... mediaTypes) {
            common.accepts(mediaTypes);
            return this;
        }

        public Builder add(MethodMetaData method) {
            // Keyed by the method's own name. A second method of the same name replaces the first
            // but keeps the first one's place in the order.
            methods.put(method.name(), method);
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

        public Builder authScheme(HTTPAuthenticationScheme scheme) {
            common.authScheme(scheme);
            return this;
        }

        @Override
        public PathTemplateMetaData build() {
            // Each call makes a new template with its own copy of the methods added so far.
            return new PathTemplateMetaData(this);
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

        public Builder introducedSince(APIVersion version) {
            this.introducedSince = version;
            return this;
        }

        /**
         * @return true if no method was added
         */
        public boolean isEmpty() {
            // A template built while this is true handles no method: method() returns null for
            // every name.
            return methods.isEmpty();
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder overlaps(boolean overlaps) {
            this.overlaps = overlaps;
            return this;
        }

        @Override
        public Builder pageSize(Integer pageSize) {
            common.pageSize(pageSize);
            return this;
        }

        public Builder pagination(PaginationStrategy pagination) {
            common.pagination(pagination);
            return this;
        }

        public Builder pathValidation(PathSyntaxPolicy pathValidation) {
            common.pathValidation(pathValidation);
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
        public String toString() {
            return "PathTemplateMetaData.Builder [pattern=" + pattern + ", methods=" + methods.keySet() + "]";
        }

        @Override
        public Builder transport(TransportPolicy transport) {
            common.transport(transport);
            return this;
        }
    }
}
