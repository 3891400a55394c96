package oracle.dbtools.rest.resource.modules.xml;

/**
 * The privileges protecting resource modules.
 */
public interface ModulePrivileges {

	/**
	 * @param moduleName the name of a module
	 * @return the name of the privilege protecting it, null when it is not protected
	 */
	String modulePrivilege(String moduleName);
}
