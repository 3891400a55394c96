package oracle.dbtools.http.dispatch;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a request matched by a path template of a resource that does not handle the
 * request's method. It matches, so that HEAD can be served by the GET handler and OPTIONS answered
 * with the methods handled; any other method is refused as not allowed.
 */
public class AllowedMethodsScore extends PatternDispatchScore implements HasAllowedMethods, HasCommonMetaData,
    CrossOriginSharingConstraints {

    private final List<String> allowedMethods;
    private final CommonMetaData common;
    private final DispatchScore getHandler;
    private final PathTemplateMetaData pathTemplate;

    /**
     * Shares the pattern, name and overlap flag of its path template. getHandler is null when the
     * template handles no GET.
     */
    AllowedMethodsScore(PathTemplateMetaData pathTemplate, List<String> allowedMethods, CommonMetaData common, DispatchScore getHandler) {
        super(pathTemplate.pattern(), pathTemplate.name(), pathTemplate.hasOverlaps());
        this.allowedMethods = allowedMethods;
        this.common = common;
        this.getHandler = getHandler;
        this.pathTemplate = pathTemplate;
    }

    /**
     * @param adapter makes another score of the score of the GET handler
     * @return this score, with the score of its GET handler adapted
     */
    public AllowedMethodsScore adaptGetHandler(Function<? super DispatchScore, ? extends DispatchScore> adapter) {
        // A missing GET handler stays missing, and the adapter is never called with null. A new
        // score is returned and this one is unchanged.
        DispatchScore adapted = getHandler == null ? null : adapter.apply(getHandler);
        return new AllowedMethodsScore(pathTemplate, allowedMethods, common, adapted);
    }

    @Override
    public List<String> allowedMethods() {
        return allowedMethods;
    }

    @Override
    public Iterable<String> allowedOrigins() {
        // The origins come from the settings. An empty list means any origin the policy allows.
        return common.allowedOrigins();
    }

    @Override
    public CommonMetaData common() {
        return common;
    }

    /**
     * @return the score of the request as a GET request, if the template handles GET
     */
    public Optional<DispatchScore> getHandler() {
        return Optional.ofNullable(getHandler);
    }

    @Override
    public CrossOriginSharingPolicy policy() {
        // An unset policy means ALLOW, so sharing is allowed unless the settings deny it.
        return common.cors() == null ? CrossOriginSharingPolicy.ALLOW : common.cors();
    }

    @Override
    public String toString() {
        return "AllowedMethodsScore [pattern=" + pattern() + ", allowedMethods=" + allowedMethods + "]";
    }
}
