package oracle.dbtools.common.aliasing;

/**
 * Gives the {@link Aliasable}s of a context their aliases.
 */
public interface AliasProvider {
    /**
     * @return the alias of the aliasable in this context.
     * @throws IllegalArgumentException when the aliasable does not belong to this context
     */
    String getAlias(Aliasable aliasable);
}
