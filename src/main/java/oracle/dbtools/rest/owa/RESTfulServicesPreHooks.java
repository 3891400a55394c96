package oracle.dbtools.rest.owa;

import jakarta.inject.Inject;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.HasDispatchHook;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.settings.RESTfulServicesSettings;

/**
 * The hook of the function named by {@code procedure.rest.preHook}, run before every request is
 * served; none when the setting is not given.
 */
@Provides
public class RESTfulServicesPreHooks implements HasDispatchHook {

	@Inject
	public RESTfulServicesPreHooks(Configuration conf, OracleWebAgentHooks hooks) {
		this.conf = conf;
		this.hooks = hooks;
	}

	@Override
	public DispatchHook dispatchHook() {
		// A missing or blank setting gives null, meaning no pre-hook is installed.
		String function = conf.get(RESTfulServicesSettings.REST_PRE_HOOK);
		if (function == null || function.trim().isEmpty()) {
			return null;
		}
		// Trimmed so surrounding spaces do not fail the name check. A name that still fails throws
		// IllegalArgumentException here.
		return hooks.hook(function.trim());
	}

	private final Configuration conf;
	private final OracleWebAgentHooks hooks;
}
