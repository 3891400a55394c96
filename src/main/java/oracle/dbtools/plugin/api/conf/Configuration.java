package oracle.dbtools.plugin.api.conf;

/**
 * A set of named configuration settings.
 */
public interface Configuration {
  /**
   * The value of a setting.
   *
   * @param name the setting name
   *
   * @return the value, or {@code null} if the setting is absent
   */
  public String get(String name);

  /**
   * The value of a setting, or a default when it is absent.
   *
   * @param name the setting name
   * @param defaultValue the value to use when the setting is absent
   *
   * @return the value, or the default
   */
  public default String get(String name, String defaultValue) {
    // A present value is returned as it is, even an empty string. Only an absent setting, seen as
    // null, falls back to the default.
    final String value = get(name);
    return value == null ? defaultValue : value;
  }

  /**
   * The value of a setting that holds a password, decoded if it is stored
   * obfuscated.
   *
   * @param name the setting name
   *
   * @return the password, or {@code null} if the setting is absent
   */
  public String getPassword(String name);

  /**
   * The names of the settings present.
   *
   * @return the setting names
   */
  public Iterable<String> propertyNames();
}
