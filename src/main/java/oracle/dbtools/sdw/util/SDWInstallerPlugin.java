/*
 * Installer hook that, on each getAdditionalFeature call, builds an SDWInstallPrompts over the
 * system console with the caller's parameters as default values, and returns the feature settings
 * the user picks.
 */
package oracle.dbtools.sdw.util;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.plugin.SDWProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class SDWInstallerPlugin implements SDWProvider {

    private final Log log;

	private final CommandConsole console;
	@Inject
	public SDWInstallerPlugin(CommandLineLog log, SystemState system) {
        this.log = log;
		// The console is built once per plugin instance from the Secrets instance and the system
		// console, and the same console serves every call.
		this.console = CommandConsole.using(Secrets.getInstance(), system.console());
    }

	@Override
	public Map<String, String> getAdditionalFeature(Map<String, String> params) throws IOException {
		SDWInstallPrompts install = SDWInstallPrompts.builder(console, log).defaultValues(params).build();
		Map<String, String> settings = install.sdwInstallPrompts();
		return settings;
	}

	
}
