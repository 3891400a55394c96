package oracle.dbtools.common.tash;

/**
 * A compiled template, rendered against a model.
 * <p>
 * Templates use the Mustache syntax: {@code {{name}}} inserts a value with the HTML special
 * characters escaped, {@code {{{name}}}} or {@code {{&name}}} inserts it as it is,
 * {@code {{#name}}...{{/name}}} renders its content once for each element of a list (or once if the
 * value is present and not false), {@code {{^name}}...{{/name}}} renders its content if the value is
 * missing, false or empty, and {@code {{!...}}} is a comment. Names are looked up in the models of
 * the enclosing sections, innermost first: in a {@link java.util.Map} by key, else in a bean by its
 * method {@code name()}, {@code getName()} or {@code isName()}, else by its method
 * {@code get(name)}. {@code a.b} looks up {@code b} in the value of {@code a}, and {@code .} is the
 * model itself.
 */
public interface TashTemplate {

    /**
     * Renders the template.
     *
     * @param model the model.
     * @return the text.
     */
    String render(Object model);
}
