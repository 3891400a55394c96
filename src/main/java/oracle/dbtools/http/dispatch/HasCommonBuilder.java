package oracle.dbtools.http.dispatch;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * The settings that a resource, a path template and a method of it all may declare. A value left
 * unset (null, or an empty text or list) is taken from the enclosing declaration.
 *
 * @param <B> the type of the builder
 * @param <T> the type built
 */
public interface HasCommonBuilder<B extends HasCommonBuilder<B, T>, T> {

    /**
     * @param mediaTypes the media types of the request bodies accepted
     * @return this builder
     */
    B accepts(String... mediaTypes);

    /**
     * @param origins the origins that may share the resource
     * @return this builder
     */
    B allowedOrigins(String... origins);

    /**
     * @param origins the origins that may share the resource
     * @return this builder
     */
    B allowedOrigins(Iterable<String> origins);

    /**
     * Settings left unset stay unset, to be filled from the enclosing declaration when merged.
     */
    T build();

    /**
     * Null leaves the policy to the enclosing declaration. If none declares one, sharing is
     * allowed.
     */
    B cors(CrossOriginSharingPolicy policy);

    B documentation(String documentation);

    B frameOptions(FramePolicy policy);

    /**
     * Null leaves the page size to the enclosing declaration.
     */
    B pageSize(Integer pageSize);

    /**
     * @param privilege the name of the privilege a client needs
     * @return this builder
     */
    B requiresPrivilege(String privilege);

    B transport(TransportPolicy transport);
}
