package oracle.dbtools.cmdline;

import jakarta.inject.Named;

import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Global options.
 */
@Provides
public abstract class GlobalOptions {

    /**
     * Option for automated execution.
     */
    public static final String AUTOMATED = "automated";

    /**
     * Option to specify config folder.
     */
    public static final String CONFIG = "config";

    /**
     * Option to turn on debug.
     */
    public static final String DEBUG = "debug";

    /**
     * The {@link #HELP} option provides a description of the command
     * usage.
     */
    public static final String HELP = "help";

    /**
     * Option to specify secrets folder.
     */
    public static final String SECRETS = "secrets";

    /**
     * Option to turn on timing execution of command.
     */
    public static final String TIMING = "timing";

    /**
     * Option to turn on verbose logging.
     */
    public static final String VERBOSE = "verbose";

    /**
     * Option to specify wallet folder.
     */
    public static final String WALLET = "wallet";

    /**
     * The {@link #HELP_ABBR} option provides a description of the command
     * usage.
     */
    public static final String HELP_ABBR = "h";

    /**
     * Option to turn on verbose logging.
     */
    public static final String VERBOSE_ABBR = "v";

    /**
     * All members are static; the private constructor keeps this abstract class from being
     * instantiated or subclassed outside itself.
     */
    private GlobalOptions() {
    }

    /**
     * Provides the named global option {@value GlobalOptions#CONFIG}.
     * 
     * @return the global option
     */
    public static GlobalOption config() {
        // Every call returns the same instance, built once during class initialization.
        return _CONFIG;
    }

    /**
     * Provides the named global option {@value GlobalOptions#SECRETS}.
     * 
     * @return the global option
     */
    public static GlobalOption secrets() {
        return _SECRETS;
    }

    /**
     * Provides the named global option {@value GlobalOptions#WALLET}.
     * 
     * @return the global option
     */
    public static GlobalOption wallet() {
        return _WALLET;
    }

    /**
     * This must stay above the option fields. Using it by simple name in an earlier static
     * initializer is an illegal forward reference.
     */
    private static final String __PRODUCT = Version.INSTANCE.getProductName();

    /**
     * Provides the named global option {@value GlobalOptions#CONFIG}.
     */
    @Named(GlobalOptions.CONFIG)
    @SuppressWarnings("unused")
    private static final GlobalOption _CONFIG = GlobalOption.named(GlobalOptions.CONFIG) //
            .description(CommandMessages.from("CONFIG_OPTION", __PRODUCT)) //
            .hasArgument(true) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#DEBUG}.
     */
    @Named(GlobalOptions.DEBUG)
    @SuppressWarnings("unused")
    private static final GlobalOption _DEBUG = GlobalOption.named(GlobalOptions.DEBUG) //
            .description(CommandMessages.from("DEBUG_OPTION", "--" + GlobalOptions.VERBOSE)) //
            .hasArgument(false) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#HELP}.
     */
    @Named(GlobalOptions.HELP)
    @SuppressWarnings("unused")
    private static final GlobalOption _HELP = GlobalOption.named(GlobalOptions.HELP) //
            .description(CommandMessages.from("HELP_OPTION")) //
            .hasArgument(false) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#SECRETS}.
     */
    @Named(GlobalOptions.SECRETS)
    @SuppressWarnings("unused")
    private static final GlobalOption _SECRETS = GlobalOption.named(GlobalOptions.SECRETS) //
            .description(CommandMessages.from("SECRETS_OPTION")) //
            .hasArgument(true) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#TIMING}.
     */
    @Named(GlobalOptions.TIMING)
    @SuppressWarnings("unused")
    private static final GlobalOption _TIMING = GlobalOption.named(GlobalOptions.TIMING) //
            .description(CommandMessages.from("TIMING_OPTION", __PRODUCT)) //
            .hasArgument(false) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#VERBOSE}.
     */
    @Named(GlobalOptions.VERBOSE)
    @SuppressWarnings("unused")
    private static final GlobalOption _VERBOSE = GlobalOption.named(GlobalOptions.VERBOSE) //
            .description(CommandMessages.from("VERBOSE_OPTION", __PRODUCT)) //
            .hasArgument(false) //
            .build();

    /**
     * Provides the named global option {@value GlobalOptions#WALLET}.
     */
    @Named(GlobalOptions.WALLET)
    @SuppressWarnings("unused")
    private static final GlobalOption _WALLET = GlobalOption.named(GlobalOptions.WALLET) //
            .description(CommandMessages.from("WALLET_OPTION")) //
            .hasArgument(true) //
            .build();

}
