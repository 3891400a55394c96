// Stand-in for the polyglot API's HostAccess: only the members this program calls.
package org.graalvm.polyglot;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What guest code may reach of host objects.
 */
public final class HostAccess {

    private HostAccess() {
    }

    /**
     * Marks a public member that guest code may use. The JavaScript engine of this stand-in reaches
     * every public member, so the mark documents the intent.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
    public @interface Export {
    }
}
