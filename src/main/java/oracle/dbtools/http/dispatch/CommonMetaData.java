package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * The settings of a resource, a path template or a method: the media types accepted, the sharing
 * with other origins (CORS), the framing of its pages, its pagination, the privilege and transport
 * it requires, the hook run before it... Unset values are null or empty.
 */
public final class CommonMetaData {

    /**
     * The lists are never null and cannot be modified. An empty list means unset, as null does for
     * the other fields.
     */
    private final List<String> accepts;
    private final List<String> allowedOrigins;
    private final List<HTTPAuthenticationScheme> authSchemes;
    private final CrossOriginSharingPolicy cors;
    private final String documentation;
    private final FramePolicy frameOptions;
    private final DispatchHook hook;
    private final Integer pageSize;
    private final PaginationStrategy pagination;
    private final PathSyntaxPolicy pathValidation;
    private final String requiresPrivilege;
    private final TransportPolicy transport;

    /**
     * Each list is copied before being wrapped, so later changes to the builder do not reach the
     * built settings.
     */
    private CommonMetaData(Builder b) {
        this.accepts = Collections.unmodifiableList(new ArrayList<>(b.accepts));
        this.allowedOrigins = Collections.unmodifiableList(new ArrayList<>(b.allowedOrigins));
        this.authSchemes = Collections.unmodifiableList(new ArrayList<>(b.authSchemes));
        this.cors = b.cors;
        this.documentation = b.documentation;
        this.frameOptions = b.frameOptions;
        this.hook = b.hook;
        this.pageSize = b.pageSize;
        this.pagination = b.pagination;
        this.pathValidation = b.pathValidation;
        this.requiresPrivilege = b.requiresPrivilege;
        this.transport = b.transport;
    }

    /**
     * Package-private: settings are built only inside this package.
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * @return the media types of the request bodies accepted, none if any
     */
    public List<String> accepts() {
        return accepts;
    }

    /**
     * @return the origins that may share the resource, none if any origin the policy allows
     */
    public List<String> allowedOrigins() {
        return allowedOrigins;
    }

    /**
     * @return the authentication schemes that may be used, none if any
     */
    public List<HTTPAuthenticationScheme> authSchemes() {
        return authSchemes;
    }

    /**
     * @return whether the resource may be shared with other origins, null if unset
     */
    public CrossOriginSharingPolicy cors() {
        return cors;
    }

    public String documentation() {
        return documentation;
    }

    /**
     * @return whether the resource's pages may be framed, null if unset
     */
    public FramePolicy frameOptions() {
        return frameOptions;
    }

    /**
     * @return the hook run before the resource serves a request, null if none
     */
    public DispatchHook hook() {
        return hook;
    }

    /**
     * @param fallback the settings of the enclosing declaration
     * @return these settings, with each unset value taken from the fallback
     */
    public CommonMetaData merge(CommonMetaData fallback) {
        // A null fallback keeps these settings as they are.
        if (fallback == null) {
            return this;
        }
        Builder merged = new Builder();
        // An empty list counts as unset, so a declaration cannot narrow a list to nothing. For
        // example, with no accepts of its own and a fallback accepting application/json, the
        // merged settings accept application/json.
        merged.accepts = accepts.isEmpty() ? fallback.accepts : accepts;
        merged.allowedOrigins = allowedOrigins.isEmpty() ? fallback.allowedOrigins : allowedOrigins;
        merged.authSchemes = authSchemes.isEmpty() ? fallback.authSchemes : authSchemes;
        merged.cors = cors == null ? fallback.cors : cors;
        // Strings that are null or empty count as unset.
        merged.documentation = NullOrEmpty.nullOrEmpty(documentation) ? fallback.documentation : documentation;
        merged.frameOptions = frameOptions == null ? fallback.frameOptions : frameOptions;
        merged.hook = hook == null ? fallback.hook : hook;
        // Only null counts as unset for the page size, so zero is kept.
        merged.pageSize = pageSize == null ? fallback.pageSize : pageSize;
        merged.pagination = pagination == null ? fallback.pagination : pagination;
        merged.pathValidation = pathValidation == null ? fallback.pathValidation : pathValidation;
        merged.requiresPrivilege = NullOrEmpty.nullOrEmpty(requiresPrivilege) ? fallback.requiresPrivilege : requiresPrivilege;
        merged.transport = transport == null ? fallback.transport : transport;
        // build copies the lists again, including those taken from the fallback.
        return merged.build();
    }

    /**
     * @return the number of items of a page, null if unset
     */
    public Integer pageSize() {
        return pageSize;
    }

    /**
     * @return true if the resource's collections are paginated
     */
    public boolean paginated() {
        // Unset, NONE and NOT_PAGINATED all mean not paginated.
        return pagination != null && pagination != PaginationStrategy.NONE && pagination != PaginationStrategy.NOT_PAGINATED;
    }

    /**
     * @return how the resource's collections are paginated, null if unset
     */
    public PaginationStrategy pagination() {
        return pagination;
    }

    /**
     * @return whether the request path is checked, null if unset
     */
    public PathSyntaxPolicy pathValidation() {
        return pathValidation;
    }

    /**
     * @return the name of the privilege a client needs, null if none
     */
    public String requiresPrivilege() {
        return requiresPrivilege;
    }

    /**
     * @return the transport the resource must be requested over, null if unset
     */
    public TransportPolicy transport() {
        return transport;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("CommonMetaData [");
        // Only values that are set are printed, for example "CommonMetaData [cors=ALLOW,
        // pageSize=25]".
        append(text, "accepts", accepts.isEmpty() ? null : accepts);
        append(text, "allowedOrigins", allowedOrigins.isEmpty() ? null : allowedOrigins);
        append(text, "cors", cors);
        append(text, "frameOptions", frameOptions);
        append(text, "hook", hook);
        append(text, "pageSize", pageSize);
        append(text, "pagination", pagination);
        append(text, "requiresPrivilege", requiresPrivilege);
        append(text, "transport", transport);
        return text.append(']').toString();
    }

    private static void append(StringBuilder text, String name, Object value) {
        if (value != null) {
            // A comma goes before every value but the first, which is recognised by the text still
            // ending in '['.
            if (text.charAt(text.length() - 1) != '[') {
                text.append(", ");
            }
            text.append(name).append('=').append(value);
        }
    }

    /**
     * Builds the settings.
     */
    static final class Builder {

        /**
         * The lists start empty rather than null, so build can always copy them.
         */
        private List<String> accepts = new ArrayList<>();
        private List<String> allowedOrigins = new ArrayList<>();
        private List<HTTPAuthenticationScheme> authSchemes = new ArrayList<>();
        private CrossOriginSharingPolicy cors;
        private String documentation;
        private FramePolicy frameOptions;
        private DispatchHook hook;
        private Integer pageSize;
        private PaginationStrategy pagination;
        private PathSyntaxPolicy pathValidation;
        private String requiresPrivilege;
        private TransportPolicy transport;

        private Builder() {
        }

        Builder accepts(String... mediaTypes) {
            // Replaces any media types given before. The array is copied, so later changes to it
            // do not reach the builder.
            this.accepts = new ArrayList<>(Arrays.asList(mediaTypes));
            return this;
        }

        /**
         * Drops null and empty origins and trims the rest: [" o1 ", null] gives ["o1"]. Null gives
         * an empty list, which merge treats as unset.
         */
        Builder allowedOrigins(Iterable<String> origins) {
            List<String> list = new ArrayList<>();
            if (origins != null) {
                for (String origin : origins) {
                    if (!NullOrEmpty.nullOrEmpty(origin)) {
                        list.add(origin.trim());
                    }
                }
            }
            this.allowedOrigins = list;
            return this;
        }

        Builder authScheme(HTTPAuthenticationScheme scheme) {
            // Unlike the other setters, this one adds to what is already there, in order, and
            // skips a scheme already present.
            if (!authSchemes.contains(scheme)) {
                authSchemes.add(scheme);
            }
            return this;
        }

        CommonMetaData build() {
            return new CommonMetaData(this);
        }

        Builder cors(CrossOriginSharingPolicy cors) {
            this.cors = cors;
            return this;
        }

        Builder documentation(String documentation) {
            this.documentation = documentation;
            return this;
        }

        Builder frameOptions(FramePolicy frameOptions) {
            this.frameOptions = frameOptions;
            return this;
        }

        Builder hook(DispatchHook hook) {
            this.hook = hook;
            return this;
        }

        Builder pageSize(Integer pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        Builder pagination(PaginationStrategy pagination) {
            this.pagination = pagination;
            return this;
        }

        Builder pathValidation(PathSyntaxPolicy pathValidation) {
            this.pathValidation = pathValidation;
            return this;
        }

        /**
         * An empty name means no privilege.
         */
        Builder requiresPrivilege(String requiresPrivilege) {
            // Stored as null, so requiresPrivilege() and merge see a single unset value.
            this.requiresPrivilege = NullOrEmpty.nullOrEmpty(requiresPrivilege) ? null : requiresPrivilege;
            return this;
        }

        Builder transport(TransportPolicy transport) {
            this.transport = transport;
            return this;
        }
    }
}
