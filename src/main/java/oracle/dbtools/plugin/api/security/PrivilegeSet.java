package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * An immutable set of privilege definitions, created through
 * {@link PrivilegeSets#builder()}.
 */
public interface PrivilegeSet extends Iterable<Privilege> {
  /**
   * Finds a privilege by name.
   *
   * @param name the privilege name
   *
   * @return the privilege, or {@code null} if the set does not hold it
   */
  public Privilege privilege(String name);

  /**
   * Builds a privilege set.
   */
  public interface Builder {
    /**
     * Adds a privilege.
     *
     * @param name the privilege name
     * @param roles the roles that grant the privilege
     *
     * @return this builder
     */
    public Builder add(String name, String... roles);

    /**
     * Creates the set.
     *
     * @return the privilege set
     */
    public PrivilegeSet build();
  }
}
