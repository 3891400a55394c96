package oracle.dbtools.common.aliasing;

/**
 * Something named that may be known under another name, its aliasing.
 */
public interface Aliasable {
    /**
     * @return the aliasing given explicitly, or {@code null} to have one generated from the name
     *         (see {@link AliasingGenerator}).
     */
    String aliasing();

    /**
     * @return the name.
     */
    String name();

    /**
     * @return the text form of this, naming it by the alias the context gives it.
     */
    String toString(AliasProvider context);
}
