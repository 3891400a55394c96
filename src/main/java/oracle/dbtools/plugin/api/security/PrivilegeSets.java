package oracle.dbtools.plugin.api.security;

/**
 * Creates {@link PrivilegeSet privilege sets}.
 */
public interface PrivilegeSets {
  /**
   * Starts a new privilege set.
   *
   * @return a builder
   */
  public PrivilegeSet.Builder builder();
}
