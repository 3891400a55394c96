package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;

/**
 * Tells browsers whether the pages of the resource may be shown in frames, as the resource's
 * frame policy says: the X-Frame-Options header is {@code DENY} or {@code SAMEORIGIN}, and not sent
 * when any page may frame the resource.
 */
@Provides
@Priority(Integer.MAX_VALUE - 2)
public class FrameOptionsDispatchHook extends DispatchHookBase implements DispatchHook {

    @Inject
    FrameOptionsDispatchHook() {
    }

    @Override
    public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws ServletResponseException, IOException {
        CommonMetaData common = common(request);
        // Without resource settings or a policy, SAMEORIGIN is sent, so only pages of the same
        // origin may frame the resource unless it says otherwise.
        FramePolicy policy = common == null || common.frameOptions() == null ? FramePolicy.SAME_ORIGIN : common.frameOptions();
        if (FramePolicy.DENY == policy) {
            // setHeader replaces a value set earlier rather than adding a second one.
            response.setHeader(X_FRAME_OPTIONS, "DENY");
        } else if (FramePolicy.SAME_ORIGIN == policy) {
            response.setHeader(X_FRAME_OPTIONS, "SAMEORIGIN");
        }
        // Any other policy sends no header, so any page may frame the resource.
        return request;
    }

    private static final String X_FRAME_OPTIONS = "X-Frame-Options";
}
