/*
 * Declares the dependency-injection module for the command line. It gives the module its name,
 * lists the modules that must be present, and lists the command line types that the injector may
 * build.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Named;

import oracle.dbtools.cmdline.io.Values;
import oracle.dbtools.cmdline.plugin.UpdatePlugin;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(CmdLineModule.NAME)
public class CmdLineModule implements DependencyInjectionModule {
    public static final String NAME = "oracle.dbtools.cmdline";

    @Override
    public ModuleDependencies dependencies() {
        // The common and entry point modules are prerequisites, so the types listed below can
        // depend on what those modules provide.
        return DependencyInjectionModule.requires(CommonModule.class, EntryPointModule.class);
    }

    @Override
    public TypeReflections types() {
        // Each class listed here is registered by this module, so a new command or provider class
        // has to be added to this list.
        return DependencyInjectionModule.types(Values.class, UpdatePlugin.class,
            AllCommands.class, Commands.class, ConsoleProvider.class, DefaultCommand.class,
            GlobalOptions.class, Help.class, HttpWalletCommand.class, ModifyConfigDir.class,
            OAMIdentityAsserterConfig.class, ORDSVersion.class, CommandLineLog.class,
            ConsoleProvider.class);
    }
}
