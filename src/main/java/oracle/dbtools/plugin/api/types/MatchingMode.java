package oracle.dbtools.plugin.api.types;

/**
 * How a {@link TypeQualifier} matches the types and instances that provide a
 * service.
 */
public enum MatchingMode {
  /**
   * Matches any provider of the type, whatever its name.
   */
  ANY_PROVIDER,
  /**
   * Matches only the type itself, not the types that provide it.
   */
  EXACT_TYPE,
  /**
   * Matches providers of the type with the same name, or no name when the
   * qualifier has none.
   */
  PROVIDER;
}
