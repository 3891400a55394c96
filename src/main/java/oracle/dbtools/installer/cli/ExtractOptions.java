package oracle.dbtools.installer.cli;

import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Iterables;

/**
 * Options of the "extract scripts" command.
 */
public class ExtractOptions {

    /** Global interactive option */
    public static final String GLOBAL_INTERACTIVE_OPTION = InstallOptions.GLOBAL_INTERACTIVE_OPTION;

    /** Interactive */
    public static final String INTERACTIVE_OPTION = InstallOptions.INTERACTIVE_OPTION;

    /** The folder the scripts are extracted to */
    public static final String SCRIPT_FOLDER_OPTION = "script-folder";

    /**
     * No instances are made; the class only holds option names and the static definition method.
     */
    private ExtractOptions() {
    }

    /**
     * Adds the options of the command to its definition.
     *
     * @param definition definition
     */
    public static void getOptions(Definition definition) {
        // The interactive option can also be given by its abbreviation GLOBAL_INTERACTIVE_OPTION,
        // while script-folder takes a folder argument. OPTIONS below must list the same names.
        definition
            .option(Option.builder(INTERACTIVE_OPTION, InstallCommandLineMessages.from("DESCRIP_INTERACTIVE_OPTION"))
                .abbrev(GLOBAL_INTERACTIVE_OPTION))
            .option(Option.builder(SCRIPT_FOLDER_OPTION, InstallCommandLineMessages.from("DESCRIP_SCRIPT_FOLDER"),
                OptionArguments.FOLDER));
    }

    /** options */
    public static final Set<String> OPTIONS = Immutables.<String>sets().builder()
        .add(Iterables.iterable(GLOBAL_INTERACTIVE_OPTION, INTERACTIVE_OPTION, SCRIPT_FOLDER_OPTION))
        .build();
}
