/*
 * Compiles template text once into a tree of Text, Variable and Section nodes, then renders that
 * tree against models. Parser moves a single position forward through the text, recursing at each
 * section tag until the matching close tag, so a section's content becomes its child nodes.
 * Rendering walks the nodes with a Deque of models: a section pushes each item it iterates and
 * pops it afterwards, and each name is resolved from the innermost model outward through property,
 * which reads maps, accessor methods or a get(String) method by reflection. Each render makes its
 * own Deque and output buffer.
 */
package oracle.dbtools.common.tash;

import jakarta.inject.Inject;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compiles {@link TashTemplate}s written in the Mustache syntax (see {@link TashTemplate}).
 */
@Provides(TashTemplates.class)
public class TashTemplatesProvider implements TashTemplates {

    @Inject
    public TashTemplatesProvider() {
    }

    @Override
    public TashTemplate template(final String text, final String name) {
        // A null name becomes "template", which prefixes every parse error message.
        final Parser parser = new Parser(text, name == null ? "template" : name);
        // Passing null parses to the end of the text; a close tag at top level fails, since its
        // name never equals null.
        final List<Node> nodes = parser.parse(null);
        return new Template(nodes, text);
    }

    /**
     * A part of a template.
     */
    private interface Node {
        /**
         * Appends this node's output to out, reading names from the models in context.
         */
        void render(Deque context, StringBuilder out);
    }

    /**
     * The models of the sections being rendered, innermost last.
     */
    private static final class Deque {
        private Deque(final Object model) {
            // The root model sits at the bottom, so "." outside any section gives the model passed
            // to render.
            models.add(model);
        }

        private Object lookup(final String name) {
            if (".".equals(name)) {
                return models.get(models.size() - 1);
            }
            // Only the first segment is searched from the innermost model outward; later segments
            // are read from the value found. With models [{a:{b:1}}, {}], "a.b" misses the inner
            // map, finds a in the outer one, then reads b as 1.
            final String[] path = name.split("\\.");
            for (int i = models.size() - 1; i >= 0; i--) {
                final Object found = property(models.get(i), path[0]);
                // MISSING, unlike null, lets the search move outward, so a property that exists
                // with a null value stops the search and renders as null.
                if (found != MISSING) {
                    Object value = found;
                    for (int p = 1; p < path.length && value != null; p++) {
                        final Object next = property(value, path[p]);
                        value = next == MISSING ? null : next;
                    }
                    return value;
                }
            }
            return null;
        }

        private void pop() {
            // Pairs with push in Section.render, which pops in a finally block.
            models.remove(models.size() - 1);
        }

        private void push(final Object model) {
            models.add(model);
        }

        private final List<Object> models = new ArrayList<>();
    }

    private static final class Template implements TashTemplate {
        private Template(final List<Node> nodes, final String text) {
            this.nodes = nodes;
            this.text = text;
        }

        @Override
        public String render(final Object model) {
            final StringBuilder out = new StringBuilder();
            // A fresh Deque for each render, so renders share no state.
            final Deque context = new Deque(model);
            for (final Node node : nodes) {
                node.render(context, out);
            }
            return out.toString();
        }

        /**
         * The text of the template, unrendered.
         */
        @Override
        public String toString() {
            return text;
        }

        private final List<Node> nodes;
        private final String text;
    }

    private static final class Text implements Node {
        private Text(final String text) {
            this.text = text;
        }

        @Override
        public void render(final Deque context, final StringBuilder out) {
            out.append(text);
        }

        private final String text;
    }

    private static final class Variable implements Node {
        private Variable(final String name, final boolean escape) {
            this.name = name;
            this.escape = escape;
        }

        @Override
        public void render(final Deque context, final StringBuilder out) {
            Object value = context.lookup(name);
            // An empty Optional unwraps to null and renders nothing.
            if (value instanceof Optional) {
                value = ((Optional<?>) value).orElse(null);
            }
            if (value == null) {
                return;
            }
            // A char array is turned into its characters, as its toString would not give them.
            final String text = value instanceof char[] ? new String((char[]) value) : value.toString();
            if (escape) {
                escape(text, out);
            } else {
                out.append(text);
            }
        }

        private final boolean escape;
        private final String name;
    }

    private static final class Section implements Node {
        private Section(final String name, final boolean inverted, final List<Node> nodes) {
            this.name = name;
            this.inverted = inverted;
            this.nodes = nodes;
        }

        @Override
        public void render(final Deque context, final StringBuilder out) {
            final Object value = context.lookup(name);
            final Iterable<?> items = items(value);
            if (inverted) {
                // An inverted section renders at most once, when there is nothing to iterate, and
                // pushes no model, so its names resolve against the enclosing models.
                if (!items.iterator().hasNext()) {
                    renderNodes(context, out);
                }
                return;
            }
            for (final Object item : items) {
                // Each item is pushed so inner names resolve against it first; the finally pop
                // keeps the Deque balanced if a nested node throws.
                context.push(item);
                try {
                    renderNodes(context, out);
                } finally {
                    context.pop();
                }
            }
        }

        private void renderNodes(final Deque context, final StringBuilder out) {
            for (final Node node : nodes) {
                node.render(context, out);
            }
        }

        private final boolean inverted;
        private final String name;
        private final List<Node> nodes;
    }

    private static final class Parser {
        private Parser(final String text, final String name) {
            this.text = text;
            this.name = name;
        }

        /**
         * Parses up to the end of the section named, or of the text if none is.
         */
        private List<Node> parse(final String section) {
            final List<Node> nodes = new ArrayList<>();
            // position is shared with the recursive calls, which advance it past their close tag,
            // so this loop resumes after the section.
            while (position < text.length()) {
                final int open = text.indexOf(OPEN, position);
                if (open < 0) {
                    nodes.add(new Text(text.substring(position)));
                    position = text.length();
                    break;
                }
                // The triple form is checked first because "{{{" also starts with "{{"; it then
                // needs "}}}" to close.
                final boolean triple = text.startsWith(OPEN_TRIPLE, open);
                final String close = triple ? CLOSE_TRIPLE : CLOSE;
                final int tagStart = open + (triple ? OPEN_TRIPLE.length() : OPEN.length());
                final int end = text.indexOf(close, tagStart);
                if (end < 0) {
                    throw error("unclosed tag", open);
                }
                final String tag = text.substring(tagStart, end).trim();
                final int after = end + close.length();
                // An empty tag takes kind ' ' and falls to the default branch as an escaped
                // variable.
                final char kind = tag.isEmpty() ? ' ' : tag.charAt(0);
                // Only section, inverted, close and comment tags can stand alone; a variable tag
                // never removes its line.
                final boolean standalone = !triple && (kind == '#' || kind == '^' || kind == '/' || kind == '!')
                        && standalone(open, after);
                // A standalone tag drops the indentation before it and, through lineEnd, the
                // spaces and line break after it: for "  {{#a}}\n" the text stops at the line
                // start and position moves past the LF.
                final int textEnd = standalone ? lineStart(open) : open;
                if (textEnd > position) {
                    nodes.add(new Text(text.substring(position, textEnd)));
                }
                position = standalone ? lineEnd(after) : after;
                // A triple-brace tag is taken whole as an unescaped variable name, without looking
                // at its first character.
                if (triple) {
                    nodes.add(new Variable(tag, false));
                    continue;
                }
                switch (kind) {
                case '!':
                    break;
                case '&':
                    nodes.add(new Variable(tag.substring(1).trim(), false));
                    break;
                case '#':
                case '^': {
                    final String sectionName = tag.substring(1).trim();
                    // Returns after the matching close tag has been read, with position just
                    // beyond it.
                    final List<Node> content = parse(sectionName);
                    nodes.add(new Section(sectionName, kind == '^', content));
                    break;
                }
                case '/': {
                    final String closed = tag.substring(1).trim();
                    // The close must name the innermost open section: in {{#a}}{{#b}}{{/a}}, b's
                    // parse meets /a and fails with "unexpected end of section a".
                    if (!closed.equals(section)) {
                        throw error("unexpected end of section " + closed, open);
                    }
                    return nodes;
                }
                default:
                    nodes.add(new Variable(tag, true));
                    break;
                }
            }
            // The text ended while a section was still open.
            if (section != null) {
                throw error("unclosed section " + section, text.length());
            }
            return nodes;
        }

        private IllegalArgumentException error(final String message, final int at) {
            int line = 1;
            for (int i = 0; i < at && i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException(name + ", line " + line + ": " + message);
        }

        /**
         * The index after the end of the line that the tag ending at the index is on.
         */
        private int lineEnd(final int after) {
            int i = after;
            // Skips trailing spaces and tabs, then at most one CR and one LF, so both LF and CRLF
            // line endings are consumed.
            while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
                i++;
            }
            if (i < text.length() && text.charAt(i) == '\r') {
                i++;
            }
            if (i < text.length() && text.charAt(i) == '\n') {
                i++;
            }
            return i;
        }

        private int lineStart(final int open) {
            int i = open;
            // Walks back over spaces and tabs but never before position, so text already emitted
            // is not cut again.
            while (i > position && (text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\t')) {
                i--;
            }
            return i;
        }

        /**
         * Whether the tag is alone on its line, so that the line is left out of the output.
         */
        private boolean standalone(final int open, final int after) {
            final int start = lineStart(open);
            // The whitespace before the tag must reach the start of the text or a LF, and after it
            // only spaces and tabs may come before a line break or the end of the text.
            if (start > 0 && text.charAt(start - 1) != '\n') {
                return false;
            }
            if (start < position) {
                return false;
            }
            int i = after;
            while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
                i++;
            }
            return i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '\r';
        }

        private final String name;
        private int position;
        private final String text;
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities and copies the rest: "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static void escape(final String text, final StringBuilder out) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;");
                break;
            case '<':
                out.append("&lt;");
                break;
            case '>':
                out.append("&gt;");
                break;
            case '"':
                out.append("&quot;");
                break;
            case '\'':
                out.append("&#39;");
                break;
            default:
                out.append(c);
            }
        }
    }

    /**
     * The models a section is rendered with: the elements of a list, nothing for a missing,
     * false or empty value, else the value itself.
     */
    private static Iterable<?> items(final Object value) {
        // Boolean.TRUE falls through to the singleton at the end, so the section renders once with
        // TRUE as its model.
        if (value == null || Boolean.FALSE.equals(value)) {
            return Collections.emptyList();
        }
        if (value instanceof Optional) {
            return ((Optional<?>) value).isPresent() ? Collections.singletonList(((Optional<?>) value).get())
                    : Collections.emptyList();
        }
        if (value instanceof Iterable && !(value instanceof Map)) {
            return (Iterable<?>) value;
        }
        // A non-empty map renders once with itself as the model rather than once per entry.
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty() ? Collections.emptyList() : Collections.singletonList(value);
        }
        // The iterator is drained into a list, which consumes it.
        if (value instanceof Iterator) {
            final List<Object> list = new ArrayList<>();
            ((Iterator<?>) value).forEachRemaining(list::add);
            return list;
        }
        if (value.getClass().isArray()) {
            // Array.get boxes the elements of a primitive array, so int[] works as well as
            // Object[].
            final int length = Array.getLength(value);
            final List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        // An empty string renders nothing, but other values such as the number 0 render once.
        if (value instanceof CharSequence && ((CharSequence) value).length() == 0) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value);
    }

    /**
     * The property of a model, {@link #MISSING} if it has none of that name.
     */
    private static Object property(final Object model, final String name) {
        // A null model yields MISSING, so the lookup moves on to outer models.
        if (model == null) {
            return MISSING;
        }
        if (model instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) model;
            return map.containsKey(name) ? map.get(name) : MISSING;
        }
        // These types give MISSING without reflection, so their own methods, such as a String's
        // length, are never read as properties.
        if (model instanceof Collection || model instanceof CharSequence || model instanceof Number
                || model instanceof Boolean) {
            return MISSING;
        }
        // Tries name(), getName() and isName() in that order: for "title", title(), then
        // getTitle(), then isTitle(); the first public, non-static, non-void method found wins.
        final String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (final String method : new String[] { name, "get" + capitalized, "is" + capitalized }) {
            final Method m = method(model.getClass(), method);
            if (m != null) {
                return invoke(m, model);
            }
        }
        // Falls back to a public get method taking one parameter that accepts a String, such as
        // Map-like get(Object); its result, even null, is returned, so past this point the
        // property is never MISSING.
        for (final Method m : model.getClass().getMethods()) {
            if ("get".equals(m.getName()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isAssignableFrom(String.class)) {
                return invoke(m, model, name);
            }
        }
        return MISSING;
    }

    private static Method method(final Class<?> type, final String name) {
        try {
            final Method m = type.getMethod(name);
            // Void and static methods are rejected so that only instance accessors are read.
            return m.getReturnType() == void.class || Modifier.isStatic(m.getModifiers()) ? null : m;
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(final Method m, final Object target, final Object... arguments) {
        try {
            // Opens access to a public method declared on a non-public class; an access failure or
            // runtime exception yields null, while an exception thrown by the method itself is
            // rethrown with the method named.
            if (!m.canAccess(target)) {
                m.setAccessible(true);
            }
            return m.invoke(target, arguments);
        } catch (final IllegalAccessException | RuntimeException e) {
            return null;
        } catch (final InvocationTargetException e) {
            throw new IllegalStateException(m.toString(), e.getCause());
        }
    }

    /**
     * Shared by {@link TashResources}.
     */
    static final TashTemplatesProvider INSTANCE = new TashTemplatesProvider();

    private static final String CLOSE = "}}";
    private static final String CLOSE_TRIPLE = "}}}";
    /**
     * A sentinel compared by identity, so "no such property" differs from a property whose value
     * is null.
     */
    private static final Object MISSING = new Object();
    private static final String OPEN = "{{";
    private static final String OPEN_TRIPLE = "{{{";
}
