package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The commands the program provides, registered by {@link CmdLineModule}; nothing asks it for
 * them.
 */
@Provides
public class AllCommands {
}
