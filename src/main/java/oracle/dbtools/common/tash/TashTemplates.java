package oracle.dbtools.common.tash;

/**
 * Compiles {@link TashTemplate}s.
 */
public interface TashTemplates {

    /**
     * Compiles a template.
     *
     * @param text the text of the template.
     * @param name the name of the template, shown in errors, may be null.
     * @return the {@link TashTemplate}.
     * @throws IllegalArgumentException if the text is not a well-formed template.
     */
    TashTemplate template(String text, String name);
}
