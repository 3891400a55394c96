package oracle.dbtools.plugin.api.conf;

/**
 * The status of a {@link ConfigurationSetting}, a hint to its use.
 */
public enum ConfigurationStatus {
  /**
   * The setting is documented and supported.
   */
  DOCUMENTED,
  /**
   * The setting is supported but not documented.
   */
  UNDOCUMENTED,
  /**
   * The setting is still honoured but will be removed.
   */
  DEPRECATED
}
