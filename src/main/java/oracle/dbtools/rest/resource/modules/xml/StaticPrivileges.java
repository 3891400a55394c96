package oracle.dbtools.rest.resource.modules.xml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The privileges protecting the modules that ship with the program, given on the class path in
 * {@value #PRIVILEGES} as {@code module=privilege} lines.
 */
@Provides(StaticPrivileges.class)
@ApplicationScoped
public class StaticPrivileges implements ModulePrivileges {

	@Inject
	public StaticPrivileges(Log log) {
		try (InputStream in = StaticPrivileges.class.getClassLoader().getResourceAsStream(PRIVILEGES)) {
			// With no privileges file, every module maps to no privilege, meaning unprotected.
			if (in != null) {
				privileges.load(in);
			}
		} catch (IOException e) {
			log.severe(e);
		}
	}

	@Override
	public String modulePrivilege(String moduleName) {
		// The null check is needed because Properties, being a Hashtable, throws
		// NullPointerException for a null key.
		return moduleName == null ? null : privileges.getProperty(moduleName);
	}

	static final String PRIVILEGES = "META-INF/oracle.dbtools.rest.modules.privileges";

	private final Properties privileges = new Properties();
}
