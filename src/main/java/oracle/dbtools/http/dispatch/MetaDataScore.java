package oracle.dbtools.http.dispatch;

import oracle.dbtools.http.cors.CrossOriginSharingConstraints;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * The score of a request matched by a path template of a resource, for a method the template
 * handles.
 */
public class MetaDataScore extends PatternDispatchScore implements HasCommonMetaData, CrossOriginSharingConstraints {

    private final CommonMetaData common;
    private final DispatchMetaData metadata;
    private final MethodMetaData method;
    private final PathTemplateMetaData pathTemplate;

    MetaDataScore(DispatchMetaData metadata, PathTemplateMetaData pathTemplate, MethodMetaData method, CommonMetaData common) {
        // Pattern, name and overlap flag come from the template, so all methods of one template
        // score with the same pattern.
        super(pathTemplate.pattern(), pathTemplate.name(), pathTemplate.hasOverlaps());
        this.metadata = metadata;
        this.pathTemplate = pathTemplate;
        this.method = method;
        // Already merged: method over template over resource. The score does not merge again.
        this.common = common;
    }

    @Override
    public Iterable<String> allowedOrigins() {
        return common.allowedOrigins();
    }

    @Override
    public CommonMetaData common() {
        return common;
    }

    /**
     * @return what handles the request's method
     */
    public Object handle() {
        // Null when the method was built without a handle.
        return method.handle();
    }

    /**
     * @return the resource matched
     */
    public DispatchMetaData metadata() {
        return metadata;
    }

    /**
     * @return the method matched
     */
    public MethodMetaData method() {
        return method;
    }

    /**
     * @return the path template matched
     */
    public PathTemplateMetaData pathTemplate() {
        return pathTemplate;
    }

    /**
     * Resources may be shared with other origins unless they say otherwise.
     */
    @Override
    public CrossOriginSharingPolicy policy() {
        // Null when no level declared a policy; that means ALLOW.
        return common.cors() == null ? CrossOriginSharingPolicy.ALLOW : common.cors();
    }

    @Override
    public String toString() {
        return "MetaDataScore [pattern=" + pattern() + ", method=" + method.name() + "]";
    }
}
