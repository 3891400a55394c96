package oracle.dbtools.http.cors;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * Whether a resource may be shared with other origins (CORS), and with which ones.
 */
public interface CrossOriginSharingConstraints {

    /**
     * @return the origins that may share the resource; none means any origin the policy allows
     */
    Iterable<String> allowedOrigins();

    /**
     * @return whether the resource may be shared with other origins at all
     */
    CrossOriginSharingPolicy policy();
}
