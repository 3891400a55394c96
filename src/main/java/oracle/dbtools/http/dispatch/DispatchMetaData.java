package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * What is known of a resource for dispatching requests to it: its path templates, with their
 * methods, and the settings of the resource, its templates and methods. It scores a request by the
 * most specific of its templates that matches the request's path.
 */
public final class DispatchMetaData {

    private final APIDescription apiDescription;
    private final RoutePatternSet<PathTemplateMetaData> byPath;
    private final CommonMetaData common;
    private final APIVersion deprecatedSince;
    private final String describedBy;
    private final List<String> disabledBy;
    private final List<String> enabledBy;
    private final String enabledByCondition;
    private final APIVersion introducedSince;
    private final List<PathTemplateMetaData> pathTemplates;
    private final APIVersion removedSince;
    private final String resourceBundle;
    private final ImmutableMultiMap<RoutePattern, PathTemplateMetaData> routes;

    private DispatchMetaData(Builder b) {
        this.common = b.common.build();
        // The path templates, disabling settings and enabling settings are copied into
        // unmodifiable lists. Later calls on the builder therefore never change a built instance.
        this.pathTemplates = Collections.unmodifiableList(new ArrayList<>(b.pathTemplates));
        this.byPath = b.byPath.build();
        // Route patterns are built from the templates in the order they were added, so they agree
        // with byPath. Duplicates never get this far, because pathTemplate() adds to byPath first
        // and byPath refuses them.
        ImmutableMultiMap.Builder<RoutePattern, PathTemplateMetaData> routes = Immutables.multiMaps().builder();
        for (PathTemplateMetaData pathTemplate : pathTemplates) {
            routes.add(pathTemplate.pattern(), pathTemplate);
        }
        this.routes = routes.build();
        this.apiDescription = b.apiDescription;
        this.describedBy = b.describedBy;
        this.introducedSince = b.introducedSince;
        this.deprecatedSince = b.deprecatedSince;
        this.removedSince = b.removedSince;
        this.disabledBy = Collections.unmodifiableList(new ArrayList<>(b.disabledBy));
        this.enabledBy = Collections.unmodifiableList(new ArrayList<>(b.enabledBy));
        this.enabledByCondition = b.enabledByCondition;
        this.resourceBundle = b.resourceBundle;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the API the resource belongs to, null if none
     */
    public APIDescription apiDescription() {
        return apiDescription;
    }

    /**
     * Scores the request by the most specific path template matching its path: a
     * {@link MetaDataScore} when the template handles the request's method, an
     * {@link AllowedMethodsScore} when it does not, {@link DispatchScore#CANNOT_DISPATCH} when no
     * template matches.
     *
     * @param request the request, an {@link HttpServletRequest}
     * @return the score
     */
    public DispatchScore canDispatch(ServletRequest request) {
        // Only HTTP requests can be scored; any other ServletRequest fails this cast.
        HttpServletRequest req = (HttpServletRequest) request;
        // Null when none of the resource's templates matches the request's path.
        MatchedTarget<PathTemplateMetaData> matched = byPath.choose(req);
        if (matched == null) {
            return DispatchScore.CANNOT_DISPATCH;
        }
        PathTemplateMetaData pathTemplate = matched.target();
        // The template's own settings take precedence and the resource's settings fill the ones it
        // leaves unset. For example, a template with no page size under a resource with page size
        // 25 gets 25.
        CommonMetaData templateCommon = pathTemplate.common().merge(common);
        // Method settings are layered over the template-and-resource merge, so the most specific
        // declaration wins.
        MethodMetaData method = pathTemplate.method(req.getMethod());
        if (method != null) {
            return new MetaDataScore(this, pathTemplate, method, method.common().merge(templateCommon));
        }
        // The template exists but does not handle the request's method. Its GET handling, if any,
        // is carried along in the allowed-methods score, with the same merged settings a GET
        // request would get. It is null when the template has no GET.
        MethodMetaData get = pathTemplate.method(HttpMethod.GET.method());
        DispatchScore getHandler = get == null ? null : new MetaDataScore(this, pathTemplate, get, get.common().merge(templateCommon));
        return new AllowedMethodsScore(pathTemplate, pathTemplate.methodNames(), templateCommon, getHandler);
    }

    /**
     * @return the settings of the resource
     */
    public CommonMetaData common() {
        return common;
    }

    public APIVersion deprecatedSince() {
        return deprecatedSince;
    }

    /**
     * @return where the resource is documented, null if unknown
     */
    public String describedBy() {
        return describedBy;
    }

    public APIVersion introducedSince() {
        return introducedSince;
    }

    /**
     * @param request a request
     * @return true if a configuration setting switches the resource off
     * @see #isDisabled(HttpServletRequest, List, List, String)
     */
    public boolean isDisabled(HttpServletRequest request) {
        // Uses only this resource's own settings and its own enabling condition.
        return isDisabled(request, Collections.<String>emptyList(), Collections.<String>emptyList(), null);
    }

    /**
     * A resource is switched off when one of the settings that disable it is true, or when settings
     * enable it and they are not true: all of them, or with the condition {@code OR} any one of
     * them. The settings are read from the configuration the request is served under; a setting
     * not configured has its declared default.
     *
     * @param request a request
     * @param disabledBy settings that disable the resource, beside those of this resource
     * @param enabledBy settings that enable the resource, beside those of this resource
     * @param enabledByCondition how the enabling settings combine, {@code AND} or {@code OR}; null
     *        for the condition of this resource
     * @return true if the resource is switched off
     */
    public boolean isDisabled(HttpServletRequest request, List<String> disabledBy, List<String> enabledBy, String enabledByCondition) {
        // Disabling settings are checked first. One true disabling setting switches the resource
        // off even when all its enabling settings are true.
        List<String> disabling = new ArrayList<>(this.disabledBy);
        disabling.addAll(disabledBy);
        for (String setting : disabling) {
            if (setting(request, setting)) {
                return true;
            }
        }
        List<String> enabling = new ArrayList<>(this.enabledBy);
        enabling.addAll(enabledBy);
        // With no enabling settings, the resource stays on unless a disabling setting fired.
        if (enabling.isEmpty()) {
            return false;
        }
        // A condition from the caller replaces the resource's own. Any value other than OR (in any
        // case), including null, combines the settings as AND.
        String condition = enabledByCondition != null ? enabledByCondition : this.enabledByCondition;
        boolean any = EnabledBy.Condition.OR.name().equalsIgnoreCase(condition);
        // Both conditions stop at the first deciding setting. With OR and [false, true], the loop
        // returns false at the second setting. With AND and [true, false], it returns true at the
        // second.
        for (String setting : enabling) {
            boolean enabled = setting(request, setting);
            if (any && enabled) {
                return false;
            }
            if (!any && !enabled) {
                return true;
            }
        }
        // The loop ended without deciding. Under OR no setting was true, so the resource is off.
        // Under AND every setting was true, so it is on.
        return any;
    }

    public APIVersion removedSince() {
        return removedSince;
    }

    /**
     * @return the resource bundle of the resource's texts, null if none
     */
    public String resourceBundle() {
        return resourceBundle;
    }

    /**
     * @return the path templates by their route patterns
     */
    public ImmutableMultiMap<RoutePattern, PathTemplateMetaData> routes() {
        return routes;
    }

    @Override
    public String toString() {
        List<String> patterns = new ArrayList<>();
        for (PathTemplateMetaData pathTemplate : pathTemplates) {
            patterns.add(pathTemplate.pattern() + " " + pathTemplate.methodNames());
        }
        return "DispatchMetaData [routes=" + patterns + ", " + common + "]";
    }

    /**
     * The value of a boolean setting: configured, else the declared default, else false.
     */
    private static boolean setting(HttpServletRequest request, String name) {
        // Without the services of the request's scope, every setting reads as false. Disabling
        // settings then never fire, and enabling settings leave the resource off.
        Object scope = request.getAttribute(Services.SERVICES_ATTRIBUTE);
        if (!(scope instanceof Services)) {
            return false;
        }
        Services services = (Services) scope;
        String value = null;
        // A configured value takes precedence over the declared default.
        if (services.canProvide(TypeQualifier.provides(Configuration.class))) {
            value = services.acquire(Configuration.class).get(name);
        }
        if (value == null && services.canProvide(TypeQualifier.provides(TypeReflections.class))) {
            for (Instances.QualifiedInstance<ConfigurationSetting> setting : services.acquire(TypeReflections.class).singletons()
                .qualifiedInstances(ConfigurationSetting.class)) {
                // The first declared setting with this name and a non-null default supplies the
                // value.
                if (name.equals(setting.qualifier().name()) && setting.get().defaultValue() != null) {
                    value = setting.get().defaultValue().toString();
                    break;
                }
            }
        }
        // Only "true" in any case counts, after trimming, so " TRUE " is true. Null, "yes" or "1"
        // are false.
        return Boolean.parseBoolean(value == null ? null : value.trim());
    }

    /**
     * Builds the metadata of a resource. A path template whose pattern is equivalent to that of a
     * template added before (the same but for the names of its parameters) is refused.
     */
    public static final class Builder implements HasCommonBuilder<Builder, DispatchMetaData> {

        private APIDescription apiDescription;
        /**
         * Refuses a pattern equivalent to one already added, such as one differing only in
         * parameter names.
         */
        private final RoutePatternSet.Builder<PathTemplateMetaData> byPath = RoutePatterns.getInstance().patternSet(PathTemplateMetaData.class);
        private final CommonMetaData.Builder common = CommonMetaData.builder();
        private APIVersion deprecatedSince;
        private String describedBy;
        private final List<String> disabledBy = new ArrayList<>();
        private final List<String> enabledBy = new ArrayList<>();
        private String enabledByCondition;
        private APIVersion introducedSince;
        private final List<PathTemplateMetaData> pathTemplates = new ArrayList<>();
        private APIVersion removedSince;
        private String resourceBundle;

        private Builder() {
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

        public Builder apiDescription(APIDescription apiDescription) {
            this.apiDescription = apiDescription;
            return this;
        }

        @Override
        public DispatchMetaData build() {
            return new DispatchMetaData(this);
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

        public Builder describedBy(String describedBy) {
            this.describedBy = describedBy;
            return this;
        }

        /**
         * @param settings boolean settings, any of which switches the resource off when true
         * @return this builder
         */
        public Builder disabledBy(Iterable<String> settings) {
            add(disabledBy, settings);
            return this;
        }

        @Override
        public Builder documentation(String documentation) {
            common.documentation(documentation);
            return this;
        }

        /**
         * @param settings boolean settings that switch the resource on
         * @return this builder
         */
        public Builder enabledBy(Iterable<String> settings) {
            add(enabledBy, settings);
            return this;
        }

        /**
         * @param condition how the enabling settings combine, {@code AND} or {@code OR}
         * @return this builder
         */
        public Builder enabledByCondition(String condition) {
            this.enabledByCondition = condition;
            return this;
        }

        @Override
        public Builder frameOptions(FramePolicy policy) {
            common.frameOptions(policy);
            return this;
        }

        /**
         * @param hook a hook run before the resource serves a request
         * @return this builder
         */
        public Builder hook(DispatchHook hook) {
            common.hook(hook);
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

        /**
         * @param pathTemplate a path template of the resource
         * @return this builder
         * @throws oracle.dbtools.http.routes.DuplicateRoutePatternException if a template with an
         *         equivalent pattern was added before
         */
        public Builder pathTemplate(PathTemplateMetaData pathTemplate) {
            // Adding to byPath comes first: if the pattern is refused, the template is not listed
            // either.
            byPath.add(pathTemplate.pattern(), pathTemplate);
            pathTemplates.add(pathTemplate);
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

        public Builder resourceBundle(String resourceBundle) {
            this.resourceBundle = resourceBundle;
            return this;
        }

        @Override
        public Builder transport(TransportPolicy transport) {
            common.transport(transport);
            return this;
        }

        private static void add(List<String> list, Iterable<String> settings) {
            if (settings != null) {
                for (String setting : settings) {
                    // Null and empty names are dropped. The rest are trimmed so they match setting
                    // names when looked up.
                    if (!NullOrEmpty.nullOrEmpty(setting)) {
                        list.add(setting.trim());
                    }
                }
            }
        }
    }
}
