/*
 * Compiles a URI template into a regular expression with one capture group per {name}, plus a
 * token list used for ordering and for modify(). Both the template and the matched path drop one
 * leading slash. Two templates compare by priority when both are of this class, then by tokens.
 * Equality and hash depend on the text and priority only.
 */
package oracle.dbtools.http.routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;

/**
 * A pattern in the URI template syntax, where {@code {name}} stands for a value anywhere in a path
 * segment, for example {@code employees/{id}.json}. Of two templates matching a path, the one of
 * higher priority is chosen.
 *
 * @deprecated patterns are written in the syntax of {@link RoutePattern}
 */
@Deprecated
public class URITemplatePattern implements RoutePattern {

    /**
     * In capture order: group i + 1 of the regex holds the value of names[i].
     */
    private final List<String> names;
    private final int priority;
    private final Pattern regex;
    private final String text;
    private final List<PathToken> tokens;

    public URITemplatePattern(String text, int priority) {
        // With the slash stripped, /a/{id} and a/{id} are equal; toString puts one slash back.
        this.text = text.startsWith("/") ? text.substring(1) : text;
        this.priority = priority;
        List<String> names = new ArrayList<>();
        List<PathToken> tokens = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps trailing empty segments: a/ splits into a and an empty segment,
        // giving the regex a/, so a trailing slash is required.
        String[] segments = this.text.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (i > 0) {
                tokens.add(PathToken.separator());
                regex.append('/');
            }
            // An empty segment adds only its separator, so a//b yields two separator tokens in a
            // row.
            if (segment.isEmpty()) {
                continue;
            }
            // Only a segment that is exactly one placeholder becomes a parameter token; {id}.json
            // or {a}{b} becomes an element token, although the regex still captures their values.
            if (segment.startsWith("{") && segment.endsWith("}") && segment.indexOf('{', 1) == -1) {
                tokens.add(PathToken.parameter(segment.substring(1, segment.length() - 1), ParameterModifier.NONE));
            } else {
                tokens.add(PathToken.element(segment));
            }
            regex(segment, regex, names);
        }
        this.names = Collections.unmodifiableList(names);
        this.tokens = Collections.unmodifiableList(tokens);
        this.regex = Pattern.compile(regex.toString());
    }

    /**
     * Higher priority first, then the most specific first.
     */
    @Override
    public int compareTo(RoutePattern other) {
        if (other instanceof URITemplatePattern) {
            // The operands are swapped so the higher priority sorts first: priority 5 against 1
            // gives compare(1, 5) = -1.
            int byPriority = Integer.compare(((URITemplatePattern) other).priority, priority);
            if (byPriority != 0) {
                return byPriority;
            }
        }
        // Equal priorities, or another class of pattern, fall back to comparing tokens.
        return RoutePatternImpl.compare(tokens, other.tokens());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof URITemplatePattern)) {
            return false;
        }
        URITemplatePattern other = (URITemplatePattern) obj;
        // Tokens are not compared, since the text determines them.
        return text.equals(other.text) && priority == other.priority;
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + priority;
    }

    @Override
    public RoutePatternMatch matches(CharSequence path) {
        if (path == null) {
            return null;
        }
        String relative = path.toString();
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        Matcher matcher = regex.matcher(relative);
        // matches() needs the whole path to match, so a path with extra segments after the
        // template fails.
        if (!matcher.matches()) {
            return null;
        }
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        for (int i = 0; i < names.size(); i++) {
            // A name used twice in the template gets both captured values under that name.
            parameters.add(names.get(i), matcher.group(i + 1));
        }
        return new RoutePatternMatch(this, parameters.build());
    }

    @Override
    public RoutePatternMatch matches(HttpServletRequest request) {
        return matches(UriRequest.uriRequest(request).getRawPathInfo());
    }

    @Override
    public Builder modify() {
        // Only the tokens are passed on, so the priority is not carried into the new builder.
        return new RoutePatternBuilder(tokens);
    }

    /**
     * @return the priority of the template over others matching the same path
     */
    public int priority() {
        return priority;
    }

    @Override
    public List<PathToken> tokens() {
        return tokens;
    }

    @Override
    public String toString() {
        return "/" + text;
    }

    private static void regex(String segment, StringBuilder regex, List<String> names) {
        int start = 0;
        // For {id}.json this appends ([^/]+?) then the quoted .json, and names gets id. An
        // unclosed { stops the loop, so a{b is quoted whole as literal text.
        for (int open = segment.indexOf('{'); open != -1; open = segment.indexOf('{', start)) {
            int close = segment.indexOf('}', open);
            if (close == -1) {
                break;
            }
            if (open > start) {
                regex.append(Pattern.quote(segment.substring(start, open)));
            }
            names.add(segment.substring(open + 1, close));
            // The class excludes /, so a value stays within one segment, and + requires at least
            // one character, so an empty value never matches.
            regex.append("([^/]+?)");
            start = close + 1;
        }
        if (start < segment.length()) {
            regex.append(Pattern.quote(segment.substring(start)));
        }
    }
}
