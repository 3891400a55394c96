/*
 * Declares the three configuration settings that hold the default roles given to APEX
 * administrators, developers and end users. Each is a named ConfigurationSetting whose description
 * is a translatable message. ApexAuthentication injects these settings by name and splits each one
 * into a role list.
 */
package oracle.dbtools.apex.support;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class ApexSupportSettings
{
  public static final String APEX_ADMINISTRATOR_DEFAULT_ROLES = "apex.security.administrator.roles";
  public static final String APEX_DEVELOPER_DEFAULT_ROLES = "apex.security.developer.roles";
  public static final String APEX_USER_DEFAULT_ROLES = "apex.security.user.roles";

  /**
   * Both the administrator and the developer default are the same joined text, "SQL Developer,
   * OAuth Client Developer".
   */
  @Named(APEX_ADMINISTRATOR_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_ADMINISTRATOR_DEFAULT_ROLES =
    ConfigurationSetting.setting(
      String.join(", ", "SQL Developer", "OAuth Client Developer"),
      ApexSupportMessages.from(ApexSupportMessages.AdministratorRolesDescription));

  @Named(APEX_DEVELOPER_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_DEVELOPER_DEFAULT_ROLES =
    ConfigurationSetting.setting(
      String.join(", ", "SQL Developer", "OAuth Client Developer"),
      ApexSupportMessages.from(ApexSupportMessages.DeveloperRolesDescription));

  /**
   * End users get no extra roles by default, because the default is an empty string.
   */
  @Named(APEX_USER_DEFAULT_ROLES)
  private static final ConfigurationSetting _APEX_USER_DEFAULT_ROLES =
    ConfigurationSetting.setting(
      "",
      ApexSupportMessages.from(ApexSupportMessages.UserRolesDescription));
}
