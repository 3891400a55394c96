package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The kinds of pool. The legacy kinds are the pools of one legacy configuration, each in its own
 * file: <code>&lt;pool&gt;.xml</code> for the PL/SQL gateway and
 * <code>&lt;pool&gt;_&lt;suffix&gt;.xml</code> for the others.
 */
public enum PoolType implements MaybeInjectable {
    /** Legacy pool of the PL/SQL gateway, file &lt;pool&gt;.xml. */
    PLSQL(null),
    /** Legacy pool of the APEX listener, file &lt;pool&gt;_al.xml. */
    APEX_LISTENER("al"),
    /** Legacy pool of APEX RESTful services, file &lt;pool&gt;_rt.xml. */
    APEX_REST_PUBLIC_USER("rt"),
    /** Legacy pool of the REST enabled schemas, file &lt;pool&gt;_pu.xml. */
    ORDS_PUBLIC_USER("pu"),
    /** Pool configured in a folder of the databases folder. */
    LOCAL(null),
    /** Pool of the database the program runs in. */
    EMBEDDED(null),
    /** Pool located through a remote configuration server. */
    REMOTE(null);

    private final String suffix;

    private PoolType(final String suffix) {
        this.suffix = suffix;
    }

    @Override
    public Set<TypeQualifier<Connection>> injectionConstraints() {
        // Every kind returns the same shared unmodifiable set, which holds only the request's
        // connection and none of the named qualifiers.
        return CONSTRAINTS;
    }

    @Override
    public boolean injectsConnection() {
        return true;
    }

    /**
     * @return true for the kinds of pool a legacy configuration holds.
     */
    public boolean isLegacy() {
        // PLSQL has no suffix but is still legacy. LOCAL, EMBEDDED and REMOTE have neither, so
        // they are not legacy.
        return PLSQL == this || suffix != null;
    }

    /**
     * The name of the pool of this kind, which is also the base name of its legacy file. For
     * example "apex" gives "apex" for PLSQL and "apex_pu" for ORDS_PUBLIC_USER.
     *
     * @param pool the base name of the pool.
     * @return the pool name.
     */
    public String poolName(final String pool) {
        return suffix == null ? pool : pool + SEPARATOR + suffix;
    }

    /**
     * The base name of a pool named by a legacy file name, without the kind's suffix and the
     * ".xml" extension: "apex_pu.xml" gives "apex".
     *
     * @param name file name or pool name.
     * @return the base name.
     */
    public static String basePoolName(final String name) {
        final String poolName = stripExtension(name);
        final PoolType type = poolType(poolName);
        // The extra 1 drops the '_' separator, so "apex_pu" loses 3 characters and gives "apex".
        // The case of the result is kept, because only the matching is done in lower case.
        return type.suffix == null ? poolName : poolName.substring(0, poolName.length() - type.suffix.length() - 1);
    }

    /**
     * The legacy kind of pool a file name or pool name denotes: "apex_pu.xml" gives
     * ORDS_PUBLIC_USER, "apex.xml" gives PLSQL.
     *
     * @param name file name or pool name.
     * @return the kind of pool.
     */
    public static PoolType poolType(final String name) {
        // A name with no known suffix gives PLSQL. This method never returns LOCAL, EMBEDDED or
        // REMOTE.
        final String poolName = stripExtension(name).toLowerCase();
        for (final PoolType type : values()) {
            // The separator is part of the match, so "xpu" is not ORDS_PUBLIC_USER but "x_pu" is.
            if (type.suffix != null && poolName.endsWith(SEPARATOR + type.suffix)) {
                return type;
            }
        }
        return PLSQL;
    }

    private static String stripExtension(final String name) {
        // Only a trailing ".xml", in any case, is cut: "A.XML" gives "A". A null name throws
        // NullPointerException.
        return name.toLowerCase().endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    private static final Set<TypeQualifier<Connection>> CONSTRAINTS = Collections
            .unmodifiableSet(new LinkedHashSet<>(java.util.Arrays.asList(NamedConnections.CONNECTION)));
    private static final String EXTENSION = ".xml";
    private static final char SEPARATOR = '_';
}
