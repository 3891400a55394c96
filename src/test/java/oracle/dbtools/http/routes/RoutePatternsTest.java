/*
 * Builds one pattern set of seven templates for each test instance, each template mapped to a
 * label. route asks the set for the best match of a path and renders the label followed by the
 * parameter map, or null when nothing matches. The last test builds separate sets to check
 * colliding templates and the multiple-target option.
 */
package oracle.dbtools.http.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The path templates the dispatcher routes by: the most specific template that matches a path
 * wins, and its parameters are taken from the path.
 */
class RoutePatternsTest {

    /**
     * The glob is added first and the literal last, yet the literal wins on emp/me, so the choice
     * does not follow insertion order.
     */
    private final RoutePatternSet<String> routes = RoutePatterns.getInstance().patternSet(String.class)
        .add("/emp/*", "glob").add("/emp/:id?", "optional").add("/emp/:id", "parameter").add("/emp/me", "literal")
        .add("/emp/:id/manager", "manager").add("/emp/:dept/:id", "two").add("/pools/:pool,type,service", "compound").build();

    private String route(String path) {
        MatchedTarget<String> matched = routes.choose(path);
        // Each parameter prints with its values as a list, so emp/7 renders as "parameter
        // {id=[7]}".
        return matched == null ? null : matched.target() + " " + matched.match().parameters();
    }

    @Test
    void literalTextWinsOverAParameterOverAnOptionalOneOverAGlob() {
        assertEquals("literal {}", route("emp/me"));
        assertEquals("parameter {id=[7]}", route("emp/7"));
        // emp/ matches the optional template with the parameter absent, so the map is empty
        // instead of holding an empty id.
        assertEquals("optional {}", route("emp/"));
        assertEquals("manager {id=[7]}", route("/emp/7/manager"));
        assertEquals("two {dept=[7], id=[x]}", route("emp/7/x"));
        // Four segments fit no other template, so the glob takes the path; the matched prefix and
        // the remainder are stored under $glob_prefix and *.
        assertEquals("glob {$glob_prefix=[/emp/], *=[7/x/y]}", route("emp/7/x/y"));
        // Paths here mostly have no leading slash; emp alone lacks the slash and segment after it,
        // so even the optional and glob templates miss.
        assertNull(route("emp"));
        assertNull(route("employees/7"));
    }

    @Test
    void parametersAreDecodedAndCompoundOnesSplitAtCommas() {
        assertEquals("parameter {id=[a b]}", route("emp/a%20b"));
        // An encoded slash stays inside one parameter value instead of adding a segment, so the
        // path still matches the one-parameter template.
        assertEquals("parameter {id=[a/b]}", route("emp/a%2Fb"));
        assertEquals("compound {pool=[sales], type=[lo], service=[]}", route("pools/sales,lo,"));
        // The compound template needs all three comma parts: "sales,lo," gives an empty service,
        // but "sales,lo" has only two parts and matches nothing.
        assertNull(route("pools/sales,lo"));
    }

    @Test
    void templatesThatDifferOnlyByParameterNamesConflict() {
        RoutePatternSet.Builder<String> builder = RoutePatterns.getInstance().patternSet(String.class).add("/x/:a", "one");
        // Parameter names do not count toward a template's identity, so /x/:b collides with /x/:a
        // and add throws at once, before build.
        assertThrows(DuplicateRoutePatternException.class, () -> builder.add("/x/:b", "two"));
        RoutePatternSet<String> both = RoutePatterns.getInstance().patternSet(String.class).allowMultipleTargets(true)
            .add("/x/:a", "one").add("/x/:b", "two").build();
        // With multiple targets allowed, the colliding templates share one match whose targets
        // keep their insertion order.
        assertEquals(List.of("one", "two"), both.choose("x/1").targets());
        // A parameter marker with no name is rejected as an invalid template.
        assertThrows(IllegalArgumentException.class, () -> RoutePatterns.getInstance().routePattern("/x/:"));
    }
}
