package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * A source of privilege definitions. Plug-ins provide implementations to
 * define the privileges their resources require.
 */
public interface HasPrivileges {
  /**
   * Finds the definition of a privilege.
   *
   * @param name the privilege name
   *
   * @return the privilege, or {@code null} if this source does not define it
   */
  public Privilege privilege(String name);
}
