/*
 * Turns XML resource module definitions into dispatch metadata and serves the requests that match
 * it. The Builder reads each module stream through deps.modules and converts its templates and
 * handlers into path templates. When the module belongs to an API description, this happens once
 * per version prefix, plus latest and stable aliases. Handler text of the form {{name}} and
 * SQL_INCLUDE directives are expanded from classpath scripts under /sqls/. Each result is wrapped
 * in a MetadataAdapter, and build() freezes the adapters into a set. The set's Dispatcher routes
 * canDispatch through a ModulesChooser and service through a ModulesDispatcherDelegate.
 */
package oracle.dbtools.rest.resource.modules.xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Lists;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.MethodMetaData;
import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.DuplicateRoutePatternException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.http.servlet.DispatchableServletBase;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.hooks.JDBCDispatchHooks;
import oracle.dbtools.rest.resource.modules.ModulesChooser;
import oracle.dbtools.rest.resource.modules.ModulesDispatcherDelegate;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.versioning.StaticAPIVersions;

/**
 * A collection of XML resource module handlers that can provide a
 * {@link DispatchableServlet}.
 */
public class XMLResourceModuleSet {
    /**
     * Dispatchables for the set's modules; when built by the Builder, every entry is a
     * MetadataAdapter. Read by toString, dispatchMetaData and each Dispatcher's chooser.
     */
    private final Iterable<Dispatchable<ServletRequest>> metadata;

    XMLResourceModuleSet(Iterable<Dispatchable<ServletRequest>> metadata) {
        this.metadata = metadata;
    }

    /**
     * Each call creates a new Dispatcher over the same metadata; the generators go only to the
     * delegate that services requests.
     */
    public DispatchableServlet dispatcher(DispatchableServletDependencies deps,
                                          ResourceGenerators generators) {
        return new Dispatcher(deps, generators, metadata);
    }

    @Override
    public String toString() {
        // Each entry's text comes from its own toString, which for adapters is the underlying
        // DispatchMetaData's.
        return Iterables.join(metadata, ", ");
    }

    /**
     * Only MetadataAdapter entries contribute; any other Dispatchable is skipped. The result is a
     * new list, empty if no adapters were added.
     */
    List<DispatchMetaData> dispatchMetaData() {
        List<DispatchMetaData> dispatchMetaData = new ArrayList<>();
        for (Dispatchable<ServletRequest> dispatchable : metadata) {
            if (dispatchable instanceof MetadataAdapter) {
                dispatchMetaData.add(((MetadataAdapter) dispatchable).metadata);
            }
        }
        return dispatchMetaData;
    }

    /**
     * Collects modules one stream at a time. Privileges, hooks and routes are applied when add is
     * called, not when build is called.
     */
    public static class Builder {
        private final Dependencies deps;
        private final ImmutableList.Builder<Dispatchable<ServletRequest>> metadata;
        private ModulePrivileges modulePrivileges;

        public Builder(Dependencies deps) {
            this.deps = deps;
            // Defaults to the privileges from the dependencies; modulePrivileges(...) can replace
            // them.
            this.modulePrivileges = deps.modulePrivileges;
            this.metadata = deps.lists.builder();
        }

        /**
         * The module is parsed before the try, so read errors propagate to the caller. A duplicate
         * route pattern or an IllegalArgumentException, which includes SQL script substitution
         * failures, only skips this module. It is logged if log is non-null and the builder stays
         * usable. A null belongsTo gives unversioned routes.
         */
        public Builder add(APIDescription belongsTo, InputStream in,
                           Log log) throws IOException {
            Objects.requireNonNull(in);
            XMLResourceModule module = deps.modules.read(in);
            try {
                DispatchMetaData moduleMetadata = read(module, belongsTo);
                metadata.add(new MetadataAdapter(moduleMetadata));
            } catch (DuplicateRoutePatternException e) {
                if (log != null) {
                    log.severe(
                        "Unable to load XML resource module " + module.name() +
                        ". DuplicateRoutePatternException: " + e.duplicate());
                }
            } catch (IllegalArgumentException e) {
                if (log != null) {
                    log.severe(
                        "Unable to load XML resource module " + module.name() +
                        ". Cause: " + e.getMessage());
                }
            }
            return this;
        }

        /**
         * Adds the module without an API description, so its routes use only its own URI prefix.
         */
        public Builder add(InputStream in, Log log) throws IOException {
            return add(null, in, log);
        }

        public XMLResourceModuleSet build() {
            // Freezes the collected adapters into the immutable list created from deps.lists.
            return new XMLResourceModuleSet(metadata.build());
        }

        /**
         * Affects only modules added after this call, because read looks up the privilege during
         * add.
         */
        public Builder modulePrivileges(ModulePrivileges modulePrivileges) {
            this.modulePrivileges = modulePrivileges;
            return this;
        }

        /**
         * Builds one PathTemplateMetaData per module template, with its pattern built from
         * uriPrefix and the template pattern, and appends it to metadata. read may call this
         * several times for the same module with different prefixes, so one module can yield many
         * routes.
         */
        protected void buildPathTemplates(XMLResourceModule module,
                                          final String uriPrefix,
                                          DispatchMetaData.Builder metadata) {
            XMLResourceTemplate template;
            XMLResourceHandler handler;
            for (Iterator<XMLResourceTemplate> i = module.templates().iterator();
                 i.hasNext(); ) {
                template = i.next();
                RoutePattern pattern = deps.routes.servicePattern(uriPrefix,
                                                                  template.pattern());
                PathTemplateMetaData.Builder pathTemplate = PathTemplateMetaData.builder(
                    pattern);
                // Shared by every handler of the template. A template with GET and PUT handlers
                // marks both handlers editable; a GET-only template marks neither. A handler with
                // a null method does not count as editable here, even though it is dispatched as
                // GET below.
                boolean editable = false;
                for (Iterator<XMLResourceHandler> j = template.handlers().iterator();
                     j.hasNext(); ) {
                    handler = j.next();
                    // See if any handler methods are 'editable'
                    if (handler.method() != null &&
                        !HttpMethod.isRead(handler.method())) {
                        editable = true;
                        break;
                    }
                }
                for (Iterator<XMLResourceHandler> j = template.handlers().iterator();
                     j.hasNext(); ) {
                    handler = j.next();
                    // A handler without an explicit method is registered as GET.
                    String httpMethod = HttpMethod.GET.method();
                    if (handler.method() != null) {
                        httpMethod = handler.method();
                    }
                    MethodMetaData.Builder method = MethodMetaData.builder(
                        httpMethod);
                    ResourceGeneratorMetadata.Builder<?> handlerBuilder = ResourceGeneratorMetadata.builder();
                    // Whole-text {{name}} references are replaced by the referenced script before
                    // the content is stored.
                    handlerBuilder.content(substitute(handler.content()));
                    handlerBuilder.sourceType(handler.type());
                    for (Iterator<ResourceParameter> k = handler.parameters().iterator();
                         k.hasNext(); ) {
                        ResourceParameter parameter = k.next();
                        // The parameter's type is resolved in two steps: the XML type name is
                        // built from its type and type system, and that name is then mapped to a
                        // type.
                        handlerBuilder.add(ResourceGeneratorParameterImpl.builder().name(
                            parameter.name()).aliasing(parameter.aliasing()).kind(
                            parameter.kind()).access(parameter.access()).type(
                            ResourceGeneratorParameter.Kind.xmlType(
                                ResourceGeneratorParameter.Kind.xmlTypeName(parameter.type(), parameter.typeSystem()))).build());
                    }
                    // The pattern, etag and editable flag come from the template, so all handlers
                    // of one template share them.
                    handlerBuilder.pattern(pattern);
                    handlerBuilder.etag(template.etag());
                    handlerBuilder.editable(editable);
                    handlerBuilder.pagination(new XMLPaginationMetadata(module, handler,
                                                                        deps.resourceGenerators));
                    handlerBuilder.describedBy(module.describedBy());
                    handlerBuilder.resourceBundle(module.resourceBundle());
                    method.handle(handlerBuilder.build());
                    pathTemplate.add(method.build());
                    // Set on each handler iteration with the same value, so a template with no
                    // handlers never gets an auth scheme.
                    pathTemplate.authScheme(HTTPAuthenticationScheme.ANY);
                }
                // Registered even when the template has no handlers.
                metadata.pathTemplate(pathTemplate.build());
            }
        }

        /*
         * Content of the form {{name}} is replaced by the SQL script at /sqls/name.
         */
        protected XMLResourceHandlerContent substitute(XMLResourceHandlerContent content) {
            // Only TEXT content whose entire text matches {{...}} is substituted. Because '.' does
            // not match line breaks, multi-line text never matches.
            if (content.contentKind() == ResourceHandlerContent.ContentKind.TEXT) {
                String text = content.text();
                if (text != null && text.matches("^\\{\\{.*\\}\\}$")) {
                    // Strips the braces, so "{{users}}" looks up the classpath resource
                    // "/sqls/users"; the leading slash makes the lookup absolute rather than
                    // relative to this class's package.
                    String source = "/sqls/" +
                                    text.substring(2, text.length() - 2);
                    try (InputStream sourceStream = getClass().getResourceAsStream(
                        source)) {
                        if (sourceStream == null) {
                            // A missing script is not an error; the original {{...}} text is kept.
                            return content;
                        }
                        String substituteText = substitute(sourceStream);
                        return content.modify().text(substituteText).build();
                    } catch (IOException e) {
                        // Wrapped as IllegalArgumentException so that add logs it and skips the
                        // module.
                        throw new IllegalArgumentException(
                            "Could not substitute referenced SQL script: " +
                            text + ". IOException " + e.getMessage(), e);
                    }
                }
            }
            return content;
        }

        /**
         * Expands each line through the SQL_INCLUDE handling. The reader uses the platform default
         * charset.
         */
        protected String substitute(InputStream sourceStream) throws IOException {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(sourceStream));) {
                String line;
                while (reader.ready()) {
                    line = reader.readLine();
                    sb.append(substitute(line));
                    // A separator is added only while more input is ready, so no newline follows
                    // the last line read.
                    if (reader.ready()) {
                        sb.append("\n");
                    }
                }
            }
            return sb.toString();
        }

        /*
         * Expands a "-- @SQL_INCLUDE <file> {json parameters}" line with the
         * referenced script, replacing {{key}} placeholders by the parameter values.
         */
        private Object substitute(String substitutionLine) throws IOException {
            // Trimming lets indented directives match; the untrimmed line is what gets returned
            // when nothing is expanded.
            String text = substitutionLine.trim();
            String sqlInclude = "-- @SQL_INCLUDE <";
            if (text != null &&
                text.startsWith(sqlInclude)) {
                // For "-- @SQL_INCLUDE <common.sql> {"t":"emp"}", the first '>' ends the file
                // reference, giving "/sqls/common.sql". The parameter text is taken from two
                // characters past the '>', skipping one separator character, which gives
                // {"t":"emp"}.
                int endFileRefPos = text.indexOf(">");
                String source = "/sqls/" + text.substring(sqlInclude.length(),
                                                          endFileRefPos);
                String parametersString = (text.length() > endFileRefPos + 1) ? text.substring(endFileRefPos +
                                                                                               2).trim() :
                                          "{}";

                JSONNode parameters = json.read(parametersString);
                try (InputStream sourceStream = getClass().getResourceAsStream(
                    source)) {
                    if (sourceStream == null) {
                        // If the included script is not on the classpath, the directive line
                        // itself stays in the output.
                        return substitutionLine;
                    }

                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(sourceStream));) {
                        String line;
                        while (reader.ready()) {
                            line = reader.readLine();
                            // Ordinary lines get this directive's parameter values. Nested
                            // directives are expanded recursively with only their own parameters;
                            // the outer values are not passed down.
                            if (!line.contains("-- @SQL_INCLUDE")) {
                                sb.append(substitute(line, parameters));
                            } else {
                                sb.append(substitute(line));
                            }
                            if (reader.ready()) {
                                sb.append("\n");
                            }
                        }
                    }
                    return sb.toString();
                }
            }
            return substitutionLine;
        }

        private Object substitute(String line,
                                  JSONNode parameters) {
            // Only a non-empty JSON object triggers replacement; any other node returns the line
            // unchanged.
            if (parameters.type() != JSONNode.Type.OBJECT || parameters.isEmpty()) {
                return line;
            }
            String newLine = line;
            JSONObject parameterObject = (JSONObject) parameters;
            for (String key : parameterObject.propertyNames()) {
                // Every {{key}} occurrence is replaced by the string form of that key's value,
                // e.g. {{t}} by the value under "t". replaceAll treats the key as a regex and '$'
                // or '\' in the value as replacement syntax.
                newLine =
                        newLine.replaceAll("\\{\\{" + key + "\\}\\}", parameterObject.get(key).toString());
            }
            return newLine;
        }

        /**
         * Builds the dispatch metadata for one module: its privilege, pre-dispatch hook, page
         * size, origins, enable and disable rules, and path templates. With an API description,
         * the routes are also registered on it.
         */
        private DispatchMetaData read(final XMLResourceModule module,
                                      APIDescription belongsTo) {
            String uriPrefix = "";
            if (module.uriPrefix() != null) {
                uriPrefix = module.uriPrefix();
            }
            DispatchMetaData.Builder metadata = DispatchMetaData.builder();
            if (modulePrivileges != null) {
                // Privileges are looked up by module name; a null result adds no requirement.
                String privilege = modulePrivileges.modulePrivilege(module.name());
                if (privilege != null) {
                    metadata.requiresPrivilege(privilege);
                }
            }
            /*
              * Dispatch hooks
              */
            String preHook = module.preHook();
            // The hook is resolved only when the module names one and hook dependencies were
            // supplied.
            if (preHook != null && deps.hooks != null) {
                DispatchHook hook = deps.hooks.dispatchHook(preHook);
                metadata.hook(hook);
            }
            metadata.pageSize(module.pageSize());
            metadata.allowedOrigins(module.originsAllowed());
            metadata.disabledBy(module.disabledBy());
            metadata.enabledBy(module.enabledBy());
            metadata.enabledByCondition(module.enabledByCondition());
            metadata.resourceBundle(module.resourceBundle());
            // Without an API description, the templates are registered once, under the module's
            // own prefix, or under an empty prefix if it has none.
            if (null == belongsTo) {
                buildPathTemplates(module, uriPrefix, metadata);
            } else {
                /*
                 * API Versions
                 */
                if (uriPrefix.startsWith("/")) {
                    // A leading slash is removed so that, under standard URI resolution, the
                    // prefix is appended to the versioned base path instead of replacing it.
                    uriPrefix = uriPrefix.substring(1);
                }
                // The module's own version bounds override those of the API description;
                // removedSince may stay null, meaning no upper bound.
                APIVersion introducedSince = module.introducedSince() != null ? StaticAPIVersions.instance().version(
                    module.introducedSince()) : belongsTo.introducedSince();
                metadata.introducedSince(introducedSince);
                APIVersion removedSince = module.removedSince() != null ? StaticAPIVersions.instance().version(
                    module.removedSince()) : belongsTo.removedSince();
                metadata.removedSince(removedSince);
                metadata.deprecatedSince(belongsTo.deprecatedSince());
                metadata.apiDescription(belongsTo);
                metadata.describedBy(module.describedBy());
                String versionedUriPrefix;
                // Each version v with introducedSince <= v < removedSince gets its own copy of the
                // templates, under basePath, then v's version number, then the module prefix.
                for (APIVersion ver : belongsTo.versions()) {
                    if (ver.compareTo(introducedSince) >= 0 &&
                        (removedSince == null || ver.compareTo(removedSince) <
                         0)) {
                        versionedUriPrefix =
                                URIs.create(belongsTo.basePath()).resolve(ver.versionNumber() +
                                                                          "/").resolve(uriPrefix).toString();
                        buildPathTemplates(module, versionedUriPrefix, metadata);
                    }
                }
                // The latest and stable aliases are added only if the API's latest version matches
                // the globally known latest version and the module has no removal version.
                if (StaticAPIVersions.instance().latest().equals(belongsTo.latest()) &&
                    removedSince == null) {
                    versionedUriPrefix = URIs.create(belongsTo.basePath()).resolve("latest/").resolve(uriPrefix).toString();
                    buildPathTemplates(module, versionedUriPrefix, metadata);
                    String stableUriPrefix = URIs.create(belongsTo.basePath()).resolve("stable/").resolve(uriPrefix).toString();
                    buildPathTemplates(module, stableUriPrefix,
                                       metadata);
                }
            }
            DispatchMetaData dispatchMetaData = metadata.build();
            /*
             * API Description if defined
             */
            if (belongsTo != null) {
                // Reports the built routes back to the API description so it knows every path this
                // module serves.
                belongsTo.addRoutes(dispatchMetaData.routes());
            }
            return dispatchMetaData;
        }

        /**
         * Parses SQL_INCLUDE parameter text; one parser per builder.
         */
        private final JSONObjectsProvider json = new JSONObjectsProvider();
    }

    /**
     * XMLResourceModuleSet.Builder creation dependencies.
     */
    public static class Dependencies {
        /**
         * Resource generators.
         */
        public final ResourceGenerators resourceGenerators;
        /**
         * May be null; read then ignores module pre-hooks.
         */
        final JDBCDispatchHooks hooks;
        /**
         * Always Immutables.lists(); not supplied by the caller.
         */
        final Lists lists;
        /**
         * Default privileges for new builders; may be null, in which case no module privilege is
         * required.
         */
        final ModulePrivileges modulePrivileges;
        /**
         * Parses module streams in Builder.add.
         */
        final XMLResourceModules modules;
        final PathTemplates pathTemplates;
        /**
         * Builds the route pattern for each template from a URI prefix and the template's pattern.
         */
        final ResourceModulePatterns routes;

        public Dependencies(XMLResourceModules modules,
                            PathTemplates pathTemplates,
                            ResourceModulePatterns routes,
                            JDBCDispatchHooks hooks,
                            ModulePrivileges modulePrivileges,
                            ResourceGenerators resourceGenerators) {
            this.lists = Immutables.lists();
            this.modules = modules;
            this.pathTemplates = pathTemplates;
            this.routes = routes;
            this.modulePrivileges = modulePrivileges;
            this.hooks = hooks;
            this.resourceGenerators = resourceGenerators;
        }
    }

    /**
     * Servlet for one module set: the chooser scores requests against the adapters, and the
     * delegate handles requests once they are dispatched here.
     */
    private final class Dispatcher extends DispatchableServletBase {
        private final ModulesChooser chooser;
        private final ModulesDispatcherDelegate delegate;
        private static final long serialVersionUID = 2375666622941514128L;

        private Dispatcher(DispatchableServletDependencies deps,
                           ResourceGenerators generators,
                           Iterable<Dispatchable<ServletRequest>> metadata) {
            super(deps);
            this.chooser = new ModulesChooser(deps.log(), deps.timers(),
                                              metadata);
            this.delegate = new ModulesDispatcherDelegate(deps, generators);
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            // The chooser decides which module matches, using the adapters' wrapped scores.
            return chooser.canDispatch(request);
        }

        protected void service(HttpServletRequest req,
                               HttpServletResponse resp) throws ServletException,
                                                                IOException {
            delegate.service(req, resp);
        }
    }

    /**
     * Exposes one module's DispatchMetaData as a Dispatchable and wraps matching scores so that
     * later dispatch steps can reach the module's resource metadata.
     */
    private static class MetadataAdapter implements Dispatchable<ServletRequest> {
        private final DispatchMetaData metadata;

        MetadataAdapter(DispatchMetaData metadata) {
            this.metadata = metadata;
        }

        @Override
        public DispatchScore canDispatch(ServletRequest request) {
            // A plain metadata match is wrapped directly. A match that carries allowed methods has
            // its GET handler score adapted, assuming that score is a MetaDataScore. Non-matching
            // scores are returned as they are.
            DispatchScore score = metadata.canDispatch(request);
            if (score.isMatch()) {
                if (score instanceof MetaDataScore) {
                    return new XMLResourceHandlerScore(metadata, (MetaDataScore) score);
                }
                if (score instanceof AllowedMethodsScore) {
                    AllowedMethodsScore allowed = (AllowedMethodsScore) score;
                    return allowed.adaptGetHandler(s -> new XMLResourceHandlerScore(metadata, (MetaDataScore) s));
                }
            }
            return score;
        }

        @Override
        public String toString() {
            return metadata.toString();
        }
    }

    /**
     * ResourceHandlerScore for XML resource modules.
     */
    public static class XMLResourceHandlerScore implements ResourceHandlerScore {
        /**
         * Kept so that handler(...) can re-dispatch the full module metadata against the HTTP
         * request.
         */
        private final DispatchMetaData metadata;
        /**
         * The matched score that most accessors delegate to.
         */
        private final MetaDataScore score;


        private XMLResourceHandlerScore(DispatchMetaData metadata,
                                        MetaDataScore score) {
            this.metadata = metadata;
            this.score = score;
        }

        public Iterable<String> allowedOrigins() {
            return score.allowedOrigins();
        }

        @Override
        public CommonMetaData common() {
            return score.common();
        }

        @Override
        public int compareTo(DispatchScore o) {
            return score.compareTo(o);
        }

        @Override
        public ResourceHandlerScore handler(
            HttpServletRequest request) throws MethodNotAllowedException {
            // A score with allowed methods means the path matched but the request method did not,
            // which becomes a 405 listing the allowed methods. A disabled module raises
            // DisabledException. Any other score is assumed to be a MetaDataScore.
            DispatchScore score = metadata.canDispatch(request);
            if (score instanceof HasAllowedMethods) {
                throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
            }
            if (metadata.isDisabled(request)) {
                throw new DisabledException();
            }
            MetaDataScore match = (MetaDataScore) score;
            return new XMLResourceHandlerScore(metadata, match);
        }

        @Override
        public boolean isMatch() {
            // Always true, because instances are only created from scores that already matched.
            return true;
        }

        @Override
        public RoutePattern pattern() {
            return score.pattern();
        }

        public CrossOriginSharingPolicy policy() {
            return score.policy();
        }

        @Override
        public ResourceGeneratorMetadata resourceGeneratorMetadata() {
            // The handle is the ResourceGeneratorMetadata that buildPathTemplates stored for the
            // method, so the cast recovers the handler's content, parameters and pagination.
            return (ResourceGeneratorMetadata) score.handle();
        }
    }
}
