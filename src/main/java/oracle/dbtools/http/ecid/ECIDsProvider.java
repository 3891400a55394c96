/*
 * Supplies execution context IDs (ECIDs) for requests. One is the ECID recorded in a request
 * attribute. The other is an external ECID, taken from a configured trace header, or, when no
 * header name is configured, from the recorded ECID or else from WebLogicECID.
 */
package oracle.dbtools.http.ecid;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.ecid.WebLogicECID;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ECIDsProvider implements ECIDs {

    private final String traceHeader;
    
    @Inject
    public ECIDsProvider(
            @Optional @Named("request.traceHeaderName")
            String traceHeader) {
        this.traceHeader = traceHeader;
    }
    
    /**
     * Return the ECID recorded on the request.
     * @param request the current request
     * @return the ECID built from the request attribute
     */
    @Override
    public ECID ecid(HttpServletRequest request) {
        return ECID.from((CharSequence) request.getAttribute("oracle.dbtools.http.ecid"));
    }
    
    @Override
    public java.util.Optional<ECID> external(HttpServletRequest request) {
        if (traceHeader != null) {
            // With a header name configured there is no fallback: a missing header gives an empty
            // Optional even if an ECID was recorded.
            String value = request.getHeader(traceHeader);
            return value == null ? java.util.Optional.empty() : java.util.Optional.of(ECID.from(value));
        } else {
            ECID existing = ecid(request);
            if (existing == null) {
                java.util.Optional<ECID> weblogic = WebLogicECID.ecid();
                return weblogic;
            } else {
                return java.util.Optional.of(existing);
            }
        }
    }
}
