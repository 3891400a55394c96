package oracle.dbtools.http.routes;

import java.util.Collections;
import java.util.List;

/**
 * One token of a {@link RoutePattern}: a separator, a literal path element, a parameter that
 * matches one path segment, a compound parameter whose segment holds several values separated by
 * commas, or a glob that matches the rest of the path.
 */
public final class PathToken {

    /**
     * The kinds of tokens.
     */
    public enum Type {
        /** A compound parameter, {@code :a,b}, matching one segment holding comma separated values */
        COMPOUND_PARAMETER,
        /** A literal path element */
        ELEMENT,
        /** A glob, {@code *} or {@code :name*}, matching the rest of the path */
        GLOB,
        /** A parameter, {@code :name}, matching one path segment */
        PARAMETER,
        /** The separator of path segments, {@code /} */
        SEPARATOR
    }

    private final RoutePattern.ParameterModifier modifier;
    private final List<String> names;
    private final String text;
    private final Type type;

    private PathToken(Type type, String text, List<String> names, RoutePattern.ParameterModifier modifier) {
        this.type = type;
        this.text = text;
        this.names = names;
        this.modifier = modifier;
    }

    static PathToken compound(List<String> names, RoutePattern.ParameterModifier modifier) {
        StringBuilder text = new StringBuilder(":");
        text.append(String.join(",", names));
        if (modifier == RoutePattern.ParameterModifier.OPTIONAL) {
            text.append('?');
        }
        // The list is wrapped, not copied. Both callers here pass a freshly built list.
        return new PathToken(Type.COMPOUND_PARAMETER, text.toString(), Collections.unmodifiableList(names), modifier);
    }

    static PathToken element(String text) {
        return new PathToken(Type.ELEMENT, text, Collections.<String>emptyList(), RoutePattern.ParameterModifier.NONE);
    }

    static PathToken glob(String name) {
        // An unnamed glob is "*" and has no names. A named one, ":rest*", has one name.
        String text = name == null ? "*" : ":" + name + "*";
        List<String> names = name == null ? Collections.<String>emptyList() : Collections.singletonList(name);
        return new PathToken(Type.GLOB, text, names, RoutePattern.ParameterModifier.NONE);
    }

    static PathToken parameter(String name, RoutePattern.ParameterModifier modifier) {
        String text = ":" + name + (modifier == RoutePattern.ParameterModifier.OPTIONAL ? "?" : "");
        return new PathToken(Type.PARAMETER, text, Collections.singletonList(name), modifier);
    }

    static PathToken separator() {
        return SEPARATOR;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PathToken)) {
            return false;
        }
        PathToken other = (PathToken) obj;
        // Only the type and the text are compared. The text holds the names and the '?' of an
        // optional parameter, so ":a" and ":b" differ, and so do ":a" and ":a?".
        return type == other.type && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + text.hashCode();
    }

    /**
     * @return how the parameter may be given, {@link RoutePattern.ParameterModifier#NONE} for
     *         tokens that are not parameters
     */
    public RoutePattern.ParameterModifier modifier() {
        return modifier;
    }

    /**
     * @return the name of a parameter or named glob, null for other tokens
     */
    public String name() {
        // For a compound parameter this is its first name, for example "a" for ":a,b".
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * @return the names of a compound parameter, the name of a parameter, none for other tokens
     */
    public List<String> names() {
        return names;
    }

    /**
     * @return the text of the token as written in a pattern
     */
    @Override
    public String toString() {
        return text;
    }

    public Type type() {
        return type;
    }

    /**
     * A single shared separator. Tokens compare by type and text, so sharing it changes no
     * equality.
     */
    private static final PathToken SEPARATOR = new PathToken(Type.SEPARATOR, "/", Collections.<String>emptyList(),
        RoutePattern.ParameterModifier.NONE);
}
