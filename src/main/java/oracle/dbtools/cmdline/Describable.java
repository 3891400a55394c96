package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Something on the command line that has a name and a description shown in the help: a command,
 * an option or an argument.
 */
public abstract class Describable {

    /**
     * @param name the name typed on the command line
     * @param description the text shown for it in the help
     */
    protected Describable(final String name, final Translatable description) {
        // Both fields are fixed here and never change afterwards; no null check is made.
        this.name = name;
        this.description = description;
    }

    /**
     * @return the description shown in the help
     */
    public Translatable description() {
        return description;
    }

    /**
     * @return the name typed on the command line
     */
    public String name() {
        return name;
    }

    private final Translatable description;
    private final String name;
}
